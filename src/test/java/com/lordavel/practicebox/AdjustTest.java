/*
 * Drives the level editor through Robolectric: rows are tapped to open dialogs, pickers or list
 * items are set, dialogs are confirmed, and menu items save, copy or discard an adjustment. Each
 * outcome is checked in three places: the level's ordered override ids and active override, the
 * keys left in the overrides' shared preferences, and the settings a GameActv engine receives when
 * started for the level. The singleton configuration is cleared before each test. After every tap,
 * menu click or OK the main looper is idled, so dialogs and posted work exist before the next
 * step.
 */
package com.lordavel.practicebox;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The level editor (job 8): adjustments saved, copied and discarded, and the games played with them.
 */
@RunWith(RobolectricTestRunner.class)
public class AdjustTest {
    private final GameConfiguration mConfig = GameConfiguration.getInstance();

    @Before
    public void reset() {
        // The tests rely on starting with no overrides, for example the first save getting id "0".
        mConfig.clear(Device.app());
    }

    /** Job 8: Create, Save (confirmed over a best score), Save as new and Discard an adjustment. */
    @Test
    public void adjustmentIsSavedPlayedCopiedAndDiscarded() throws Exception {
        GameSettings level = mConfig.getLevel("3.2");
        AdjustActv a = open(level, mConfig.getActiveOverride("3.2"));
        tapRow(a, R.id.tempoText);
        // The tempo picker counts in steps of 5 BPM, as the played result shows: 18 × 5 = 90.
        pickers(dialog()).get(0).setValue(18);
        ok(dialog());
        tapRow(a, R.id.patternMaterialText);
        int xdim = MusicEngine.Quality.Xdim.ordinal();
        // The material list rows follow the Quality ordinals, so clicking the Xdim position
        // selects that quality; the played material then reads {XM,Xm,Xdim}.
        dialog().getListView().performItemClick(null, xdim, xdim);
        ok(dialog());
        menu(a, R.id.action_save);
        assertTrue(a.isFinishing());
        // The first saved adjustment of a level gets id "0" and becomes the active one.
        assertEquals(Arrays.asList("0"), GameSettingsOverrides.getOrderedOverrides("3.2"));
        assertEquals("0", mConfig.getActiveOverride("3.2"));
        GameSettings played = played(level);
        assertEquals(90, played.mBPM);
        assertEquals("{XM,Xm,Xdim}", played.getMaterialString());

        // The game's score makes Save ask first.
        mConfig.registerScore(new GameScoring.Lite("8,10"), played.mId, Device.app());
        a = open(level, "0");
        tapRow(a, R.id.notesText);
        pickers(dialog()).get(0).setValue(3);
        ok(dialog());
        menu(a, R.id.action_save);
        // Save has only opened the confirmation dialog here; the activity finishes once OK is
        // pressed.
        assertFalse(a.isFinishing());
        ok(dialog());
        assertTrue(a.isFinishing());
        assertEquals(Arrays.asList("0"), GameSettingsOverrides.getOrderedOverrides("3.2"));
        // The re-save under id "0" keeps the earlier tempo and adds the note count.
        played = played(level);
        assertEquals(3, played.mNbOfNotes);
        assertEquals(90, played.mBPM);

        a = open(level, "0");
        // Save as new adds id "1", makes it active, and the game still plays its settings, 90 BPM.
        menu(a, R.id.action_save_as_new);
        assertEquals(Arrays.asList("0", "1"), GameSettingsOverrides.getOrderedOverrides("3.2"));
        assertEquals("1", mConfig.getActiveOverride("3.2"));
        assertEquals(90, played(level).mBPM);

        a = open(level, "1");
        menu(a, R.id.action_discard);
        ok(dialog());
        assertTrue(a.isFinishing());
        // Discarding the active copy leaves no active override, so the level plays with its own
        // BPM.
        assertEquals(Arrays.asList("0"), GameSettingsOverrides.getOrderedOverrides("3.2"));
        assertNull(mConfig.getActiveOverride("3.2"));
        assertEquals(level.mBPM, played(level).mBPM);
        // Preference keys are laid out as level/override/setting, for example 3.2/1/Tempo.
        for (String key : prefs().keySet()) {
            assertFalse(key, key.startsWith("3.2/1/"));
        }
    }

