/*
 * Runs one game session on screen. It reads GameSettings from the launching intent, applies the
 * active override, and hands them to a GameEngine. It then connects the engine's game, end,
 * new-phrase and timer callbacks to methods that update the views. Those updates go through
 * runOnUiThread and check mEngine first, because mEngine is set to null when the game ends, pauses
 * or is destroyed, and later events must then do nothing. The engine starts only after the
 * tutorial chain hands over its start callback. Pausing always finishes the activity, and a
 * finished non-practice game opens ResultsActv.
 */
package com.lordavel.practicebox;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import be.tarsos.dsp.util.PitchConverter;

public class GameActv extends AppCompatActivity {

    private CountdownView           mCountDownView;
    private TextView                mTransformMessageText, mPitchText, mPitchLabel, mTotalScoreText, mTotalScorePercentText,
                                    mLoadingText, mRestartText, mSkipText, mAnswerText, mPhraseText;
    private TextView                mTuningText;
    private SwitchCompat            mNoteByNoteSwitch;
    private LinearLayout            mNoteByNoteLayout;
    private ImageButton             mSkipButton, mRestartButton, mAnswerButton;
    private ProgressBar             mTimerProgress;
    private ValueAnimator           mAnimation;
    private NoteBallsView           mResultView;
    private ImageView               mRecordingImage, mRecordingImageMuted, mRecordingImageDisabled;

    private GameEngine              mEngine;
    /**
     * mTransposingInstrument is an offset in cents that is taken off each answer note before it is
     * named; mErrorColor is the accent color used for the solution message.
     */
    private int                     mTransposingInstrument, mErrorColor;
    private String                  mMaterialName;
    private int                     mRequestedCount;
    /**
     * Mirrors the mute state last sent to the engine; it changes only while mEngine is non-null.
     */
    private boolean                 mIsMuted = false;

