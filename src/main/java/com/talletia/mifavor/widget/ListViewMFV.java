/*
 * The explicit import makes this extend the platform ListView, not the same-package one, so its
 * rows keep dividers.
 */
package com.talletia.mifavor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The app's list view.
 */
public class ListViewMFV extends ListView {
    public ListViewMFV(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
