/*
 * Shows the help layout as a screen whose action-bar home button, drawn as a close icon, simply
 * finishes it; other screens start it with the intent built by getIntent.
 */
package com.lordavel.practicebox;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Help screen showing the tutorial texts; the Up button closes it.
 */
public class HelpActv extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_actv);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Same close icon as AboutActv; onOptionsItemSelected treats it as finish().
        getSupportActionBar().setHomeAsUpIndicator(android.R.drawable.ic_menu_close_clear_cancel);
        setTitle("Help");
    }

    /**
     * Builds an explicit intent with no extras, so a caller needs only a Context to open this
     * screen.
     */
    public static Intent getIntent(Context context) {
        Intent intent = new Intent(context, HelpActv.class);
        return intent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        if (item.getItemId() == android.R.id.home) {
            finish();
            res = true;
        } else {
            // Any other menu item goes to the default handling, and its result is returned
            // unchanged.
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }
}
