/*
 * Robolectric tests open SettingsActv, work its choice dialogs through pick and press, and check
 * what ends up in the GameConfiguration singleton and its SharedPreferences. The singleton is
 * cleared before and after each test. restore also sets Device.sMicCents back to -1 so that a
 * microphone tone from a recording test does not carry into the next one. Recording tests feed the
 * fake microphone through Device and advance the clock with Device.run, watching whether the
 * record dialog is still open.
 */
package com.lordavel.practicebox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen (job 9): its dialogs, the tuning recorder and the clear controls.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Each test instance gets the same shared singleton; clearing it in freshSettings and restore
     * is what keeps tests apart.
     */
    private final GameConfiguration mConf = GameConfiguration.getInstance();

    @Before
    public void freshSettings() {
        mConf.clear(Device.app());
    }

    @After
    public void restore() {
        Device.sMicCents = -1;
        mConf.clear(Device.app());
    }

    /**
     * Job 9: each dialog stores the picked value, and its label shows it when the screen is opened
     * again after the settings are read back from the preferences.
     */
    @Test
    public void dialogsStoreValuesShownOnReopen() {
        // Each pick clicks a row and then the item whose text starts with the label; the values
        // are checked only after reopening.
        SettingsActv a = open();
        pick(row(a, R.id.tuningText), "442 Hz");
        pick(row(a, R.id.instrumentText), "Bb/Sib");
        pick(row(a, R.id.noteNamesText), "Do, Re");
        pick(row(a, R.id.phrasePauseText), "Mark a long pause");
        pick(row(a, R.id.voiceDescriptionText), "Muted");
        pick(row(a, R.id.notificationsText), "No sounds during the game");
        // The notifications choice leaves a further dialog open, and its positive button is what
        // commits the choice.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        pick(row(a, R.id.hearAnswerModeText), "Always");
        assertEquals("Always", text(a, R.id.hearAnswerModeText));

        // Reloading from the preferences shows that each value was persisted and not just kept in
        // memory.
        mConf.load(Device.app()); // as a fresh start reads them
        SettingsActv b = open();
        // The tuning label shows Hz together with the stored offset in cents; choosing 442 Hz
        // stored 8 cents.
        assertEquals("442 Hz (cents: 8)", text(b, R.id.tuningText));
        assertEquals("Instrument in Bb/Sib", text(b, R.id.instrumentText));
        assertEquals("Do, Re, Mi, Fa, Sol...", text(b, R.id.noteNamesText));
        assertEquals("Mark a long pause", text(b, R.id.phrasePauseText));
        assertEquals("Muted voice: text only", text(b, R.id.voiceDescriptionText));
        assertEquals("No sounds during the game", text(b, R.id.notificationsText));
        assertEquals("Always", text(b, R.id.hearAnswerModeText));
    }

    /**
     * Job 9, record tuning: a tone of 6930 cents heard by the mic sets the tuning to about +30
     * cents.
     */
    @Test
    public void tuningRecordedFromMic() throws Exception {
        // The fake microphone must be fed before the screen opens so the recorder reads from it.
        Device.feedMic();
        SettingsActv a = open();
        // "Record..." opens the record dialog instead of setting a value.
        AlertDialog record = pick(row(a, R.id.tuningText), "Record...");
        assertEquals("Record custom Tuning", title(record));
        Device.sMicCents = 6930;
        // Polls in 100 ms steps for up to 5 s and stops as soon as the recorder closes its own
        // dialog after taking a pitch.
        for (int ms = 0; ms < 5000 && record.isShowing(); ms += 100) {
            Device.run(100);
        }
        assertFalse(record.isShowing());
        int tuning = mConf.getTuning();
        // 6930 lies 30 cents above 6900, so about 30 is expected; truncation to whole cents can
        // give 29.
        assertTrue("tuning " + tuning, Math.abs(tuning - 30) <= 1); // the pitch is truncated to whole cents
        assertTrue(text(a, R.id.tuningText).endsWith("(cents: " + tuning + ")"));
        // The recorded offset is also written to the preferences under "tuning".
        assertEquals(tuning, prefs().getInt("tuning", 0));
    }

    /**
     * Job 9, fault mended: cancelling the record dialog stops the recorder, so a later note leaves
     * the tuning as it was.
     */
    @Test
    public void cancelledRecordingLeavesTuning() throws Exception {
        Device.feedMic();
        SettingsActv a = open();
        AlertDialog record = pick(row(a, R.id.tuningText), "Record...");
        // 300 ms lets the recorder start before the dialog is cancelled.
        Device.run(300);
        press(record, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(record.isShowing());
        // If the recorder were still listening, this tone and the 2 s that follow would change the
        // tuning.
        Device.sMicCents = 6930;
        Device.run(2000);
        // 0 is the tuning left by clear() in freshSettings.
        assertEquals(0, mConf.getTuning());
        assertEquals("440 Hz (cents: 0)", text(a, R.id.tuningText));
    }

    /**
     * Job 9, clear controls: Clear scores (after Ok), Show tutorials again and Clear all
     * preferences remove what they say.
     */
    @Test
    public void clearControlsClear() {
        // 9/10 on 1.1 unlocks 1.2, and the tuning of 30 cents appears later as 448 Hz.
        mConf.registerScore(new GameScoring.Lite("9,10"), "1.1", Device.app());
        mConf.setTuning(30, Device.app());
        SettingsActv a = open();
        Runnable none = () -> { };
        // Showing and dismissing the welcome tutorial stores its flag as true, so the Show
        // tutorials control has something to reset.
        mConf.showTutorial(GameConfiguration.TUTORIAL_WELCOME, a, none);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertTrue(mConf.isUnlocked(mConf.getLevel("1.2")));

        // Clear scores only asks first; the stored "best.1.1" is still present until the positive
        // button is pressed.
        a.findViewById(R.id.clearScoresButton).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Clear scores", title(confirm));
        assertTrue(prefs().contains("best.1.1"));
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        assertNull(mConf.getBestScore("1.1"));
        assertFalse(prefs().contains("best.1.1"));
        // Unlocks depend on scores, so clearing them locks 1.2 again.
        assertFalse(mConf.isUnlocked(mConf.getLevel("1.2")));

        assertTrue(prefs().getBoolean("tutorial.welcome", false));
        a.findViewById(R.id.clearTutorialsButton).performClick();
        assertEquals("Show tutorials", title(ShadowAlertDialog.getLatestAlertDialog()));
        // The default of true makes this pass only if the flag was written as false rather than
        // removed; this control clears it at once, before its dialog is answered.
        assertFalse(prefs().getBoolean("tutorial.welcome", true));
        mConf.showTutorial(GameConfiguration.TUTORIAL_WELCOME, a, none); // shown again
        assertEquals(a.getString(R.string.tutorial_welcome_title), title(ShadowAlertDialog.getLatestAlertDialog()));

        assertEquals("448 Hz (cents: 30)", text(a, R.id.tuningText));
        // Clear all preferences acts at once: the tuning returns to 0, its key is removed and the
        // label updates.
        a.findViewById(R.id.clearPreferencesButton).performClick();
        assertEquals(0, mConf.getTuning());
        assertFalse(prefs().contains("tuning"));
        assertEquals("440 Hz (cents: 0)", text(a, R.id.tuningText));
    }

    private static SettingsActv open() {
        return Robolectric.buildActivity(SettingsActv.class, SettingsActv.getIntent(Device.app())).setup().get();
    }

    private static SharedPreferences prefs() {
        return Device.app().getSharedPreferences(GameConfiguration.PREFERENCES_ID, 0);
    }

    /**
     * The label's parent is the row that takes the click.
     */
    private static View row(SettingsActv a, int labelId) {
        return (View) a.findViewById(labelId).getParent();
    }

    private static String text(SettingsActv a, int labelId) {
        return ((TextView) a.findViewById(labelId)).getText().toString();
    }

    private static String title(AlertDialog d) {
        return shadowOf(d).getTitle().toString();
    }

    /**
     * Idling afterwards runs any work the button handler posted to the main looper.
     */
    private static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a settings row, then the item of its dialog that starts with label; returns the latest dialog. */
    private static AlertDialog pick(View row, String label) {
        row.performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = d.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().startsWith(label)) {
                shadowOf(d).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return ShadowAlertDialog.getLatestAlertDialog();
            }
        }
        fail("no item " + label);
        return null;
    }
}