    /**
     * Six animation frames for the loading label, cycled by loadingText() with a modulo of 6.
     */
    private static String[]         sLoadingText = new String[] { "Loading", ".Loading.", "..Loading..", "...Loading...", "..Loading..", ".Loading." };
    private int                     mLoadingIncrement = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_actv);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        GameSettings intentSettings = new GameSettings();
        GameSettingsIntent.readSettingsFromIntent(intent, intentSettings);
        // The override returned for this settings id replaces the settings read from the intent;
        // the untouched settings stay reachable through unoverride().
        intentSettings = GameSettingsOverrides.getOverridenSettings(intentSettings, GameConfiguration.getInstance().getActiveOverride(intentSettings.mId));
        intentSettings.loadLite();

        // Invalid settings throw before any engine or UI is built, so the activity fails in
        // onCreate instead of running a broken game.
        if (!intentSettings.isValid()) {
            throw new IllegalArgumentException("GameActv.onCreate: invalid GameSettings");
        }

        mEngine = new GameEngine();
        mEngine.setSettings(intentSettings);
        setupUI();
        // Takes the part after the first colon and turns underscores into spaces, so
        // "x:Major_Scale" gives "Major Scale"; a string without a colon gives an empty name.
        String[] materialSplit = mEngine.getSettings().mMaterialString.split(":");
        mMaterialName = materialSplit.length > 1 ? materialSplit[1].replace("_", " ") : "";

        mEngine.setGameListener(new Runnable() { @Override public void run() { gameEvent(); } });
        mEngine.setEndListener(new Runnable() { @Override public void run() { endOfGame(); } });
        // Detection events are accepted but change nothing on screen.
        mEngine.setDetectionListener(new Runnable() { @Override public void run() {} });
        mEngine.setNewPhraseListener(new Runnable() { @Override public void run() { newPhraseEvent(); } });

        // ValueAnimator exists only from API 11; on older devices the timer bar stays hidden and
        // timer events are ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mEngine.setTimerEvent(new TimerEvent() {
                @Override
                public void run(final int timerLength) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A length of 0 means no timer: any running animation is cancelled and
                            // the bar is hidden below.
                            if (timerLength == 0) {
                                if (mAnimation != null) {
                                    mAnimation.cancel();
                                }
                            } else {
                                // Animates the fraction of time left from 1 to 0 over timerLength
                                // milliseconds; the interpolator returns its input, so the
                                // decrease is linear.
                                mAnimation = ValueAnimator.ofFloat(1f, 0f);
                                mAnimation.setInterpolator(new TimeInterpolator() {
                                    @Override
                                    public float getInterpolation(float progress) {
                                        return progress;
                                    }
                                });
                                // setFrameDelay is static and applies to every ValueAnimator in
                                // the process; 50 ms gives about 20 bar updates per second.
                                ValueAnimator.setFrameDelay(50L);
                                mAnimation.setDuration(timerLength);
                                mAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator animation) {
                                        float value = (float) (animation.getAnimatedValue());
                                        timerEvent(value);
                                    }
                                });
                                mAnimation.start();
                            }
                            mTimerProgress.setVisibility(timerLength != 0 ? View.VISIBLE : View.INVISIBLE);
                        }
                    });
                }
            });
        } else {
            mTimerProgress.setVisibility(View.INVISIBLE);
            mEngine.setTimerEvent(new TimerEvent() {
                @Override
                public void run(int timerLength) {}
            });
        }

        final GameActv actv = this;
        // Shows the game UI tutorial and passes mEngine.start() as its completion callback, so the
        // engine does not start from onCreate itself.
        Runnable startWithTutorial = new Runnable() {
            @Override
            public void run() {
                GameConfiguration.getInstance().showTutorial(GameConfiguration.TUTORIAL_GAME_UI, actv, new Runnable() {
                    @Override
                    public void run() {
                        mEngine.start();
                    }
                });
            }
        };

        // A title containing "Sing" chains the sing tutorial, then the game UI tutorial, then the
        // start; dictation games chain the dictation tutorial the same way; all other games go
        // straight to the game UI tutorial.
        if (intentSettings.mTitle.contains("Sing")) {
            GameConfiguration.getInstance().showTutorial(GameConfiguration.TUTORIAL_SING, this, startWithTutorial);
        } else if (intentSettings.getType() == GameSettings.Type.Dictation) {
            GameConfiguration.getInstance().showTutorial(GameConfiguration.TUTORIAL_DICTATION, this, startWithTutorial);
        } else {
            startWithTutorial.run();
        }
    }

    /**
     * Practice sessions end without a results screen. Results get the base settings and a Lite
     * copy of the scoring. Nulling mEngine makes later posted UI updates and onDestroy skip the
     * engine.
     */
    private void endOfGame() {
        if (!mEngine.getSettings().mIsPracticeMode) {
            Intent intent = new Intent(this, ResultsActv.class);
            GameSettingsIntent.writeSettingsToIntent(mEngine.getBaseSettings(), intent);
            GameScoringIntent.writeScoringToIntent(new GameScoring.Lite(mEngine.getScoring()), intent);
            startActivity(intent);
        }
        mEngine = null;
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseAndFinish();
    }

    /**
     * The null check makes repeated calls safe: the engine is paused once, and every call still
     * finishes the activity.
     */
    private void pauseAndFinish() {
        if (mEngine != null)  {
            mEngine.pause();
            mEngine = null;
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mEngine != null) {
            mEngine.stop();
            mEngine = null;
        }
    }

    private void setupUI() {
        mErrorColor = ContextCompat.getColor(this, R.color.colorAccentDark);
        // Tonality is scaled by 100 cents and 1200 cents are added; a tonality of 2 gives 200 +
        // 1200 = 1400 cents.
        mTransposingInstrument = (GameConfiguration.getInstance().getInstrumentTonality() * 100) + (2 * 600);
        mRequestedCount = MediaFileNotePlayer.getRequestedCount();
        String practiceString = mEngine.getSettings().mIsPracticeMode ? " - Practice" : "";
        // The stage is looked up with the unoverridden settings; the subtitle reads "Stage: Title
        // - Practice", or just "Title" with no stage outside practice mode.
        StageSettings stage = GameConfiguration.getInstance().getStage(mEngine.getSettings().unoverride());

        getSupportActionBar().setSubtitle(
                stage != null ?
                        String.format("%s: %s%s", stage.mTitle, mEngine.getSettings().mTitle, practiceString) :
                        String.format("%s%s", mEngine.getSettings().mTitle, practiceString)
        );

        mPitchText          = (TextView)        findViewById(R.id.pitchText);
        mPitchLabel         = (TextView)        findViewById(R.id.pitchLabel);
        mPhraseText         = (TextView)        findViewById(R.id.phraseText);
        mTotalScoreText     = (TextView)        findViewById(R.id.totalScoreText);
        mTotalScorePercentText = (TextView)     findViewById(R.id.totalScorePercentText);
        mResultView         = (NoteBallsView)   findViewById(R.id.guessResultView);
        mCountDownView      = (CountdownView)   findViewById(R.id.countDownView);
        mTimerProgress      = (ProgressBar)     findViewById(R.id.timerProgress);
        mSkipButton         = (ImageButton)     findViewById(R.id.skipButton);
        mSkipText           = (TextView)        findViewById(R.id.skipText);
        mAnswerButton       = (ImageButton)     findViewById(R.id.answerButton);
        mAnswerText         = (TextView)        findViewById(R.id.answerText);
        mTransformMessageText = (TextView)      findViewById(R.id.transformMessageText);
        mRecordingImage     = (ImageView)       findViewById(R.id.micImage);
        mRecordingImageDisabled = (ImageView)   findViewById(R.id.micImageDisabled);
        mRecordingImageMuted = (ImageView)      findViewById(R.id.micImageMuted);
        mLoadingText        = (TextView)        findViewById(R.id.loadingView);
        mNoteByNoteSwitch   = (SwitchCompat)     findViewById(R.id.noteByNoteSwitch);
        mNoteByNoteLayout   = (LinearLayout)     findViewById(R.id.noteByNoteLayout);
        mTuningText         = (TextView)        findViewById(R.id.tuningText);

        mPhraseText.setText("");
        mTimerProgress.setVisibility(View.INVISIBLE);
        // The note-by-note switch is offered only in practice mode.
        mNoteByNoteLayout.setVisibility(mEngine.getSettings().mIsPracticeMode ? View.VISIBLE : View.INVISIBLE);
        mRecordingImage.setVisibility(View.INVISIBLE);
        mSkipButton.setEnabled(false);
        mRecordingImageMuted.setVisibility(View.INVISIBLE);

        mPitchLabel.setVisibility(View.GONE);
        mPitchText.setVisibility(View.GONE);

        int tuningCents = GameConfiguration.getInstance().getTuning();
        // A tuning of 0 cents hides the label; otherwise it shows A at the frequency of A440
        // shifted by the tuning, rounded to whole hertz.
        if (tuningCents != 0) {
            mTuningText.setText(String.format("%s=%d Hz", MusicEngine.Note.A.toString(), (int) Math.round(PitchConverter.absoluteCentToHertz(MusicEngine.A440_cents + tuningCents))));
        } else {
            mTuningText.setVisibility(View.GONE);
        }

        if (mEngine.getSettings().mIsPracticeMode) {
            mTotalScorePercentText.setVisibility(View.INVISIBLE);
            mTotalScoreText.setVisibility(View.INVISIBLE);
        }
        // The saved preference is applied to the switch and the engine before the listener is
        // attached, so this initial setChecked does not write the preference back.
        mNoteByNoteSwitch.setChecked(GameConfiguration.getInstance().isNoteByNotePractice());
        mEngine.setNoteByNote(mNoteByNoteSwitch.isChecked());
        mNoteByNoteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mEngine.setNoteByNote(isChecked);
                GameConfiguration.getInstance().setNoteByNotePractice(isChecked, buttonView.getContext());
            }
        });

        // Mute flips on press and flips back on release or cancel, so the card mutes only while it
        // is held down. This state is not saved, unlike the icon click below.
        findViewById(R.id.cardViewLayout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_UP
                        || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Toggles relative to the current state, so if the saved setting is muted,
                    // holding the card unmutes and releasing mutes again.
                    setMicrophoneMuted(!mIsMuted);
                    return true;
                }
                return false;
            }
        });

        final GameActv actv = this;
        // Unlike the card hold, a tap on either microphone icon saves the new state to the
        // configuration.
        View.OnClickListener muteOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean newMutedValue = !mIsMuted;
                setMicrophoneMuted(newMutedValue);
                GameConfiguration.getInstance().setMicrophoneMuted(newMutedValue, actv);
            }
        };
        // Restores the saved mute state; mEngine is already set here, so setMicrophoneMuted
        // reaches the engine.
        mIsMuted = GameConfiguration.getInstance().isMicrophoneMuted();
        setMicrophoneMuted(mIsMuted);
        mRecordingImage.setClickable(true);
        mRecordingImageDisabled.setClickable(true);
        mRecordingImage.setOnClickListener(muteOnClickListener);
        mRecordingImageDisabled.setOnClickListener(muteOnClickListener);

        NoteBallsView.setupBackground(this);
    }

    private void detectionEvent() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mEngine != null) {
                    mPitchText.setText(String.format("%d", mEngine.getLastPitch()));
                }
            }
        });
    }

    /**
     * left runs from 1 to 0; with a bar maximum of 100 and left 0.374, the progress becomes
     * round(37.4) = 37.
     */
    private void timerEvent(float left) {
        mTimerProgress.setProgress(Math.round(mTimerProgress.getMax() * left));
    }

    /**
     * Each call returns the next frame and wraps after the sixth, so the label moves one frame per
     * game event while loading.
     */
    private String loadingText() {
        String res;
        res = sLoadingText[mLoadingIncrement];
        mLoadingIncrement = (mLoadingIncrement + 1) % 6;
        return res;
    }

    /**
     * Runs on every engine game event. It picks which views are visible from the engine status,
     * then refreshes the scores, the note balls and the recording indicators.
     */
    private void gameEvent() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mEngine != null) {
                    int secondaryBallIdx = NoteBallsView.NO_CURRENT_BALL;

                    if (mEngine.getStatus() == GameEngine.Status.IsNotStarted) {
                        mLoadingText.setVisibility(View.VISIBLE);
                        mResultView.setVisibility(View.INVISIBLE);
                        mCountDownView.setVisibility(View.INVISIBLE);
                        mLoadingText.setText(loadingText());
                    } else if (mEngine.getStatus() == GameEngine.Status.IsLoaded) {
                        // The index grows as the engine countdown falls: a countdown equal to
                        // COUNT_DOWN_LENGTH selects the first entry of COUNTDOWN_ARRAY.
                        mCountDownView.setGuessResults(COUNTDOWN_ARRAY, -mEngine.getCountdown() + GameEngine.COUNT_DOWN_LENGTH, NoteBallsView.NO_CURRENT_BALL);
                        mLoadingText.setVisibility(View.GONE);
                        mCountDownView.setVisibility(View.VISIBLE);
                    } else {
                        mResultView.setVisibility(View.VISIBLE);
                        mLoadingText.setVisibility(View.GONE);
                        mCountDownView.setVisibility(View.GONE);
                        // Skip becomes enabled once loading and countdown are over; nothing in
                        // this method disables it again.
                        mSkipButton.setEnabled(true);
                    }

                    // Stays -1 unless the engine is playing or recording.
                    int nbOfGuesses = -1;
                    boolean timeoutError = false;
                    boolean phraseFinished = false;

                    if (mEngine.getStatus() == GameEngine.Status.IsPlaying) {
                        nbOfGuesses = mEngine.getNbOfNotePlayed();

                        if (mEngine.getSettings().mShowFirstNote)
                            mResultView.setShowNoteText(1);
                        else
                            mResultView.setShowNoteText(0);
                    } else if (mEngine.getStatus() == GameEngine.Status.IsRecording) {
                        // The phrase counts as finished when its last detection is below
                        // DETECTION_UNDEFINED, and as timed out when it equals DETECTION_TIMEOUT;
                        // indexing the first and last entries requires a non-empty detection
                        // array.
                        nbOfGuesses = mEngine.getPhraseDetection().length;
                        phraseFinished = mEngine.getPhraseDetection()[mEngine.getPhraseDetection().length - 1] < GameEngine.DETECTION_UNDEFINED;
                        timeoutError = mEngine.getPhraseDetection()[mEngine.getPhraseDetection().length - 1] == GameEngine.DETECTION_TIMEOUT;

                        // Once the first note has a detection result, the note text is hidden
                        // again.
                        if (mEngine.getPhraseDetection()[0] < GameEngine.DETECTION_UNDEFINED)
                            mResultView.setShowNoteText(0);
                    }

                    if (phraseFinished && (!mEngine.getSettings().mIsPracticeMode || timeoutError)) { // Phrase finished: show the solution, in practice mode only after a timeout
                        mResultView.setShowNoteText(mEngine.getPhraseDetection().length); // Show the text of all notes
                        String pattern = mEngine.getMaterialPatternDescription();
                        // When the material patterns have a prefix, the root voice's second entry
                        // is used as the first material note.
                        int materialNum = mEngine.getSettings().mMaterialPatterns != null && mEngine.getSettings().mMaterialPatterns.hasPrefix() ? 1 : 0;
                        // baseNote is in cents, so dividing by 100 gives semitones, and adding 120
                        // keeps the value non-negative before the modulo; a root of -3 with base
                        // 200 gives -3 + 120 + 2 = 119, and 119 % 12 = 11.
                        int firstMatNote = mEngine.getRootVoice().get(materialNum) + 120 + mEngine.getSettings().mBaseNote / 100;
                        int firstMatNoteHalfTone = firstMatNote % 12;
                        String note = MusicEngine.Note.values()[firstMatNoteHalfTone].toString();
                        mTransformMessageText.setText(MusicEngine.Pattern.formatDescription(pattern, note, mMaterialName, ""));
                        mTransformMessageText.setTextColor(mErrorColor);
                        // The current note is marked as the secondary ball while the solution is
                        // shown.
                        secondaryBallIdx = mEngine.getCurrentNoteIndex();
                    }

                    mTotalScoreText.setText(String.format("%d/%d", mEngine.getScoring().getCorrectGuesses(), mEngine.getScoring().getTotalGuesses()));
                    // The percentage stays blank until this part has at least one guess, which
                    // also avoids showing a percent of zero guesses.
                    mTotalScorePercentText.setText(mEngine.getScoring().getPartTotalGuesses() != 0 ? String.format("%d %%", mEngine.getScoring().getPartGuessesPercent()) : "");
                    mResultView.setRowBase(mEngine.getNoteIncrement());
                    mResultView.setGuessResults(mEngine.getPhraseDetection(), nbOfGuesses, secondaryBallIdx);
                    boolean isRecording = mEngine.getStatus() == GameEngine.Status.IsRecording;
                    // Hearing the answer and the active microphone icon are available only while
                    // recording; otherwise the disabled icon is shown.
                    mAnswerButton.setEnabled(isRecording);
                    mRecordingImage.setVisibility(isRecording ? View.VISIBLE : View.INVISIBLE);
                    mRecordingImageDisabled.setVisibility(isRecording ? View.INVISIBLE : View.VISIBLE);
                }
            }
        });
    }

    /**
     * Runs when the engine moves to a new phrase: it labels the note balls, resets how many note
     * names are shown, updates the phrase counter and shows the transform description.
     */
    private void newPhraseEvent() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mEngine != null) {
                    String firstNoteName = "";

                    if (mEngine.getLinearAnswerPhrase() != null && mEngine.getLinearAnswerPhrase().length > 0) {
                        int[] answerPhrase = mEngine.getLinearAnswerPhrase();
                        String[] ballsText = new String[answerPhrase.length];
                        for (int i = 0; i < answerPhrase.length; i++) {
                            // Each answer pitch in cents has the instrument offset removed and is
                            // named with flats, so the balls show the note as written for the
                            // instrument.
                            ballsText[i] = MusicEngine.centsNoteName(answerPhrase[i] - mTransposingInstrument, false, MusicEngine.Alteration.flat);
                        }
                        mResultView.setBallsText(ballsText);
                        // Same root-note formula as in gameEvent, but always from the root voice's
                        // first entry, with no prefix check.
                        int firstMatNote = mEngine.getRootVoice().get(0) + mEngine.getSettings().mBaseNote / 100 + 120;
                        int firstMatNoteHalfTone = firstMatNote % 12;
                        firstNoteName = MusicEngine.Note.values()[firstMatNoteHalfTone].toString();
                    }

                    mResultView.setShowNoteText(mEngine.getSettings().mShowFirstNote ? 1 : 0);
                    // Shows the phrase number counted from 1, for example index 1 of 10 gives
                    // "Phrase 2/10"; an mNbOfPhrases of -1 drops the total and gives "Phrase 2".
                    mPhraseText.setText(String.format("Phrase %d%s",
                            mEngine.getCurrentPhraseIndex() + 1,
                            mEngine.getSettings().mNbOfPhrases != -1 ? String.format("/%d", mEngine.getSettings().mNbOfPhrases) : ""
                    ));

                    String transform = mEngine.getTransformerDescription();
                    if (transform.isEmpty()) {
                        mTransformMessageText.setText(" ");
                    } else {
                        // Resets the color, because the previous phrase's solution may have left
                        // the text in the error color.
                        mTransformMessageText.setTextColor(Color.BLACK);
                        mTransformMessageText.setText(MusicEngine.Pattern.formatDescription(transform, firstNoteName, mMaterialName, ""));
                    }
                }
            }
        });
    }

    /**
     * Takes a View so it fits a layout click handler; it does nothing once the engine has been
     * released.
     */
    public void skipPhrase(View view) {
        if (mEngine != null) {
            mEngine.skipPhrase();
        }
    }

    /**
     * Finishes this session and relaunches the same intent, so onCreate reads and overrides the
     * settings again from scratch.
     */
    public void restartGame() {
        pauseAndFinish();
        startActivity(getIntent());
    }

    public void answerPhrase(View view) {
        if (mEngine != null) {
            mEngine.hearAnswer();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean res = super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.game_menu, menu);
        return res;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home and restart are handled here and reported as consumed; every other item goes to the
        // superclass.
        boolean res = true;
        int id = item.getItemId();

        if (id == android.R.id.home) {
            pauseAndFinish();
        } else if (id == R.id.action_restart) {
            restartGame();
        } else {
            res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    private static final int[] COUNTDOWN_ARRAY = { 3, 2, 1, 0 };

    /**
     * Writes the settings into an intent that onCreate later reads back through
     * GameSettingsIntent.
     */
    public static Intent getGameIntent(Context src, GameSettings settings) {
        Intent intent = new Intent(src, GameActv.class);
        GameSettingsIntent.writeSettingsToIntent(settings, intent);
        return intent;
    }

    /**
     * Does nothing once mEngine is null, so mIsMuted and the muted icon stay unchanged after the
     * session ends.
     */
    private void setMicrophoneMuted(boolean microphoneMuted) {
        if (mEngine != null) {
            mIsMuted = microphoneMuted;
            mEngine.setMicrophoneMuted(microphoneMuted);
            mRecordingImageMuted.setVisibility(microphoneMuted ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
