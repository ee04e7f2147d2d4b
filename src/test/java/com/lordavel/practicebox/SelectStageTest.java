/*
 * Robolectric tests drive SelectStageActv in both of its modes. Built from a plain intent it lists
 * the stages; built from getStageIntent it lists one stage's levels, and each click is checked
 * through the Intent the shadow activity records. All tests share the GameConfiguration singleton,
 * which freshInstall clears before each test so that scores, unlocks, tutorial flags and active
 * adjustments do not carry over. Changes made straight on the configuration (registerScore, saved
 * adjustments) reach an already open screen only after the controller is cycled through pause and
 * resume. openStage dismisses the level tutorial first, because a pending tutorial holds back a
 * start.
 */
package com.lordavel.practicebox;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stage list and a stage's level list (SelectStageActv).
 */
@RunWith(RobolectricTestRunner.class)
public class SelectStageTest {
    /**
     * The same singleton the activity reads; tests change scores, unlock conditions and active
     * adjustments on it directly instead of through the UI.
     */
    private GameConfiguration mConf;

    @Before
    public void freshInstall() {
        // The singleton outlives the test; clear() empties it and loads the levels as the start does.
        mConf = GameConfiguration.getInstance();
        mConf.clear(Device.app());
        // Resetting the shadow makes getLatestAlertDialog see only dialogs raised by this test, so
        // a null result really means no dialog was shown.
        ShadowAlertDialog.reset();
    }

