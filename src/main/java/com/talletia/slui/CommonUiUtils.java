package com.talletia.slui;

import android.app.Activity;
import android.content.res.TypedArray;

import androidx.appcompat.widget.Toolbar;

/**
 * Shared look of the app's screens.
 */
public class CommonUiUtils {

    /** Paints the toolbar and the status bar in the window's background (card) colour. */
    public static void setCardBackground(Toolbar toolbar, Activity activity) {
        TypedArray a = activity.obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
        int color = a.getColor(0, 0xFFFFFFFF);
        a.recycle();
        toolbar.setBackgroundColor(color);
        activity.getWindow().setStatusBarColor(color);
    }
}