    /** Job 8 fault: a setting put back to the level's value stays gone after the overrides are reloaded. */
    @Test
    public void settingPutBackIsGoneAfterReload() throws Exception {
        GameSettings level = mConfig.getLevel("2.1");
        // A null override id opens the editor on the level itself, and saving creates override
        // "0".
        AdjustActv a = open(level, null);
        tapRow(a, R.id.tempoText);
        pickers(dialog()).get(0).setValue(18);
        ok(dialog());
        tapRow(a, R.id.notesText);
        pickers(dialog()).get(0).setValue(2);
        ok(dialog());
        menu(a, R.id.action_save);

        a = open(level, "0");
        tapRow(a, R.id.tempoText);
        // Dividing the level's BPM by 5 puts the tempo back to the level's own value; the test
        // expects the Tempo key to be dropped instead of stored.
        pickers(dialog()).get(0).setValue(level.mBPM / 5);
        ok(dialog());
        menu(a, R.id.action_save);

        // A cold start: memory empty, overrides read back from the preferences.
        Field all = GameSettingsOverrides.class.getDeclaredField("mAllOverrides");
        // mAllOverrides is a private static map; emptying it and reloading makes the overrides
        // come only from the preferences.
        all.setAccessible(true);
        ((Map<?, ?>) all.get(null)).clear();
        GameSettingsOverrides.loadAllOverrides(Device.app());
        assertFalse(prefs().containsKey("2.1/0/Tempo"));
        GameSettings played = played(level);
        assertEquals(level.mBPM, played.mBPM);
        // The saved note change survives the reload, so only the setting that was put back is
        // gone.
        assertEquals(2, played.mNbOfNotes);
    }

    /** Job 8 fault: OK on the untouched "Tonality changes" dialog keeps the stored interval. */
    @Test
    public void tonalityChangesOkKeepsInterval() throws Exception {
        GameSettings level = mConfig.getLevel("4.1");
        // Each interval is stored with period 2 and the dialog is confirmed untouched; both values
        // must read back unchanged.
        for (int interval : new int[] {2, 777, -3}) {
            GameSettingsOverrides o = new GameSettingsOverrides("4.1", "0");
            o.setOverride(GameSettingsOverrides.KEY_TONALITY_TRANSPOSE_INTERVAL, String.valueOf(interval));
            o.setOverride(GameSettingsOverrides.KEY_TONALITY_TRANSPOSE_PERIOD, "2");
            o.register();
            AdjustActv a = open(level, "0");
            tapRow(a, R.id.tonalityChangeText);
            ok(dialog());
            menu(a, R.id.action_save);
            GameSettings s = GameSettingsOverrides.getOverridenSettings(level, "0");
            assertEquals("stored " + interval, interval, s.mTransposeInterval);
            assertEquals("stored " + interval, 2, s.mTransposePeriod);
        }
    }

    /** Faults: move weights or note weights set next to an empty part landed in the wrong slot. */
    @Test
    public void weightsSetNextToEmptyPartsStay() {
        GameSettings s = new GameSettings();
        s.mDegreeString = "{1_1>1_5}";
        s.setMoveWeightsString("");
        s.setWeightsString("Random");
        assertEquals("Random", s.getWeightsString());
        // Degree strings hold slash-separated parts, as "{1_1>1_3}/Linear/Random" in the level
        // data; this case starts with both trailing parts empty.
        s.mDegreeString = "{1_1>1_5}//";
        s.setMoveWeightsString("Linear");
        assertEquals("Linear", s.getMoveWeightsString());
    }

