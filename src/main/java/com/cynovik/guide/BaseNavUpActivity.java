package com.cynovik.guide;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

/**
 * Shows the up arrow and routes it through navUp(), so subclasses can change where up leads.
 */
public class BaseNavUpActivity extends AppCompatActivity {

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Done after onCreate, so subclasses may still request window features there.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            navUp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void navUp() {
        navUpInternal();
    }

    /** Goes to the parent activity named in the manifest. */
    protected void navUpInternal() {
        NavUtils.navigateUpFromSameTask(this);
    }
}
