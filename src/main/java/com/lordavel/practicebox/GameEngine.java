/*
 * Runs an ear-training game on its own Android looper thread, driving every step through delayed
 * handler messages. After polling until all media files are loaded, it plays a count-down. For
 * each phrase it then generates a question, transforms it into the expected answer, plays the
 * question figure by figure and records the microphone. Each detected pitch is scored against the
 * answer's cents until the phrase ends, times out or is skipped. Most phrase messages carry the
 * phrase index so that late messages from an earlier phrase are dropped. Settings and all
 * listeners must be set before start(), since the handler reads the settings and runs the game
 * listener after each message. Getters and skip/hear calls from other threads share these fields
 * with the looper thread.
 */
package com.lordavel.practicebox;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Arrays;
import java.util.List;

/**
 * Android thread-based engine to match note played with notes detected.
 * Furthermore, the game engine generates testing phrases, and its settings describes
 * how it should build it with degrees, patterns and transpositions.
 */
public class GameEngine {
    /**
     * Starting count-down value; once loading finishes, the handler posts the values 3, 2, 1 and
     * 0.
     */
    public static final int COUNT_DOWN_LENGTH = 4;
    
    /**
     * Detection code stored in mPhraseDetection for a right note; noteRecognized treats other
     * positive codes as too high and the rest as too low in note-by-note practice.
     */
    public static final int DETECTION_CORRECT      = 0;
    public static final int DETECTION_SPECIAL_VALUES      = 10000;
    /**
     * Marks an answer note as missed. hearAnswerMsg's ">= DETECTION_UNDEFINED" test excludes it
     * because it is one below that value, while UNDEFINED, HIGH and LOW all pass the test.
     */
    public static final int DETECTION_TIMEOUT      = 100001;
    public static final int DETECTION_UNDEFINED    = 100002; // concerning detection at index "i" 
    public static final int DETECTION_UNDEFINED_HIGH    = 100003; // concerning detection at index "i" 
    public static final int DETECTION_UNDEFINED_LOW     = 100004; // concerning detection at index "i" 
  
    /**
     * Goes from IsNotStarted to IsLoaded once media is loaded. It is IsPlaying while the question
     * sounds and IsRecording while the microphone listens. It ends as IsEnded.
     */
    public static enum Status {IsNotStarted, IsLoaded, IsPlaying, IsRecording, IsEnded}

    /**
     * Value for arg2 of MSG_PLAY_NEXT_PHRASE that forbids the practice-mode replay of the phrase.
     */
    private static final int MSG_NO_REPLAY         = -1;
    private static final int MSG_REPLAY            = -2;
    /**
     * Value for arg1 of MSG_PLAY_NOTE meaning arg2 is a pitch in cents (if positive) or a sound id
     * (otherwise), not a question figure index.
     */
    private static final int MSG_PLAY_NOTE_NO_INCREMENT = -1;
    
    /**
     * Message codes handled by LooperThread's handler; all engine work runs inside that handler.
     */
    private static final int MSG_PLAY_NOTE         = 1;
    private static final int MSG_NOTE_RECOGNIZED   = 2;
    private static final int MSG_PHRASE_TIME_OUT   = 3;
    private static final int MSG_PLAY_PHRASE       = 4;
    private static final int MSG_PLAY_NEXT_PHRASE  = 5;
    private static final int MSG_QUIT              = 6;
    private static final int MSG_START_RECORDING   = 7; 
    private static final int MSG_SKIP_PHRASE       = 8; 
    private static final int MSG_HEAR_ANSWER       = 9; 
    private static final int MSG_COUNT_DOWN        = 10; 
    private static final int MSG_STILL_LOADING     = 11; 
    private static final int MSG_ENGINE_IS_READY   = 12;
    private static final int MSG_SET_CURRENT       = 13;


    
    /**
     * Run after every handled message except MSG_QUIT.
     */
    private Runnable mGameEvent;
    private Runnable mEndOfGame;
    /**
     * Run for each pitch reported by the microphone, after the recognizer has seen it.
     */
    private Runnable mDetectionEvent;
    private Runnable mNewPhraseEvent;
    /**
     * Given the answer timeout in milliseconds when recording starts, and 0 when the phrase is
     * over.
     */
    private TimerEvent mTimerEvent;
    /**
     * Settings as given by the caller; mSettings is rebuilt from these plus the current bonus
     * part.
     */
    private GameSettings mBaseSettings = new GameSettings();
    /**
     * Working settings; playPhrase overwrites its mBaseNote when transposing.
     */
    private GameSettings mSettings;