    /** Stage list: a card per stage, the welcome tutorial once, a locked stage opens nothing. */
    @Test
    public void stageListOpensUnlockedStages() {
        // The shipped stages are all open; lock stage 2 as a production levels.xml would.
        mConf.getLevel("2.1").mUnlockCondition = new String[]{"1.6"};
        // setup() runs create, start and resume, so the cards are built and the welcome tutorial
        // is already showing when the assertions run.
        ActivityController<SelectStageActv> c = Robolectric.buildActivity(SelectStageActv.class,
                new Intent(Device.app(), SelectStageActv.class)).setup();
        SelectStageActv a = c.get();
        assertEquals("Stages", toolbar(a).getTitle().toString());
        ViewGroup list = a.findViewById(R.id.stageListLayout);
        // One card per stage, four in all, in stage order; card 0 is stage 1 and card 3 is the
        // last stage.
        assertEquals(4, list.getChildCount());
        assertEquals("Stage 1", text(list.getChildAt(0), R.id.levelId));
        assertEquals("First dictations", text(list.getChildAt(0), R.id.levelTitle));
        assertEquals("Listen to the melody, then play or sing it back.\nEach level adds a few notes.",
                text(list.getChildAt(0), R.id.levelDescription));
        assertEquals("Dictation variants", text(list.getChildAt(3), R.id.levelTitle));

        // A fresh configuration has not seen the welcome tutorial, so the stage list raises it;
        // dismissing it writes the "tutorial.welcome" flag checked just below.
        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(welcome.isShowing());
        assertEquals(a.getString(R.string.tutorial_welcome_title), shadowOf(welcome).getTitle().toString());
        welcome.dismiss();
        assertTrue(Device.app().getSharedPreferences(GameConfiguration.PREFERENCES_ID, 0)
                .getBoolean("tutorial.welcome", false));

        // Card 1 is stage 2, whose unlock condition now needs a score on 1.6 that does not exist
        // yet, so the click starts nothing.
        list.getChildAt(1).findViewById(R.id.levelCardLayout).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        list.getChildAt(0).findViewById(R.id.levelCardLayout).performClick();
        Intent opened = shadowOf(a).getNextStartedActivity();
        // A stage card reopens SelectStageActv itself, with the stage id as an extra, which puts
        // it in level-list mode.
        assertEquals(SelectStageActv.class.getName(), opened.getComponent().getClassName());
        assertEquals("1", opened.getStringExtra(StageSettingsIntent.EXTRA_ID));

        // Once stage 2's condition is met its card opens too.
        mConf.registerScore(new GameScoring.Lite("6,10"), "1.6", a);
        // The score for 1.6 is only picked up when the cards are refreshed on resume; without this
        // cycle the stage 2 card would still act as locked.
        c.pause().resume();
        list.getChildAt(1).findViewById(R.id.levelCardLayout).performClick();
        assertEquals("2", shadowOf(a).getNextStartedActivity().getStringExtra(StageSettingsIntent.EXTRA_ID));

        // Cleared again so that the null check below refers only to the second launch.
        ShadowAlertDialog.reset();
        // A second, separate activity; the welcome flag persisted by the earlier dismissal keeps
        // it from showing the tutorial again.
        Robolectric.buildActivity(SelectStageActv.class, new Intent(Device.app(), SelectStageActv.class)).setup();
        assertNull("welcome shown only once", ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Level list: locked levels start nothing, unlocked play and practice start GameActv. */
    @Test
    public void levelListStartsUnlockedLevels() {
        // openStage has already dismissed the level tutorial, so later clicks are not held back by
        // it.
        SelectStageActv a = openStage("1").get();
        assertEquals("Levels", toolbar(a).getTitle().toString());
        assertEquals("First dictations", toolbar(a).getSubtitle().toString());
        ViewGroup list = a.findViewById(R.id.stageListLayout);
        // Stage 1 holds six levels, 1.1 through 1.6, one card each.
        assertEquals(6, list.getChildCount());
        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        assertEquals("Level 1", text(first, R.id.levelId));
        assertEquals("Do Re Mi", text(first, R.id.levelTitle));
        assertEquals("A simple dictation using only C, D and E.", text(first, R.id.levelDescription));
        assertEquals("Adding Sol", text(second, R.id.levelTitle));

        // Play on an unlocked level starts GameActv; gameSettings decodes its extras back into a
        // GameSettings.
        first.findViewById(R.id.levelPlayButton).performClick();
        GameSettings played = gameSettings(shadowOf(a).getNextStartedActivity());
        assertEquals("1.1", played.mId);
        assertFalse(played.mIsPracticeMode);
        assertEquals(10, played.mNbOfPhrases);
        // The play intent carries the level's own settings: 10 phrases and its degree string.
        assertEquals("{1_1>1_3}/Linear/Random", played.mDegreeString);

        // Practice waits for its first-time tutorial to be closed.
        first.findViewById(R.id.levelPracticeButton).performClick();
        // The first practice click only raises the practice tutorial; the start is deferred until
        // that dialog is closed.
        assertNull(shadowOf(a).getNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Idling the main looper runs the work queued by the dismissal, and that is when the
        // practice Intent appears.
        shadowOf(Looper.getMainLooper()).idle();
        GameSettings practised = gameSettings(shadowOf(a).getNextStartedActivity());
        assertEquals("1.1", practised.mId);
        assertTrue(practised.mIsPracticeMode);
        // Practice swaps the level's 10 phrases for INFINITE_PHRASES, with the same level id.
        assertEquals(GameSettings.INFINITE_PHRASES, practised.mNbOfPhrases);

        second.findViewById(R.id.levelPlayButton).performClick();
        second.findViewById(R.id.levelPracticeButton).performClick();
        // One null check covers both clicks, because any Intent queued by either click would still
        // be waiting in the shadow's queue.
        assertNull("level 1.2 is locked", shadowOf(a).getNextStartedActivity());
    }

    /** Level list: the best score and its stars, refreshed on return; a success unlocks the next level. */
    @Test
    public void bestScoreShownAndUnlocks() {
        ActivityController<SelectStageActv> c = openStage("1");
        SelectStageActv a = c.get();
        ViewGroup list = a.findViewById(R.id.stageListLayout);
        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        // Without a score the label is empty and the stars are INVISIBLE, not GONE.
        assertEquals("", text(first, R.id.levelBestScore));
        assertEquals(View.INVISIBLE, first.findViewById(R.id.levelBestStars).getVisibility());

        // A failing score shows without stars and leaves 1.2 locked.
        mConf.registerScore(new GameScoring.Lite("5,10"), "1.1", a);
        c.pause().resume();
        // 5/10 is shown as the best score but counts as a fail: no stars, and 1.2 stays locked.
        assertEquals("5/10", text(first, R.id.levelBestScore));
        assertEquals(View.INVISIBLE, first.findViewById(R.id.levelBestStars).getVisibility());
        second.findViewById(R.id.levelPlayButton).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());

        // A higher score on the same level replaces the shown best, from 5/10 to 8/10.
        mConf.registerScore(new GameScoring.Lite("8,10"), "1.1", a);
        c.pause().resume();
        assertEquals("8/10", text(first, R.id.levelBestScore));
        RatingBar stars = first.findViewById(R.id.levelBestStars);
        assertEquals(View.VISIBLE, stars.getVisibility());
        // At 8/10 the bar holds two stars, and both are filled.
        assertEquals(2, stars.getNumStars());
        assertEquals(2f, stars.getRating(), 0f);
        second.findViewById(R.id.levelPlayButton).performClick();
        // The passing 8/10 on 1.1 unlocks 1.2, so its play button now starts GameActv.
        assertEquals("1.2", gameSettings(shadowOf(a).getNextStartedActivity()).mId);
    }

    /** Level list: a saved adjustment shows the pager and dots; paging picks the active one and its score. */
    @Test
    public void adjustmentPagerPicksActiveOverride() {
        // saveAdjustment also marks the new adjustment as active for 1.1, so the screen opens on
        // its page.
        String overrideId = saveAdjustment("1.1", 90);
        // A score for an adjusted level is stored under the level id followed by "+", the tempo
        // key, ":" and the value, so 90 bpm gives a level key distinct from plain "1.1".
        String overriddenLevel = "1.1+" + GameSettingsOverrides.KEY_TEMPO + ":90";
        // Registered before the screen opens, so the first build already shows it.
        mConf.registerScore(new GameScoring.Lite("10,10"), overriddenLevel, Device.app());

        ActivityController<SelectStageActv> c = openStage("1");
        SelectStageActv a = c.get();
        ViewGroup list = a.findViewById(R.id.stageListLayout);
        View first = list.getChildAt(0);
        ViewPager pager = first.findViewById(R.id.overridesPager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.pageDots).getVisibility());
        // Level 1.2 has no adjustments, so its pager and dots are GONE.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.overridesPager).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.pageDots).getVisibility());
        // Two pages: page 0 is the plain level and page 1 the saved adjustment; page 1 is current
        // because that adjustment is active.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // The score shown follows the active page, here the 10/10 stored under the 90 bpm key.
        assertEquals("10/10", text(first, R.id.levelBestScore));
        // Pages are tagged with their position, which lets the test find page 1's label.
        assertEquals("90 bpm", ((TextView) pager.findViewWithTag(1)).getText().toString());

        // Turning to page 0 clears the active adjustment, and the card then shows the plain
        // level's score, which is empty.
        pager.setCurrentItem(0);
        assertNull(mConf.getActiveOverride("1.1"));
        assertEquals("", text(first, R.id.levelBestScore));

        // Turning back to page 1 makes the same override id active again.
        pager.setCurrentItem(1);
        assertEquals(overrideId, mConf.getActiveOverride("1.1"));
        assertEquals("10/10", text(first, R.id.levelBestScore));
        // Play then starts the plain level; GameActv applies the active adjustment itself.
        first.findViewById(R.id.levelPlayButton).performClick();
        assertEquals("1.1", gameSettings(shadowOf(a).getNextStartedActivity()).mId);

        // Back from the editor, the page shows the edited adjustment.
        GameSettingsOverrides.getOverride("1.1", overrideId).setOverride(GameSettingsOverrides.KEY_TEMPO, "100");
        // The resume rebuilds the page from the edited adjustment; the score is now empty because
        // 10/10 was saved under the 90 bpm key, not the 100 bpm one.
        c.pause().resume();
        assertEquals("100 bpm", ((TextView) pager.findViewWithTag(1)).getText().toString());
        assertEquals("", text(first, R.id.levelBestScore));
    }

    /** Saves a tempo adjustment of a level the way AdjustActv's save does; returns its id. */
    private String saveAdjustment(String levelId, int bpm) {
        // The base settings are read from the same intent AdjustActv would receive for this level,
        // then loaded.
        GameSettings original = new GameSettings();
        GameSettingsIntent.readSettingsFromIntent(
                AdjustActv.getIntent(mConf.getLevel(levelId), null, Device.app()), original);
        original.load();
        // A new override with a fresh id for the level; apply then gives the settings that will be
        // edited.
        GameSettingsOverrides o = new GameSettingsOverrides(levelId, GameSettingsOverrides.getNewOverrideId(levelId));
        GameSettings changes = o.apply(original);
        changes.load();
        // Only the tempo differs between original and changes, so only that key is saved.
        changes.mBPM = bpm;
        o = GameSettingsOverrides.newCopy(o);
        o.save(original, changes);
        // register makes the override findable through getOverride, which the adjustment test uses
        // later; saveAllOverrides then writes the overrides out.
        o.register();
        GameSettingsOverrides.saveAllOverrides(Device.app());
        // Making it active is what turns the pager to this page when the level list opens.
        mConf.setActiveOverride(Device.app(), levelId, o.getId());
        return o.getId();
    }

    /**
     * Fails unless a level tutorial is showing, so call it only on a configuration where that
     * tutorial has not yet been seen, as after freshInstall.
     */
    private ActivityController<SelectStageActv> openStage(String stageId) {
        ActivityController<SelectStageActv> c = Robolectric.buildActivity(SelectStageActv.class,
                SelectStageActv.getStageIntent(mConf.getStage(stageId), Device.app())).setup();
        AlertDialog tutorial = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("level tutorial", tutorial);
        tutorial.dismiss();
        return c;
    }

    /**
     * Checks that the Intent targets GameActv before decoding its extras with the same reader the
     * game uses.
     */
    static GameSettings gameSettings(Intent intent) {
        assertEquals(GameActv.class.getName(), intent.getComponent().getClassName());
        GameSettings s = new GameSettings();
        GameSettingsIntent.readSettingsFromIntent(intent, s);
        return s;
    }

    private static Toolbar toolbar(SelectStageActv a) {
        return (Toolbar) a.findViewById(R.id.toolbar);
    }

    /**
     * Reads a TextView inside a card; an id that is not a TextView throws ClassCastException.
     */
    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }
}
