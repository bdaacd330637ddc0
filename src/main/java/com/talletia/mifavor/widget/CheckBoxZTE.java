/*
 * An AppCompatCheckBox with only the XML constructor, so it is inflated from layouts rather than
 * built in code.
 */
package com.talletia.mifavor.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

/**
 * The app's check box.
 */
public class CheckBoxZTE extends AppCompatCheckBox {
    public CheckBoxZTE(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
