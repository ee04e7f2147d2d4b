/*
 * Shows the end-of-game results screen: the score and game settings are read from the launching
 * intent, the score is registered, and the next-level button is shown only when the next level is
 * unlocked and in the same stage. The score is then revealed by a ValueAnimator counting from 1 to
 * the number of correct guesses; each tick updates the percent and count texts, the star rating,
 * the ball view and the sounds. Touching the skip area or pressing the skip button ends the
 * animation early, and the end of the animation runs the rate-the-app check. That check opens a
 * two-step question panel whose text view's tag records which branch the first answer chose.
 */
package com.lordavel.practicebox;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Arrays;

public class ResultsActv extends AppCompatActivity
{
    private RatingBar mScoreStars;
    private FrameLayout mSkipLayout;
    /**
     * Score of the game just played, read from the intent in onCreate; read again by
     * rateTheAppIfNecessary.
     */
    private GameScoring.Lite mScore;
    private TextView mBestScoreText;
    private TextView mBestPercentText;
    private Button mNextLevelButton;
    private Button mSkipCountButton;
    private LinearLayout mFirstQuestionLayout;
    private LinearLayout mSecondQuestionLayout;
    private RelativeLayout mRateAppLayout;
    private GameSettings mGameSettings;
    private NoteBallsView mBackgroundResults;
    private Button mStageCompleteButton;
    private MediaFileNotePlayer mPlayer = new MediaFileNotePlayer();
    private TextView mCorrectGuessesText;
    private TextView mTotalScorePercentText;
    private TextView mNewRecordText;
    private TextView mQuestionText;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_results_actv);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Now get the score passed
        Intent i = getIntent();
        mScore = GameScoringIntent.readScoringFromIntent(i);
        mGameSettings = new GameSettings();
        GameSettingsIntent.readSettingsFromIntent(i, mGameSettings);

        // Must run before any view field is used; the next line already dereferences mScoreStars.
        setupUI();

        final Drawable progressDrawable = mScoreStars.getProgressDrawable();
        DrawableCompat.setTint(progressDrawable, ContextCompat.getColor(this, R.color.colorAccent));

        // Read before registerScore runs, so the comparison below uses the best score known before
        // this game.
        final GameScoring.Lite bestScore = GameConfiguration.getInstance().getBestScore(mGameSettings.mId);
        // registerScore is evaluated first and always runs; a new record also needs a successful
        // game and an earlier best score, so a first-ever score never shows the new-record text.
        final boolean isNewRecord = GameConfiguration.getInstance().registerScore(mScore, mGameSettings.mId, this) &&
                                    mScore.isSuccess() && bestScore != null;

        // Adds this game to the count that rateTheAppIfNecessary later compares against 20.
        GameConfiguration.getInstance().newGamePlayed(mScore.mCorrectGuesses, mScore.mTotalGuesses, this);

        // See if there's next level
        final StageSettings stage = GameConfiguration.getInstance().getStage(mGameSettings);

        if (stage != null)
        {
            // The same unoverride-then-getNextLevel call is repeated in nextLevel, so the button
            // shown here leads to the level that is launched.
            final GameSettings nextLevel = GameConfiguration.getInstance().getNextLevel(mGameSettings.unoverride());
            boolean unlocked = GameConfiguration.getInstance().isUnlocked(nextLevel);

            if (unlocked)
            {
                StageSettings nextLevelStage = GameConfiguration.getInstance().getStage(nextLevel);
    
                // Next level belongs to another stage, so no next level button
                if (!stage.equals(nextLevelStage))
                {
                    mNextLevelButton.setVisibility(View.GONE);
                }
                else
                {
                    mNextLevelButton.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                mNextLevelButton.setVisibility(View.GONE);
            }
        }
        else
        {
            mNextLevelButton.setVisibility(View.GONE);
        }

        // Texts start at zero; the animator counts them up to the real score.
        mTotalScorePercentText.setText(String.format("%d %%", 0));
        mCorrectGuessesText.setText(String.format("%d/%d", 0, mScore.mTotalGuesses));
        mBestScoreText.setText(bestScore != null ? String.format("Best: %d/%d", bestScore.mCorrectGuesses, bestScore.mTotalGuesses) : "");
        mBestPercentText.setText(bestScore != null ? String.format("%d %%", bestScore.getPercent()) : "");

        // Current values
        mScoreStars.setRating(0);
        mScoreStars.setEnabled(false);

        // Hidden until the best score is beaten
        mNewRecordText.setVisibility(View.INVISIBLE);

        NoteBallsView.setupBackground(this);

        // One slot per guess, all undefined at first; the animator sets slots to 0 from the end of
        // the array as correct guesses are counted.
        final int results[] = new int[mScore.mTotalGuesses];

        Arrays.fill(results, GameEngine.DETECTION_UNDEFINED);

        final int correctGuesses = mScore.mCorrectGuesses;
        final int totalGuesses = mScore.mTotalGuesses;

        mBackgroundResults.setGuessResults(results, results.length, NoteBallsView.NO_CURRENT_BALL);
        mBackgroundResults.startFromEnd();
        int colorPrimaryDark = ContextCompat.getColor(this, R.color.colorPrimaryDark);
        int colorPrimary = ContextCompat.getColor(this, R.color.colorPrimary);
        mBackgroundResults.setColor(colorPrimary, colorPrimaryDark, 0);

        // With no correct guesses no animator is created: the animation field stays null, the skip
        // controls get no listeners and the rate-the-app check is never run.
        if (correctGuesses > 0)
        {
            // Counts 1..correctGuesses; with exactly one correct guess every update reports 1.
            animation = ValueAnimator.ofInt(1, correctGuesses);
            // Identity interpolation gives a linear count.
            animation.setInterpolator(new TimeInterpolator()
            {
                @Override
                public float getInterpolation(float input)
                {
                    return input;
                }
            });

            // Duration grows with the log of correct guesses
            final int duration = 1000 + (int)(Math.log(correctGuesses + 1) * 1000);
            // For example 9 correct guesses: 1000 + ln(10)*1000 = 1000 + 2302 = 3302 ms.
            animation.setDuration(duration);

            // At least 100 ms between frames
            ValueAnimator.setFrameDelay(Math.max(100, animation.getDuration() / correctGuesses));

            animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                // Per-animation state: whether the record sound has played and how many guesses
                // have been counted so far.
                boolean newRecordBeaten = false;
                int tickAlternator = 0;
                int guesses = 0;

                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    int newGuesses = (Integer)animation.getAnimatedValue();

                    // Updates can repeat the same integer, so the tick sound plays only when the
                    // count changes.
                    if (newGuesses != guesses)
                    {
                        playSound(SoundTheme.SCORE_TICK_1);
                    }

                    // A frame can skip several values, so every newly counted guess is filled.
                    // Example with 10 guesses: going from 0 to 3 sets slots 9, 8 and 7.
                    for (int i = guesses + 1; i <= newGuesses; i ++)
                    {
                        results[results.length - i] = 0;
                    }

                    guesses = newGuesses;
                    // Integer percent of all guesses; 7 of 10 gives 70.
                    int guessPercent = guesses * 100 / totalGuesses;

                    // Points the ball view at the lowest slot filled so far.
                    mBackgroundResults.setCurrentIndex(results.length - guesses);
                    mTotalScorePercentText.setText(String.format("%d %%", guessPercent));
                    mCorrectGuessesText.setText(String.format("%d/%d", guesses, totalGuesses));

                    final int newRating = GameScoring.getNbOfStars(guessPercent);

                    // Stars and star sounds change only when the rounded rating changes; ratings
                    // outside 1 to 3 play no sound.
                    if ((int)mScoreStars.getRating() != newRating)
                    {
                        mScoreStars.setRating(newRating);

                        switch (newRating)
                        {
                            case 1:
                                playSound(SoundTheme.STAR_1);
                                break;
                            case 2:
                                playSound(SoundTheme.STAR_2);
                                break;
                            case 3:
                                playSound(SoundTheme.STAR_3);
                                break;
                        }
                    }

                    // As soon as we exceed the best score, enable
                    // NB! Must be exceeded, otherwise will be triggered even from low scores!
                    if (isNewRecord && guesses > bestScore.mCorrectGuesses &&
                        !newRecordBeaten)
                    {
                        // newRecordBeaten keeps the text and sound to a single time per animation.
                        mNewRecordText.setVisibility(View.VISIBLE);
                        playSound(SoundTheme.NEW_RECORD);
                        newRecordBeaten = true;
                    }

                    // Skipping is hidden once more than half is counted; with 9 correct guesses
                    // that happens at 5, since 5/9 is about 0.56.
                    if (((float)guesses / correctGuesses) > 0.5f)
                    {
                        mSkipCountButton.setVisibility(View.GONE);
                    }
                }
            });

            animation.addListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animation)
                {
                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    // ValueAnimator.end() also delivers onAnimationEnd, so ending from the skip
                    // controls or from onPause reaches this check as well.
                    rateTheAppIfNecessary();
                }

                @Override
                public void onAnimationCancel(Animator animation)
                {
                }

                @Override
                public void onAnimationRepeat(Animator animation)
                {
                }
            });

            // One second passes before counting starts.
            animation.setStartDelay(1000);

            mSkipLayout.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    boolean consumed = false;

                    // Only the initial press is consumed and ends the animation; other touch
                    // events are passed on.
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        // end() jumps to the final value, so the texts and stars show the full
                        // score at once.
                        animation.end();
                        rateTheAppIfNecessary();
                        consumed = true;
                    }

                    return consumed;
                }
            });

            mSkipCountButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    animation.end();
                    rateTheAppIfNecessary();
                }
            });

            animation.start();
        }
    }

    /**
     * Shows the rate panel only for a score of more than one star, when the user has not been
     * asked yet and at least 20 games have been played; the asked flag is stored before the panel
     * is made visible.
     */
    private void rateTheAppIfNecessary()
    {
        int nbOfGamesPlayed = GameConfiguration.getInstance().getNbOfGamesPlayed();

        // Ask only once, after enough games and with a good score
        if (mScore.getNbOfStars() > 1 && !GameConfiguration.getInstance().hasAsked() && nbOfGamesPlayed >= 20)
        {
            GameConfiguration.getInstance().setAlreadyAsked(this);
            mRateAppLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stays null when there were no correct guesses; onPause checks for that.
     */
    private ValueAnimator animation;

    /**
     * Binds every view field; the stage-complete button is always hidden here.
     */
    private void setupUI()
    {
        mTotalScorePercentText = (TextView) findViewById(R.id.resultGuessesPercentText);
        mCorrectGuessesText = (TextView) findViewById(R.id.resultCorrectGuessesText);
        mBestScoreText = (TextView)findViewById(R.id.resultBestScoreText);
        mBestPercentText = (TextView)findViewById(R.id.resultBestPercentText);
        mNewRecordText = (TextView)findViewById(R.id.resultNewRecordText);
        mScoreStars = (RatingBar)findViewById(R.id.resultScoreStars);
        mNextLevelButton = (Button)findViewById(R.id.nextButton);
        mStageCompleteButton = (Button)findViewById(R.id.nextStageButton);
        mStageCompleteButton.setVisibility(View.GONE);
        mBackgroundResults = (NoteBallsView)findViewById(R.id.resultBalls);
        mSkipCountButton = (Button)findViewById(R.id.skipButton);
        mSkipLayout = (FrameLayout)findViewById(R.id.skipLayout);
        mRateAppLayout = (RelativeLayout)findViewById(R.id.rateAppLayout);
        mFirstQuestionLayout = (LinearLayout)findViewById(R.id.firstQuestionLayout);
        mSecondQuestionLayout = (LinearLayout)findViewById(R.id.secondQuestionLayout);
        mQuestionText = (TextView)findViewById(R.id.rateAppText);
    }

    @Override
    protected void onPause()
    {
        // Ending rather than leaving the animator running puts the final score on screen and runs
        // the end listener.
        if (animation != null)
        {
            animation.end();
        }

        super.onPause();
    }

    /**
     * Starts the same settings again and removes this screen.
     */
    public void retryLevel(View v)
    {
        Intent i = GameActv.getGameIntent(this, mGameSettings);
        startActivity(i);
        finish();
    }

    /**
     * Recomputes the next level the same way onCreate did for the button's visibility.
     */
    public void nextLevel(View v)
    {
        GameSettings nextGameSettings = GameConfiguration.getInstance().getNextLevel(mGameSettings.unoverride());
        Intent i = GameActv.getGameIntent(this, nextGameSettings);
        startActivity(i);
        finish();
    }

    public void nextStage(View v)
    {
        finish();
    }

    /**
     * Tag true makes rateTheApp open the rating page; firstNo sets false, which leads to feedback.
     */
    public void firstYes(View v)
    {
        showSecondQuestion("How about rating the app on Play Store, then ?");
        mQuestionText.setTag(true);
    }

    public void firstNo(View v)
    {
        showSecondQuestion("Would you mind giving us some feedback to improve the app ?");
        mQuestionText.setTag(false);
    }

    private void showSecondQuestion(String txt)
    {
        // Swaps the first question for the second inside the same rate panel.
        mFirstQuestionLayout.setVisibility(View.GONE);
        mQuestionText.setText(txt);
        mSecondQuestionLayout.setVisibility(View.VISIBLE);
    }

    public void notNow(View v)
    {
        mRateAppLayout.setVisibility(View.GONE);
    }

    public void rateTheApp(View v)
    {
        mRateAppLayout.setVisibility(View.GONE);

        // The tag stored by firstYes or firstNo picks between rating and feedback.
        if ((Boolean)mQuestionText.getTag())
        {
            GameConfiguration.rateTheApp(this);
        }
        else
        {
            GameConfiguration.sendFeedback(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handled items return true; unknown ones defer to the superclass.
        boolean consumed = true;

        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            finish();
        }
        else if (id == R.id.action_settings)
        {
            startActivity(SettingsActv.getIntent(this));
        }
        else if (id == R.id.action_about)
        {
            startActivity(AboutActv.getIntent(this));
        }
        else if (id == R.id.action_help)
        {
            startActivity(HelpActv.getIntent(this));
        }
        else
        {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.default_menu, menu);
        return true;
    }

    /**
     * Maps a sound theme index to a sound id and plays it unless the theme gives NO_SOUND.
     */
    protected void playSound(int index)
    {
        final int id = SoundTheme.getSoundId(index);

        if (id != SoundTheme.NO_SOUND)
        {
            mPlayer.playSound(id);
        }
    }
}