    /**
     * Faults: a transpose period adjusted alone crashed the description or joined another
     * setting's; a removed setting stayed stored by saveOverrides.
     */
    @Test
    public void periodAloneDescribedAndRemovedKeyUnstored() {
        GameSettingsOverrides o = new GameSettingsOverrides("4.1", "0");
        o.setOverride(GameSettingsOverrides.KEY_TONALITY_TRANSPOSE_PERIOD, "2");
        // A period alone reads "each N phrases"; with a tempo added, it comes after the other
        // text, joined by " / ".
        assertEquals("each 2 phrases", o.getDescription(mConfig.getLevel("4.1")));
        o.setOverride(GameSettingsOverrides.KEY_TEMPO, "90");
        assertTrue(o.getDescription(mConfig.getLevel("4.1")).endsWith(" / each 2 phrases"));

        GameSettingsOverrides.saveOverrides(Device.app(), o);
        o.clearOverride(GameSettingsOverrides.KEY_TEMPO);
        // Saving twice checks that a setting cleared in between is removed from the preferences
        // while the remaining period key stays.
        GameSettingsOverrides.saveOverrides(Device.app(), o);
        assertFalse(prefs().containsKey("4.1/0/Tempo"));
        assertTrue(prefs().containsKey("4.1/0/TonalityTransposePeriod"));
    }

    /** Opens the editor with the intent SelectStageActv's edit button builds; closes the tutorial. */
    private static AdjustActv open(GameSettings level, String overrideId) {
        // Keeping the latest dialog shows whether opening the editor showed a new one, the
        // tutorial; only then is it confirmed.
        AlertDialog before = dialog();
        AdjustActv a = Robolectric.buildActivity(AdjustActv.class,
                AdjustActv.getIntent(level, overrideId, Device.app())).setup().get();
        if (dialog() != before) {
            ok(dialog());
        }
        return a;
    }

    /** The settings of the engine of the game started from the level list. */
    private static GameSettings played(GameSettings level) throws Exception {
        // The engine waits behind the game's tutorial, so it is never started here.
        GameConfiguration.getInstance().clearTutorials(Device.app());
        ActivityController<GameActv> c = Robolectric.buildActivity(GameActv.class,
                GameActv.getGameIntent(Device.app(), level)).create();
        // The engine field is private and is read after create() alone; destroy() ends the
        // activity before the settings are returned.
        Field f = GameActv.class.getDeclaredField("mEngine");
        f.setAccessible(true);
        GameSettings s = ((GameEngine) f.get(c.get())).getSettings();
        c.destroy();
        return s;
    }

    /** Taps the row holding the text view, and lets the dialog it opens show. */
    private static void tapRow(AdjustActv a, int textId) {
        ((View) a.findViewById(textId).getParent()).performClick();
        // Idling runs the click's posted work, so the dialog exists before dialog() looks it up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void menu(AdjustActv a, int itemId) {
        shadowOf(a).clickMenuItem(itemId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        // Robolectric gives the most recently shown dialog, so each call sees the one just opened.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Map<String, ?> prefs() {
        // Mode 0 is the private mode, and getAll gives every stored key of the overrides' file.
        return Device.app().getSharedPreferences(GameSettingsOverrides.PREFERENCES_ID, 0).getAll();
    }

    private static List<NumberPicker> pickers(AlertDialog d) {
        List<NumberPicker> res = new ArrayList<>();
        List<View> todo = new ArrayList<>(Arrays.asList(d.getWindow().getDecorView()));
        // The walk is breadth-first from the decor view and collects every NumberPicker in tree
        // order, so index 0 is the first picker found.
        while (!todo.isEmpty()) {
            View v = todo.remove(0);
            if (v instanceof NumberPicker) {
                res.add((NumberPicker) v);
            } else if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    todo.add(((ViewGroup) v).getChildAt(i));
                }
            }
        }
        return res;
    }
}