    /**
     * Index into the question phrase while playing and into the linear answer while recording.
     * MSG_SET_CURRENT also moves it while the answer is replayed.
     */
    private int mCurrentNoteIndex = 0;
    /**
     * Running count of answer notes covered by the question figures played so far in this phrase.
     */
    private int mNbOfNotePlayed = 0;
    private int mNoteIncrement = 1;
    /**
     * Index of the current phrase; it is tagged onto delayed messages so stale ones are ignored.
     */
    private int mCurrentPhraseIndex = 0;
    private Figure[] mQuestionPhrase = new Figure[0];
    private Figure[] mAnswerPhrase = new Figure[0];
    /**
     * Expected answer pitches in cents, one per answer note, and the detection code recorded for
     * each of them.
     */
    private int[] mLinearAnswerPhrase;
    private int[] mPhraseDetection = new int[0];
    
    private MusicGenerator mGenerator;
    private MusicTransformer mTransformer;
    /**
     * Number of answer figures per question figure, e.g. a 4-figure question transformed into 8
     * figures gives 2.
     */
    private int mTransformFactor = 1;
    /**
     * Last pitch in cents heard from the microphone, -1 until the first one.
     */
    private int mLastPitch = -1;
    
    private GameScoring mScoring = new GameScoring();
    private Status mStatus = Status.IsNotStarted;
    private int mCountdown = COUNT_DOWN_LENGTH;
    /**
     * Read once at construction, so configuration changes apply only to a new engine.
     */
    private GameConfiguration.PauseFactor mPhrasePauseFactor = GameConfiguration.getInstance().getPhrasePauseFactor();
    private LooperThread mLooperThread = null;

    private NotePlayer mPlayer = new MediaFileNotePlayer();
    private NoteRecorder mRecorder;
    
    private NoteRecognizer mNoteRecognizer;

    /**
     * Both are offsets in cents added to the base note when playing figures and building the
     * expected answer.
     */
    private final int mTuning;
    private final int mInstrumentTonality;
    private boolean mNoteByNote;
    
    /**
     * Receives microphone pitches: the recognizer compares them to the expected notes, and its
     * result reaches the looper as MSG_NOTE_RECOGNIZED.
     */
    private final NoteNotifier mNoteNotifier = new NoteNotifier() {
        public void notePlayed(int cents) {
            mNoteRecognizer.recognize(cents);
            mLastPitch = cents;
            mDetectionEvent.run();
        }
    };
    
    /**
     * Installed while the microphone is muted, so pitches are dropped without reaching the
     * recognizer.
     */
    private final NoteNotifier mDoNothingNoteNotifier = new NoteNotifier() {
        public void notePlayed(int cents) {
        }
    };

    
    /**
     * Owns the Looper and Handler; mHandler is volatile so the busy-wait in start() sees it once
     * run() assigns it.
     */
    private static class LooperThread extends Thread {
        private GameEngine mEngine;
        public volatile Handler mHandler;
        
        public LooperThread(GameEngine engine) {
            super("GameEngineLooperThread");
            mEngine = engine;
        }
        
        public void run() {
            Looper.prepare();
            mHandler = new Handler(){
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                    case MSG_START_RECORDING:
                        mEngine.startRecording();
                        break;
                        
                    // Polls every 500 ms until every media file is loaded, then hands over to the
                    // ready step.
                    case MSG_STILL_LOADING:
                        if (!MediaFileNotePlayer.isAllLoaded())
                            mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_STILL_LOADING), 500);
                        else {
                            mHandler.sendMessage(Message.obtain(mHandler, MSG_ENGINE_IS_READY));
                            mEngine.mStatus = Status.IsLoaded;
                        }
                        break;
                        
                    case MSG_PLAY_NOTE:
                        // Otherwise arg1 is the question figure index and obj the figure to play.
                        if (msg.arg1 == MSG_PLAY_NOTE_NO_INCREMENT) {
                            if (msg.arg2 > 0)
                                mEngine.playNoteCents(msg.arg2);
                            else
                                mEngine.playSound(msg.arg2);
                        } else 
                            mEngine.nextNote(msg.arg1, (Figure)msg.obj);
                        break;
                            
                    case MSG_PLAY_PHRASE:
                        mEngine.playPhrase();
                        break;
                        
                    case MSG_NOTE_RECOGNIZED:
                        // Drops recognitions that arrive after every answer note already has a
                        // result.
                        if (mEngine.mCurrentNoteIndex < mEngine.mLinearAnswerPhrase.length)
                            mEngine.noteRecognized(msg.arg1);
                        break;
                        
