/*
 * Thin subclasses that only pass the Context on, so screens build the standard AppCompat dialog
 * under this package's name.
 */
package com.talletia.slui;

import android.content.Context;

/**
 * The app's dialog: AppCompat's AlertDialog and its Builder.
 */
public class AlertDialog extends androidx.appcompat.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder extends androidx.appcompat.app.AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
