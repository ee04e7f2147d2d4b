/*
 * Robolectric tests build StartScreenActv and HelpActv and check them through shadows: started
 * Intents, requested permissions, menu clicks and dialogs. Device provides the fake environment:
 * it grants the microphone, reports samples as loaded and advances the clock with run. forget
 * clears the GameConfiguration singleton after each test, because the first test fills it from
 * seeded preferences.
 */
package com.lordavel.practicebox;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start screen, its permission request and menu, and the help screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    @After
    public void forget() {
        GameConfiguration.getInstance().clear(Device.app());
    }

    /**
     * Start (job 1): the launcher loads levels and settings, shows Start and both ball rows, Start
     * opens the stages, and the menu opens Settings, About and Help; destroyed, it stops animating.
     */
    @Test
    public void startScreenLoadsAndOpensStagesAndMenu() throws Exception {
        GameConfiguration conf = GameConfiguration.getInstance();
        // Cleared before seeding, so the values checked later can only come from the launcher
        // reading the preferences.
        conf.clear(Device.app()); // a fresh process: nothing loaded yet
        // "7,10" is a best score of 7 out of 10, read back below as 70 percent.
        Device.app().getSharedPreferences(GameConfiguration.PREFERENCES_ID, 0).edit()
                .putInt("tuning", 12).putString("best.1.1", "7,10").commit();
        // With the microphone already granted, the screen requests no permission, as checked
        // below.
        Device.grantMic();
        // With the choreographer paused, frames follow the clock, so only Device.run moves the
        // balls.
        ShadowChoreographer.setPaused(true); // frames wait for the clock: the balls animate in time
        boolean[] allLoaded = {false};
        // The listener is set before the activity is built, so the load report cannot come before
        // it.
        MediaFileNotePlayer.setAllSamplesLoadedListener(() -> allLoaded[0] = true);
        ActivityController<StartScreenActv> c = Robolectric.buildActivity(StartScreenActv.class).setup();
        StartScreenActv a = c.get();
        // After samples are reported loaded, 500 ms lets the load listener run and the animation
        // advance.
        Device.reportSamplesLoaded();
        Device.run(500);

        List<String> ids = new ArrayList<>();
        for (GameSettings level : conf.getLevels("1")) {
            ids.add(level.mId);
        }
        assertEquals(Arrays.asList("1.1", "1.2", "1.3", "1.4", "1.5", "1.6"), ids);
        assertEquals(12, conf.getTuning());
        assertEquals(70, conf.getBestScore("1.1").getPercent());
        // The seeded 7/10 on 1.1 is enough to unlock 1.2.
        assertTrue(conf.isUnlocked(conf.getLevel("1.2")));
        assertTrue(MediaFileNotePlayer.isAllLoaded());
        assertTrue(allLoaded[0]);
        assertTrue(a.findViewById(R.id.startButton).isShown());
        assertTrue(a.findViewById(R.id.ballsTop) instanceof NoteBallsView);
        assertTrue(a.findViewById(R.id.ballsTop).isShown());
        assertTrue(a.findViewById(R.id.ballsBottom).isShown());
        assertNull(shadowOf(a).getLastRequestedPermission());

        a.findViewById(R.id.startButton).performClick();
        assertStarted(SelectStageActv.class, shadowOf(a).getNextStartedActivity());

        ShadowActivity sa = shadowOf(a);
        // RoboMenu is a fake menu the activity inflates into; onCreateOptionsMenu must return true
        // for the menu to show.
        Menu menu = new RoboMenu(a);
        assertTrue(a.onCreateOptionsMenu(menu));
        for (int id : new int[]{R.id.action_settings, R.id.action_about, R.id.action_help}) {
            assertTrue(menu.findItem(id).isVisible());
        }
        assertTrue(sa.clickMenuItem(R.id.action_settings));
        assertStarted(SettingsActv.class, sa.getNextStartedActivity());
        assertTrue(sa.clickMenuItem(R.id.action_about));
        assertStarted(AboutActv.class, sa.getNextStartedActivity());
        assertTrue(sa.clickMenuItem(R.id.action_help));
        assertStarted(HelpActv.class, sa.getNextStartedActivity());

        // Destroyed (as on rotation), the screen's endless animation no longer moves its balls.
        NoteBallsView top = a.findViewById(R.id.ballsTop);
        // After destroy, the ball index is set to a value that a still-running animation would
        // overwrite within 4 s of clock.
        c.pause().stop().destroy();
        top.setCurrentIndex(-2);
        Device.run(4000);
        assertEquals(-2, top.mCurrentBall);
    }

    /**
     * Start (job 1), permission branches: a denied microphone shows "Permission needed" and Start
     * opens nothing; once granted, Start opens the stages.
     */
    @Test
    public void deniedPermissionBlocksStart() {
        // Without grantMic, setup asks for RECORD_AUDIO.
        StartScreenActv a = Robolectric.buildActivity(StartScreenActv.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        // The permission prompt was queued as a started activity; clearing it means a later null
        // check reflects Start alone.
        shadowOf(a).clearNextStartedActivities(); // the system's permission prompt

        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // The "Permission needed" dialog only appears after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals("Permission needed", shadowOf(d).getTitle().toString());
        a.findViewById(R.id.startButton).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());

        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // After the grant, the start note button also opens the stage list.
        a.findViewById(R.id.startNoteButton).performClick();
        assertStarted(SelectStageActv.class, shadowOf(a).getNextStartedActivity());
    }

    /** Help (job): the help screen shows the welcome tutorial text and Up closes it. */
    @Test
    public void helpShowsTutorialAndUpCloses() {
        // The help screen is checked for the same string the welcome tutorial shows.
        HelpActv h = Robolectric.buildActivity(HelpActv.class, HelpActv.getIntent(Device.app())).setup().get();
        String welcome = h.getString(R.string.tutorial_welcome_text);
        assertTrue(hasText(h.getWindow().getDecorView(), welcome));
        // Up is the android.R.id.home item; handling it finishes the activity.
        assertTrue(shadowOf(h).clickMenuItem(android.R.id.home));
        assertTrue(h.isFinishing());
    }

    private static void assertStarted(Class<?> expected, Intent started) {
        assertEquals(expected.getName(), started.getComponent().getClassName());
    }

    /**
     * Searches depth first for a shown TextView whose text equals the string exactly;
     * contentEquals also matches styled CharSequence text.
     */
    private static boolean hasText(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (hasText(g.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