                    case MSG_PHRASE_TIME_OUT:
                        // Ignores a timeout posted for an earlier phrase, e.g. one scheduled
                        // before a skip moved the game on.
                        if (msg.arg1 == mEngine.mCurrentPhraseIndex) 
                            mEngine.phraseTimeOut();
                        break;
                        
                    case MSG_PLAY_NEXT_PHRASE:
                        if (msg.arg1 == mEngine.mCurrentPhraseIndex) 
                            mEngine.goOnToNextPhrase(msg.arg2 == MSG_NO_REPLAY);
                        break;
                    
                    case MSG_SKIP_PHRASE:
                        if (msg.arg1 == mEngine.mCurrentPhraseIndex) 
                            mEngine.skipPhraseMsg();
                        break;
                    
                    case MSG_HEAR_ANSWER:
                        if (msg.arg1 == mEngine.mCurrentPhraseIndex) 
                            mEngine.hearAnswerMsg();
                        break;
                    
                    // Plays silence, then ticks 3 to 0 at 500 + k*period ms and starts the phrase
                    // one period after the last tick. With a 600 ms period, ticks come at 500,
                    // 1100, 1700 and 2300 ms and the phrase at 2900 ms.
                    case MSG_ENGINE_IS_READY: {
                        mHandler.sendMessage(Message.obtain(mHandler, MSG_PLAY_NOTE,
                                                            MSG_PLAY_NOTE_NO_INCREMENT, MediaFileNotePlayer.ID_SILENCE));
                        int delay = 0, fact = 3;
                        for (int i = fact; i >= 0; i--) {
                            delay = (fact-i) * mEngine.mSettings.notePeriod() + 500;
                            mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_COUNT_DOWN, i, 0), delay);
                        }
                        mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_PLAY_PHRASE), delay+mEngine.mSettings.notePeriod());
                        break;
                        }
                    
                    case MSG_COUNT_DOWN:
                        mEngine.setCountdown(msg.arg1);
                        break;
                        
                    // Used while the answer is replayed so the current note index follows the
                    // sound.
                    case MSG_SET_CURRENT:
                        if (msg.arg1 == mEngine.mCurrentPhraseIndex) 
                            mEngine.mCurrentNoteIndex = msg.arg2;
                        break;
                        
                    case MSG_QUIT:
                        mEngine.freeAndQuitLooper();
                        break;
                        
                    default:
                        throw new IllegalArgumentException("Unknown message type");
                    }
                    
                    // Skipped for MSG_QUIT because freeAndQuitLooper has just released the engine
                    // state.
                    if (msg.what != MSG_QUIT)
                        mEngine.mGameEvent.run();
                }
            };
            

            // First message; it starts the loading poll before the loop begins.
            mHandler.sendMessage(Message.obtain(mHandler, MSG_STILL_LOADING));
            Looper.loop();
        }
    };
    
   
    /**
     * Wires microphone to recognizer to looper. Recognition results are posted with the detection
     * code in arg1, so the looper thread must exist before pitches are recognized.
     */
    public GameEngine() {
        mRecorder = new NoteMicRecorder();
        mRecorder.setNotifier(mNoteNotifier);
        mNoteRecognizer = new NoteRecognizer(new NoteRecognizer.Listener() { 
            public void recognized(int detectionCode) {
                Message.obtain(mLooperThread.mHandler, MSG_NOTE_RECOGNIZED, detectionCode, 0).sendToTarget();
            }
        });
        
        mTuning = GameConfiguration.getInstance().getTuning();
        // Folds the tonality into -5..6 semitones and converts it to cents. For example, 10 gives
        // (15 % 12) - 5 = -2, i.e. -200 cents, while 2 gives +200.
        mInstrumentTonality = ((5+GameConfiguration.getInstance().getInstrumentTonality()) % 12 - 5)*100;
        mGenerator = new MusicGenerator();
        mTransformer = new MusicTransformer();
    }
    
    public void setGameListener(Runnable l) {
        mGameEvent = l;
    }
    
    
    public void setEndListener(Runnable l) {
        mEndOfGame = l;
    }
    
    public void setDetectionListener(Runnable l) {
        mDetectionEvent = l;
    }
    
    public void setTimerEvent(TimerEvent l) {
        mTimerEvent = l;
    }

    /**
     * Creates the looper thread only once; a second call while it runs does nothing.
     */
    public void start() {
        if (mLooperThread == null) {
            mLooperThread = new LooperThread(this);
            mLooperThread.start();
            // pause, skipPhrase and hearAnswer send to the handler that the thread creates.
            while (mLooperThread.mHandler == null) {
                Thread.yield();
            }
        }
    }
  
    
    /**
     * Posts MSG_QUIT and waits for the thread to end; it does nothing if no thread is running.
     */
    public void pause() {
        if (mLooperThread != null) {
            mLooperThread.mHandler.sendMessage(Message.obtain(mLooperThread.mHandler, MSG_QUIT));
            try {
                mLooperThread.join();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            mLooperThread = null;
        }
    }
    
    
    public void stop() {
        pause();
    }
    
    
	/**
	 * The cast relies on mPlayer being the MediaFileNotePlayer set at construction.
	 */
	protected void playSound(int soundId) {
	    ((MediaFileNotePlayer)mPlayer).playSound(soundId);
	}
	
	
    /**
     * A sound id of 0 means the sound theme has no sound for that event.
     */
    protected void playSoundIfNonZero(int soundId) {
        if (soundId != 0)
            ((MediaFileNotePlayer)mPlayer).playSound(soundId);
    }
    
    
    /**
     * The figure is turned into cents from the base note shifted by instrument tonality and
     * tuning.
     */
    protected void playFigure(Figure f) {
        mPlayer.setNotes(f.cents(mSettings.mBaseNote+mInstrumentTonality+mTuning));
    }
    
    
    protected void playNoteCents(int cents) {
        mPlayer.setNote(cents);
    }
    
    /**
     * Moves scoring to the next bonus part and rebuilds working settings and generator for it.
     */
    private void nextBonusPhase() {
        mScoring.nextBonusPart();
        mSettings = GameSettings.buildSettings(mBaseSettings, mScoring.getBonusPart());
        settingsHaveChanged();
    }
    

    /**
     * Handles one scheduled question figure. After the last one, recording starts one note period
     * later, so the final note is heard before the microphone opens.
     */
    public void nextNote(int noteIndex, Figure figure) {
        playFigure(figure);
        mCurrentNoteIndex = noteIndex;
        // Advances by the answer notes this figure stands for: its value count times the transform
        // factor.
        mNoteIncrement = mQuestionPhrase[mCurrentNoteIndex].values().length * mTransformFactor;  
        mNbOfNotePlayed += mNoteIncrement;
        if (noteIndex == mQuestionPhrase.length-1) {
            Message msg = Message.obtain(mLooperThread.mHandler, MSG_START_RECORDING);
            mLooperThread.mHandler.sendMessageDelayed(msg, mSettings.notePeriod());
        }
    }
    
    public void playPhrase() {
        playPhrase(false);
    }
    
    /**
     * A replay reuses the current phrases and skips both the voice description and the new-phrase
     * listener.
     */
    public void playPhrase(boolean isReplay) {
        mStatus = Status.IsPlaying;
        mCurrentNoteIndex = 0;
        mNbOfNotePlayed = 0;
        boolean firstNoteIsUnknown = false;
        
        if (isReplay == false) {
            // Transposes every mTransposePeriod phrases, never on phrase 0. With period 3 and
            // interval 2, phrase 3 gives 2 semitones and phrase 6 gives 4. Phrase 21 gives 14,
            // which the modulo reduces to 2.
            if (mSettings.mTransposePeriod > 0 && mCurrentPhraseIndex > 0 && (mCurrentPhraseIndex%mSettings.mTransposePeriod) == 0) {
                int st;
                if (mSettings.mTransposeInterval == GameSettings.TRANSPOSE_INTERVAL_ALEATORY) {
                    // Random value in [-12, 12) truncated toward zero, giving -11 to 11 semitones
                    // except when Math.random returns exactly 0.
                    st = (int)((Math.random()*24)-12);
                    firstNoteIsUnknown = true;
                } else {
                    st = mSettings.mTransposeInterval * (mCurrentPhraseIndex/mSettings.mTransposePeriod);
                    if (st > 12 || st < -12) 
                        st = st % 12;
                }
                // The offset is applied to the base settings' note, so transpositions do not
                // accumulate.
                mSettings.mBaseNote = mBaseSettings.mBaseNote + 100 * st;
            }

            mQuestionPhrase = mGenerator.generateAleatoryPhrase(mSettings.mNbOfNotes);
            mQuestionPhrase[0].cents(mSettings.mBaseNote+mTuning);
            
            mTransformer.setupTransformation(getRandomTranspositionPattern(),
                                             getRandomPattern(),
                                             mSettings.mMaterial);
            mAnswerPhrase = mTransformer.transform(mQuestionPhrase);
            mTransformFactor = mAnswerPhrase.length/mQuestionPhrase.length;
            // Uses the same offset as playFigure so expected pitches match what the player hears.
            mLinearAnswerPhrase = Figure.linearizeCents(mAnswerPhrase, mSettings.mBaseNote+mInstrumentTonality+mTuning); 
            
            mPhraseDetection = new int[mLinearAnswerPhrase.length];
            mNewPhraseEvent.run();
        }
        
        // Every answer slot starts undefined, on replays as well, so old results are not shown
        // again.
        Arrays.fill(mPhraseDetection, DETECTION_UNDEFINED);
        mPlayer.start();
        // The description length is in tenths of a second. With 15 and a 500 ms period, the third
        // figure is scheduled at 1500 + 1000 = 2500 ms.
        int voiceTextLength = (isReplay ? 0 : sayTransformerDescription(firstNoteIsUnknown));
        for (int i=0; i < mQuestionPhrase.length; ++i) {
            Message msg = Message.obtain(mLooperThread.mHandler, MSG_PLAY_NOTE, i, 0);
            msg.obj = mQuestionPhrase[i];
            mLooperThread.mHandler.sendMessageDelayed(msg, voiceTextLength*100 + mSettings.notePeriod()*i);
        }
    }

    /**
     * With no transposition patterns configured, null is passed to the transformer.
     */
    private MusicEngine.Pattern getRandomTranspositionPattern() {
        return mSettings.mTranspositionPatterns != null ? mSettings.mTranspositionPatterns.generateRandom() : null;
    }

    private MusicEngine.Pattern getRandomPattern() {
        return mSettings.mPatterns != null ? mSettings.mPatterns.generateRandom() : null;
    }
    
    /**
     * Switches from playing to listening: the player stops, the recognizer gets the expected
     * cents, and scoring starts a guess.
     */
    private void startRecording() {
        mPlayer.stop();
        mStatus = Status.IsRecording;
        mNoteRecognizer.setExpectedNotes(mLinearAnswerPhrase);
        mRecorder.start();    
        mCurrentNoteIndex = 0;
        mScoring.startWaitingGuess();
        // Practice mode has no time limit (0). Otherwise the limit is period times (figures + 1)
        // times the answer factor; for example, 500 ms, 4 figures and factor 1.5 give 3750 ms.
        int timeout = mSettings.mIsPracticeMode ?  0 : (int)(mSettings.notePeriod()*(1+mQuestionPhrase.length)*mSettings.mAnswerTimeFactor); 
        mTimerEvent.run(timeout);
        if (timeout > 0) {
            mLooperThread.mHandler.sendMessageDelayed(Message.obtain(mLooperThread.mHandler, MSG_PHRASE_TIME_OUT, mCurrentPhraseIndex, 0), timeout);
        }
    }

    
    public Status getStatus() {
        return mStatus;
    }
    
    
    /**
     * Scores each remaining answer note as a timeout. The last of these calls runs the
     * end-of-phrase logic; e.g. with 6 notes and index 4, two timeouts are recorded.
     */
    private void phraseTimeOut() {
        int missingNotes = mLinearAnswerPhrase.length - mCurrentNoteIndex;
        for (int i=0; i < missingNotes; ++i) {
            noteRecognized(DETECTION_TIMEOUT);
        }
    }

    /**
     * In practice mode a phrase that was not fully right is replayed unless noReplay is set. The
     * increment is undone in that case, so the phrase count only advances on success or skip.
     */
    private void goOnToNextPhrase(boolean noReplay) {
        ++mCurrentPhraseIndex;
        mScoring.endOfPhrase();
        boolean doReplay = (noReplay == false && mSettings.mIsPracticeMode && mScoring.getGuessesPercent(mScoring.lastPhrase()) != 100);
        // cancel last increment if replay
        if (doReplay) 
            --mCurrentPhraseIndex;
        // go on
        if (mCurrentPhraseIndex == mSettings.mNbOfPhrases) {
            endOfGame();
        } else {
            playPhrase(doReplay);
        }
    }

    /**
     * In note-by-note practice, a wrong note does not advance: the recognizer rewinds and the slot
     * shows high or low by the sign of the code. Otherwise the guess is scored and the index
     * advances.
     */
    private void noteRecognized(int detectionCode) {
        if (mSettings.mIsPracticeMode && mNoteByNote && detectionCode != DETECTION_CORRECT && detectionCode != DETECTION_TIMEOUT) {
            mNoteRecognizer.rewind();
            mPhraseDetection[mCurrentNoteIndex] = detectionCode > 0 ? DETECTION_UNDEFINED_HIGH : DETECTION_UNDEFINED_LOW; 
        } else {
            mScoring.guessMade(detectionCode == DETECTION_CORRECT);
            mPhraseDetection[mCurrentNoteIndex] = detectionCode;
            ++mCurrentNoteIndex;
            if (mCurrentNoteIndex == mLinearAnswerPhrase.length) {
                mRecorder.stop();
                mTimerEvent.run(0);
                // Gives one period before the next phrase, plus mFactor seconds when the phrase
                // was not perfect; e.g. a 500 ms period with factor 2 gives 2500 ms.
                int delta = mSettings.notePeriod();
                int pause = delta;
                int guessPercent = mScoring.getGuessesPercent(mScoring.currentPhrase());
                if (guessPercent == 100) {
                    playSoundIfNonZero(SoundTheme.getSoundId(SoundTheme.GOOD_PHRASE));
                } else {
                    pause += mPhrasePauseFactor.mFactor*1000;
                    if (guessPercent == 0) 
                        playSoundIfNonZero(SoundTheme.getSoundId(SoundTheme.BAD_PHRASE));
                    
                    // Replays the answer only outside practice mode and when the phrase did not
                    // end by timeout. The pause then covers the whole answer, e.g. 8 notes at 500
                    // ms give at least 4500 ms.
                    if (detectionCode != DETECTION_TIMEOUT && !mSettings.mIsPracticeMode && hearAnswerWhenMissing()) {
                        // wait at least until the answer has been heard
                        pause = Math.max(pause, delta+getAnswerLengthMS());
                        hearAnswer();
                    }
                }
                
                // With an infinite pause and a flawed phrase no next-phrase message is posted;
                // only skipPhraseMsg then posts one.
                if (mPhrasePauseFactor != GameConfiguration.PauseFactor.InfinitePause || guessPercent == 100)
                    mLooperThread.mHandler.sendMessageDelayed(Message.obtain(mLooperThread.mHandler, MSG_PLAY_NEXT_PHRASE, mCurrentPhraseIndex, 0), pause); 
            }
        }
    }

    /**
     * Decides from the configured mode whether the answer is played after a flawed phrase.
     */
    private boolean hearAnswerWhenMissing() {
        boolean hear;
        GameConfiguration.HearAnswerMode m = GameConfiguration.getInstance().getHearAnswerMode();
        switch (m) {
        case Never:
            hear = false;
            break;
        case Always:
            hear = true;
            break;
        case IfDifferent:
            // question == answer -> no extra hearing
            hear = !(Arrays.equals(mAnswerPhrase, mQuestionPhrase) && Figure.isLinear(mQuestionPhrase));
            break;
        default:
            throw new IllegalArgumentException("Unkown enum value");
        }
        return hear;
    }

    /**
     * Outside practice mode, reaching the bonus percentage starts the next bonus part with another
     * phrase instead of ending. Otherwise final scoring runs, the result sound plays, listeners
     * hear of the end and the looper stops.
     */
    private void endOfGame() {
        if (mScoring.getPartGuessesPercent() >= mSettings.mBonusWinningPercent && !mSettings.mIsPracticeMode) {
            playSoundIfNonZero(SoundTheme.getSoundId(SoundTheme.NEXT_BONUS));
            nextBonusPhase();
            playPhrase();
        } else {
            mScoring.endOfGame();
            if (!mSettings.mIsPracticeMode) {
                playSoundIfNonZero(mScoring.isSuccess() ? SoundTheme.getSoundId(SoundTheme.LEVEL_WON) : SoundTheme.getSoundId(SoundTheme.LEVEL_LOOSE));
            }
            mStatus = Status.IsEnded;
            mEndOfGame.run();
            freeAndQuitLooper();
        }
    }
    
    public int getCurrentNoteIndex() {
        return mCurrentNoteIndex;
    }

    public int getNbOfNotePlayed() {
        return mNbOfNotePlayed;
    }
    
    public int getCurrentPhraseIndex() {
        return mCurrentPhraseIndex;
    }
    
    public Figure[] getQuestionPhrase() {
        return mQuestionPhrase;
    }
    
    public Figure[] getAnswerPhrase() {
        return mAnswerPhrase;
    }
    
    public int[] getLinearAnswerPhrase() {
        return mLinearAnswerPhrase;
    }
    
    public int[] getPhraseDetection() {
        return mPhraseDetection;
    }

    public GameSettings getSettings() {
        return mSettings;
    }
    
    public GameSettings getBaseSettings() {
        return mBaseSettings;
    }
    
    /**
     * A base note of 0 picks a random one from 5500 to 6600 cents in 100-cent steps, written into
     * the passed object itself.
     */
    public void setSettings(GameSettings s) {
        mBaseSettings = s;
        if (s.mBaseNote == 0) 
            mBaseSettings.mBaseNote = 5500+100 * ((int)(Math.random()*12));     
        mSettings = GameSettings.buildSettings(mBaseSettings, mScoring.getBonusPart());
        settingsHaveChanged();
    }
    
    /**
     * Loads the working settings, then hands material, degrees and weights to the generator. The
     * linear flag changes only when material patterns exist.
     */
    private void settingsHaveChanged() {
        mSettings.load();
        if (mSettings.mMaterialPatterns != null) 
            mGenerator.setLinear(mSettings.mMaterialPatterns.isLinear());
        mGenerator.setMaterial(mSettings.mMaterial, mSettings.mDegrees, mSettings.mDegreesWeights,
                               mSettings.mDegreesMoveWeights, mSettings.mMaterialPatterns);
    }

    
    public GameScoring getScoring() {
        return mScoring;
    }
    
    public int getLastPitch() {
        return mLastPitch;
    }

    
    /**
     * Must run on the looper thread, since it quits the looper of the calling thread. Afterward
     * scoring and settings getters return null.
     */
    private void freeAndQuitLooper() {
        mRecorder.stop();
        mNoteRecognizer = null;
        mRecorder = null;
        mPlayer = null;
        mScoring = null;
        mBaseSettings = null;
        mSettings = null;
        Looper.myLooper().quit();
    }
    
    /**
     * Cancels the phrase's pending notes, recordings, advances and index moves. If the question is
     * still playing, recording starts first, then the timeout fills the remaining notes and the
     * game moves on without replay, in that queue order.
     */
    private void skipPhraseMsg() {
        mLooperThread.mHandler.removeMessages(MSG_NOTE_RECOGNIZED);
        mLooperThread.mHandler.removeMessages(MSG_PLAY_NOTE);
        mLooperThread.mHandler.removeMessages(MSG_START_RECORDING);
        mLooperThread.mHandler.removeMessages(MSG_PLAY_NEXT_PHRASE);
        mLooperThread.mHandler.removeMessages(MSG_SET_CURRENT);
        if (mStatus == Status.IsPlaying)
            mLooperThread.mHandler.sendMessage(Message.obtain(mLooperThread.mHandler, MSG_START_RECORDING));
        mLooperThread.mHandler.sendMessage(Message.obtain(mLooperThread.mHandler, MSG_PHRASE_TIME_OUT, mCurrentPhraseIndex, 0));
        mLooperThread.mHandler.sendMessage(Message.obtain(mLooperThread.mHandler, MSG_PLAY_NEXT_PHRASE, mCurrentPhraseIndex, MSG_NO_REPLAY));
    }
    
    /**
     * Can be called from any thread; the phrase index at call time is carried so a skip arriving
     * after the phrase changed is ignored.
     */
    public void skipPhrase() {
        mLooperThread.mHandler.sendMessage(Message.obtain(mLooperThread.mHandler, MSG_SKIP_PHRASE, mCurrentPhraseIndex, 0));
    }
    
    public MusicTransformer getTransformer() {
        return mTransformer;
    }
    
    public String getTransformerDescription() {
        return mTransformer.getDescription(mSettings.mShowFirstNote);
    }

    public String getMaterialPatternDescription() {
        return mGenerator.getPatternDescription();
    }
    
    /**
     * Returns the spoken description length in tenths of a second, used to delay the question
     * notes.
     */
    private int sayTransformerDescription(boolean firstNoteIsUnknown) {
        if (!GameConfiguration.getInstance().isVoiceDescriptionActive()) return 0;
        int delta = 0;

        // Start with first note
        boolean firstNotePlayed = false;
        boolean noPattern = mSettings.mMaterialPatterns == null || !mSettings.mMaterialPatterns.hasPrefix();
        if (mSettings.mShowFirstNote) {
            // Announces the first note when the transposition was random, or when the generator
            // has several notes and no prefix pattern.
            firstNotePlayed = firstNoteIsUnknown || (mGenerator.hasJustOneNote() == false && noPattern);
            if (firstNotePlayed) {
                // Adding 120 keeps the sum positive before the modulo. A base note of 6000 with
                // root 2 gives (120 + 60 + 2) % 12 = 2; steps 1, 3, 6, 8 and 10 get 200 ms more.
                int step = 120 + mSettings.mBaseNote/100 + mGenerator.getRootVoice().get(0);
                step %= 12;
                playSound(MusicEngine.Pattern.soundNoteId()+step);
                delta += 5;
                if (step == 1 || step == 3 || step == 6 || step == 8 || step == 10) 
                    delta += 2;
            }
        }

        // Pattern and transposition description
        int tcounter = mSettings.mTranspositionPatterns != null ? mSettings.mTranspositionPatterns.getRandomPossibilitiesNb() : 0; 
        int pcounter = mSettings.mPatterns != null ? mSettings.mPatterns.getRandomPossibilitiesNb() : 0; 
        // A count above 1 means the pattern was drawn from several, which selects a different
        // description sound.
        int soundId = mTransformer.getDescriptionSoundId(pcounter > 1, tcounter > 1);
        if (soundId != MusicEngine.Pattern.NO_ID) {
            mLooperThread.mHandler.sendMessageDelayed(Message.obtain(mLooperThread.mHandler, MSG_PLAY_NOTE, MSG_PLAY_NOTE_NO_INCREMENT, soundId), delta*100);
            delta += 10;
        }
        return delta;
    }

    
    public void setNewPhraseListener(Runnable newPhraseListener) {
        mNewPhraseEvent = newPhraseListener;
    }

    
    /**
     * Stops listening, marks slots from the first unanswered one onward as timeouts and plays each
     * answer pitch one period apart. It then restores the note index and posts a timeout to finish
     * the phrase; 5 notes at 400 ms end at 2000 ms.
     */
    public void hearAnswerMsg() {
        mLooperThread.mHandler.removeMessages(MSG_PHRASE_TIME_OUT);
        mRecorder.stop();
        int time = 0;
        for (int i=0; i < mPhraseDetection.length; ++i) {
            // Matches undefined, high and low slots, but not those already timed out.
            if (mPhraseDetection[i] >= DETECTION_UNDEFINED) {
                Arrays.fill(mPhraseDetection, i, mPhraseDetection.length, DETECTION_TIMEOUT);
                break;
            }
        }
        int currentIndex = mCurrentNoteIndex;
        int period = mSettings.notePeriod();
        for (time = 0; time < mLinearAnswerPhrase.length; ++time) {
            mLooperThread.mHandler.sendMessageDelayed(Message.obtain(mLooperThread.mHandler, MSG_SET_CURRENT, mCurrentPhraseIndex, time), time * period);
            mLooperThread.mHandler.sendMessageDelayed(Message.obtain(mLooperThread.mHandler, MSG_PLAY_NOTE, MSG_PLAY_NOTE_NO_INCREMENT, mLinearAnswerPhrase[time]), time * period);
        }
        mLooperThread.mHandler.sendMessageDelayed(Message.obtain(mLooperThread.mHandler, MSG_SET_CURRENT, mCurrentPhraseIndex, currentIndex), time * period);
        mLooperThread.mHandler.sendMessageDelayed(Message.obtain(mLooperThread.mHandler, MSG_PHRASE_TIME_OUT, mCurrentPhraseIndex, 0), time * period);
    }
    
    /**
     * Duration in milliseconds of playing every answer note one period apart.
     */
    private int getAnswerLengthMS() {
        return (mLinearAnswerPhrase.length)*mSettings.notePeriod();
    }

    public void hearAnswer() {
        mLooperThread.mHandler.sendMessage(Message.obtain(mLooperThread.mHandler, MSG_HEAR_ANSWER,  mCurrentPhraseIndex, 0));
    }
    
    /**
     * Called from the handler with each count-down value, ticking once per value.
     */
    public void setCountdown(int countdown) {
        mCountdown = countdown;
        playSoundIfNonZero(SoundTheme.getSoundId(SoundTheme.TICK));
    }
    
    
    public int getCountdown() {
        return mCountdown;
    }
    
    
    /**
     * Answer notes covered by the most recently played question figure.
     */
    public int getNoteIncrement() {
        return mNoteIncrement;
    }

    
    /**
     * Only has an effect in practice mode, where wrong notes then do not advance.
     */
    public void setNoteByNote(boolean isNoteByNote) {
        mNoteByNote = isNoteByNote;
    }
    
    
    /**
     * Swaps the notifier; the recorder keeps running, but pitches are ignored while muted.
     */
    public void setMicrophoneMuted(boolean isMuted) {
        mRecorder.setNotifier(isMuted ? mDoNothingNoteNotifier : mNoteNotifier);         
    }
    
    public List<Integer> getRootVoice() {
        return mGenerator.getRootVoice();
    }
}
