package com.lordavel.practicebox;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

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
import static org.robolectric.Shadows.shadowOf;

/**
 * The results screen (ResultsActv) after a level, job 7.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultsTest {
    private GameConfiguration mConf;

    @Before
    public void freshInstall() throws Exception {
        // As the start screen: configuration and samples; clear() empties the singleton first.
        mConf = GameConfiguration.getInstance();
        mConf.clear(Device.app());
        MediaFileNotePlayer.loadSamples(Device.app());
        Device.reportSamplesLoaded();
    }

    /** Job 7: a won level counts up its score and stars, saves the best score and unlocks the next level. */
    @Test
    public void successShownSavedAndUnlocks() throws Exception {
        ResultsActv a = results("1.1", 18, 30);
        Device.run(6000);
        assertShown(a, "18/30", "60 %", 1f);
        assertEquals("", text(a, R.id.resultBestScoreText));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.resultNewRecordText).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.nextButton).getVisibility());
        assertTrue(mConf.isUnlocked(mConf.getLevel("1.2")));
        assertEquals("18,30", Device.app().getSharedPreferences(GameConfiguration.PREFERENCES_ID, 0)
                .getString("best.1.1", null));

        // A better game shows the previous best, then the new record once it is passed.
        a = results("1.1", 24, 30);
        assertEquals("Best: 18/30", text(a, R.id.resultBestScoreText));
        Device.run(6000);
        assertShown(a, "24/30", "80 %", 2f);
        assertEquals(View.VISIBLE, a.findViewById(R.id.resultNewRecordText).getVisibility());

        SelectStageActv list = Robolectric.buildActivity(SelectStageActv.class,
                SelectStageActv.getStageIntent(mConf.getStage("1"), Device.app())).setup().get();
        View card = ((ViewGroup) list.findViewById(R.id.stageListLayout)).getChildAt(0);
        assertEquals("24/30", ((TextView) card.findViewById(R.id.levelBestScore)).getText().toString());
        assertEquals(2f, ((RatingBar) card.findViewById(R.id.levelBestStars)).getRating(), 0f);
        ShadowAlertDialog.reset();
    }

    /** Job 7: a lost level is saved but unlocks nothing; Next stays within the stage; no guess, no count. */
    @Test
    public void nextLevelRules() throws Exception {
        ResultsActv a = results("1.1", 0, 30);
        Device.run(3000);
        assertShown(a, "0/30", "0 %", 0f);
        assertEquals(View.GONE, a.findViewById(R.id.nextButton).getVisibility());
        assertEquals(0, mConf.getBestScore("1.1").mCorrectGuesses);

        a = results("1.1", 17, 30);
        a.findViewById(R.id.skipButton).performClick();
        assertEquals("17/30", text(a, R.id.resultCorrectGuessesText));
        assertEquals(View.GONE, a.findViewById(R.id.nextButton).getVisibility());
        assertFalse(mConf.isUnlocked(mConf.getLevel("1.2")));
        assertEquals(17, mConf.getBestScore("1.1").mCorrectGuesses);

        // A worse game keeps the best; the last level of a stage offers no Next.
        results("1.1", 5, 30);
        assertEquals(17, mConf.getBestScore("1.1").mCorrectGuesses);
        a = results("1.6", 30, 30);
        assertEquals(View.GONE, a.findViewById(R.id.nextButton).getVisibility());
        assertEquals(4, mConf.getNbOfGamesPlayed());
    }

    /** Job 7: Retry replays the same level, Next plays the next one, also after an adjusted play. */
    @Test
    public void retryAndNextStartTheGame() throws Exception {
        ResultsActv a = results("1.1", 27, 30);
        a.findViewById(R.id.retryButton).performClick();
        GameSettings retried = SelectStageTest.gameSettings(shadowOf(a).getNextStartedActivity());
        assertEquals("1.1", retried.mId);
        assertEquals("{1_1>1_3}/Linear/Random", retried.mDegreeString);
        assertFalse(retried.mIsPracticeMode);
        assertTrue(a.isFinishing());

        a = results("1.1", 27, 30);
        a.findViewById(R.id.nextButton).performClick();
        assertEquals("1.2", SelectStageTest.gameSettings(shadowOf(a).getNextStartedActivity()).mId);
        assertTrue(a.isFinishing());

        // A play with a tempo adjustment: Retry keeps it, Next goes to the plain next level.
        GameSettingsOverrides o = new GameSettingsOverrides("1.1", GameSettingsOverrides.getNewOverrideId("1.1"));
        o.setOverride(GameSettingsOverrides.KEY_TEMPO, "90");
        o.register();
        mConf.setActiveOverride(Device.app(), "1.1", o.getId());
        a = results("1.1", 27, 30);
        assertEquals(View.VISIBLE, a.findViewById(R.id.nextButton).getVisibility());
        assertEquals(27, mConf.getBestScore("1.1+Tempo:90").mCorrectGuesses);
        a.findViewById(R.id.retryButton).performClick();
        GameSettings adjusted = SelectStageTest.gameSettings(shadowOf(a).getNextStartedActivity());
        assertEquals(90, adjusted.mBPM);
        a = results("1.1", 27, 30);
        a.findViewById(R.id.nextButton).performClick();
        GameSettings next = SelectStageTest.gameSettings(shadowOf(a).getNextStartedActivity());
        assertEquals("1.2", next.mId);
        assertEquals(60, next.mBPM);
    }

    /** Job 7: from the 20th game with 2 stars or more the rate prompt shows once; its answers open the store or the mail. */
    @Test
    public void ratePromptAfterTwentyGoodGames() throws Exception {
        for (boolean likesIt : new boolean[]{true, false}) {
            mConf.clear(Device.app());
            // First round: the 19th good game asks nothing, the 20th does. Second round: the
            // 20th game with one star asks nothing, the 21st does.
            for (int i = likesIt ? 18 : 19; i > 0; i--) {
                mConf.newGamePlayed(24, 30, Device.app());
            }
            ResultsActv a = results("1.1", likesIt ? 24 : 18, 30);
            Device.run(6000);
            assertEquals(View.GONE, a.findViewById(R.id.rateAppLayout).getVisibility());
            a = results("1.1", 24, 30);
            Device.run(6000);
            assertEquals(View.VISIBLE, a.findViewById(R.id.rateAppLayout).getVisibility());
            assertTrue(mConf.hasAsked());

            a.findViewById(likesIt ? R.id.firstYesButton : R.id.firstNoButton).performClick();
            assertEquals(View.GONE, a.findViewById(R.id.firstQuestionLayout).getVisibility());
            assertEquals(View.VISIBLE, a.findViewById(R.id.secondQuestionLayout).getVisibility());
            a.findViewById(R.id.rateOkButton).performClick();
            assertEquals(View.GONE, a.findViewById(R.id.rateAppLayout).getVisibility());
            assertTrue(mConf.hasRated());
            Intent opened = shadowOf(a).getNextStartedActivity();
            if (likesIt) {
                assertEquals(Intent.ACTION_VIEW, opened.getAction());
                assertEquals("market://details?id=" + a.getPackageName(), opened.getDataString());
            } else {
                assertEquals(Intent.ACTION_CHOOSER, opened.getAction());
                Intent mail = opened.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals(Intent.ACTION_SENDTO, mail.getAction());
                assertEquals("mailto", mail.getData().getScheme());
                assertEquals(GameConfiguration.EMAIL, mail.getData().getSchemeSpecificPart());
            }

            a = results("1.1", 30, 30);
            Device.run(6000);
            assertEquals("asked once", View.GONE, a.findViewById(R.id.rateAppLayout).getVisibility());
        }
    }

    /** Fault: the time of the correct guesses alone was averaged over all guesses. */
    @Test
    public void averageAnswerTimeIsOverCorrectGuesses() throws Exception {
        GameScoring scoring = new GameScoring();
        scoring.startWaitingGuess();
        Thread.sleep(200);
        scoring.guessMade(true);
        Thread.sleep(200);
        scoring.guessMade(false);
        assertTrue(scoring.getAvgAnswerTime() >= 200);
    }

    /**
     * Starts the results of a level as GameActv's end of game does: the settings GameActv played
     * (with the active adjustment) and the engine's scoring of phrases of 3 notes.
     */
    private ResultsActv results(String levelId, int correct, int total) {
        GameSettings played = new GameSettings();
        GameSettingsIntent.readSettingsFromIntent(GameActv.getGameIntent(Device.app(), mConf.getLevel(levelId)), played);
        played = GameSettingsOverrides.getOverridenSettings(played, mConf.getActiveOverride(played.mId));
        played.loadLite();
        GameScoring scoring = new GameScoring();
        for (int i = 0; i < total; i++) {
            scoring.guessMade(i < correct);
            if (i % 3 == 2) {
                scoring.endOfPhrase();
            }
        }
        scoring.endOfGame();
        Intent intent = new Intent(Device.app(), ResultsActv.class);
        GameSettingsIntent.writeSettingsToIntent(played, intent);
        GameScoringIntent.writeScoringToIntent(new GameScoring.Lite(scoring), intent);
        return Robolectric.buildActivity(ResultsActv.class, intent).setup().get();
    }

    /** The counted-up score: correct guesses, percentage and stars. */
    private static void assertShown(ResultsActv a, String guesses, String percent, float stars) {
        assertEquals(guesses, text(a, R.id.resultCorrectGuessesText));
        assertEquals(percent, text(a, R.id.resultGuessesPercentText));
        assertEquals(stars, ((RatingBar) a.findViewById(R.id.resultScoreStars)).getRating(), 0f);
    }

    private static String text(ResultsActv a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
