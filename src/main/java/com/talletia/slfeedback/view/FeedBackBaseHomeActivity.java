/*
 * Subclasses call initActionBar after setting their support action bar, and the Up handling then
 * works on every screen without further code.
 */
package com.talletia.slfeedback.view;

import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the feedback screens: an AppCompat activity whose action bar shows a title and an Up
 * arrow that closes the screen.
 */
public class FeedBackBaseHomeActivity extends AppCompatActivity {

    public void initActionBar(ActionBar actionBar, int titleRes) {
        // A theme without an action bar gives null, and then no title or arrow is set.
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The Up arrow arrives as android.R.id.home; all other items go to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
