/*
 * Shows the About screen: it hides the version text, wires the feedback and rate links to
 * GameConfiguration helpers, and plays a sound when a button is clicked once the sounds are
 * loaded. Callers start it through the static getIntent helper, and the action bar's home button
 * closes it.
 */
package com.lordavel.practicebox;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AboutActv extends AppCompatActivity {
    /**
     * Owns its own player instance; buttonClicked uses it only after MediaFileNotePlayer reports
     * that everything is loaded.
     */
    MediaFileNotePlayer mPlayer = new MediaFileNotePlayer();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_actv);
        // The home/up slot is shown with a close icon, and onOptionsItemSelected treats a tap on
        // it as finishing the screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(android.R.drawable.ic_menu_close_clear_cancel);
        setTitle("About");
        setupUI();
    }
    private void setupUI() {
        TextView version = (TextView) findViewById(R.id.versionText);
        // GONE hides the version line and also frees its layout space, unlike INVISIBLE.
        version.setVisibility(View.GONE);
        // Kept in a final local because inside the anonymous listeners below, "this" refers to the
        // listener rather than the activity.
        final AboutActv actv = this;
        TextView feedback = (TextView) findViewById(R.id.feedbackText);
        // Html.fromHtml turns the text into underlined link-style text; the click behaviour comes
        // from the listener, not from the markup.
        feedback.setText(Html.fromHtml("<u>Send us feedback</u>"));
        feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GameConfiguration.sendFeedback(actv);
            }
        });
        TextView rateApp = (TextView) findViewById(R.id.rateAppText);
        rateApp.setText(Html.fromHtml("<u>Rate the app</u>"));
        rateApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GameConfiguration.rateTheApp(actv);
            }
        });
        NoteBallsView.setupBackground(this);
    }
    /**
     * Builds an explicit intent aimed at this activity, so callers don't need to know the class.
     */
    public static Intent getIntent(Context context) {
        Intent intent = new Intent(context, AboutActv.class);
        return intent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        // android.R.id.home is the action-bar up/close button; any other item goes to the default
        // handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            res = true;
        } else {
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }
    /**
     * If the sounds are not all loaded yet, the click does nothing rather than waiting.
     */
    public void buttonClicked(View v) {
        if (MediaFileNotePlayer.isAllLoaded()) {
            mPlayer.playSound(MediaFileNotePlayer.ID_GOOD_PHRASE);
        }
    }
}
