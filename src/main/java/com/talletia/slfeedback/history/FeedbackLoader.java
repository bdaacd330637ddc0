/*
 * A CursorLoader fixed to the feedback table URI and FeedBackDataRepo's projection; only the where
 * clause varies, built from the category and an optional extra selection.
 */
package com.talletia.slfeedback.history;

import android.content.Context;

import androidx.loader.content.CursorLoader;

import com.talletia.slfeedback.model.FeedBackDBContract;
import com.talletia.slfeedback.model.FeedBackDataRepo;

/**
 * Loads the feedback rows of one category, newest first, in FEEDBACK_PROJECTION order, and loads
 * again when the store changes.
 */
public class FeedbackLoader extends CursorLoader {
    public FeedbackLoader(Context context, String selection, int category) {
        // The category is bound as the only argument. An extra selection is ANDed in brackets, so
        // with selection "a = 1" the clause reads "<type column> = ? AND (a = 1)". A null
        // selection leaves just the category test.
        super(context, FeedBackDBContract.FeedBack.URI, FeedBackDataRepo.FEEDBACK_PROJECTION,
                FeedBackDBContract.FeedBack.COLUMN_FEEDBACK_TYPE + " = ?" + (selection == null ? "" : " AND (" + selection + ")"),
                new String[]{String.valueOf(category)},
                FeedBackDBContract.FeedBack.COLUMN_TS + " DESC");
    }
}
