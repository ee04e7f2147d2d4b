/*
 * Lets the user adjust one level's game settings and keep the result as a set of overrides.
 * onCreate reads the base settings and an override id from the launching Intent, applies the
 * matching overrides to get a working copy, mLocalChanges, and then calls setupUI and updateUI.
 * setupUI hides the rows that do not fit the level's type and wires the material row, and updateUI
 * writes each row's text through GameSettingsOverrides.describe. Each row opens a dialog (number
 * pickers, single-choice lists or multi-choice lists) whose callback writes into mLocalChanges and
 * refreshes the rows. The options menu saves, saves as a new copy, or discards; those paths
 * persist the overrides and set the level's active override in GameConfiguration.
 */
package com.lordavel.practicebox;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AdjustActv extends AppCompatActivity {

    /**
     * Shown as the first entry of the tonality list; choosing it stores a base note of 0.
     */
    private static final String RANDOM_STRING_DESCRIPTION = "Random (changes on each new game)";

    /**
     * Base settings as read from the Intent; kept unedited as the reference handed to every
     * overrides save, and used for the "Default" weights and the tonality octave.
     */
    private GameSettings mOriginalSettings;
    /**
     * Overrides being edited. Its registration state decides the menu labels and whether saving or
     * discarding asks for confirmation, and "save as new" replaces it with a copy.
     */
    private GameSettingsOverrides mOverrides;

    /**
     * Copy of mOverrides handed to every describe call together with mLocalChanges; setTonality
     * and setWeights save the current changes into it, while persistence goes through mOverrides
     * only.
     */
    private GameSettingsOverrides mTmpOverridesCopy;
    /**
     * Working settings: the original with the overrides applied. Every dialog writes here, and
     * playGame launches exactly this object, unsaved edits included.
     */
    private GameSettings mLocalChanges;
    private MenuItem mSaveMenuItem;
    /**
     * Answer time labels. setAnswerTime maps index i to factor i+1, except the last entry,
     * "Infinite", which maps to factor 0.
     */
    private static String[] mAnswerTimes = { "Quick", "Medium", "Medium-Slow", "Slow", "Infinite"};
    /**
     * Passed to joinSettings to choose whether a contiguous run of checked items may be written in
     * range form "{a>b}".
     */
    private static final boolean DO_CONTINUOUS = true;
    private static final boolean DO_NOT_CONTINUOUS = false;

    private TextView mNotesText;
    private TextView mPhrasesText;
    private TextView mTonalityText;
    private TextView mTonalityChangeText;
    private TextView mMoveWeightsText;
    private TextView mTempoText;
    private TextView mVoicesText;
    private TextView mAnswerText;
    private TextView mWeightsText;
    private TextView mPatternMaterialText;
    private TextView mPrefixText;
    private TextView mShowFirstNoteText;
    private TextView mBoundsText;
    private TextView mStartNoteText;
    private TextView mTranspositionsText;

    /**
     * Row titles whose text setupUI rewrites according to the material type.
     */
    private TextView mPatternMaterialTitle;
    private TextView mPrefixTitle;
    private TextView mStartNotesTitle;
    /**
     * Accessor for the level's material pattern; created only for non-Dictation levels, so it
     * stays null for Dictation.
     */
    private PatternAccessor mDefaultAccessor;
    /**
     * Accessor for the transposition patterns; setupUI builds it for every level type.
     */
    private TranspositionPatternAccessor mTranspositionAccessor;

    /**
     * Order matters: the original settings are read and loaded before the overrides are applied to
     * them, and setupUI must run before updateUI because updateUI writes into the views that
     * setupUI looks up.
     */
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adjust_actv);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(android.R.drawable.ic_menu_close_clear_cancel);

        Intent intent = getIntent();

        mOriginalSettings = new GameSettings();
        GameSettingsIntent.readSettingsFromIntent(intent, mOriginalSettings);
        String overridesId = intent.getStringExtra(GameSettingsOverrides.EXTRA_ID);

        // Loading happens before the override lookup and before apply reads these settings.
        mOriginalSettings.load();

        mOverrides = GameSettingsOverrides.getOverride(mOriginalSettings.mId, overridesId);

        // When no override with the given id exists for this level, a fresh unregistered override
        // with a new id is created. It stays unregistered until save registers it, so the menu
        // shows "Create".
        if (mOverrides == null) {
            mOverrides = new GameSettingsOverrides(mOriginalSettings.mId, GameSettingsOverrides.getNewOverrideId(mOriginalSettings.mId));
        }

        // apply returns the settings object that is edited; mOriginalSettings itself is not edited
        // here.
        mLocalChanges = mOverrides.apply(mOriginalSettings);
        mLocalChanges.load();
        // Working copy of the overrides used only for display and for the immediate saves in
        // setTonality and setWeights.
        mTmpOverridesCopy = GameSettingsOverrides.newCopy(mOverrides);

        StageSettings stage = GameConfiguration.getInstance().getStage(mOriginalSettings);
        getSupportActionBar().setTitle("Adjust Level");
        // Subtitle reads "stage: level" when the level belongs to a known stage, and just the
        // level title otherwise.
        getSupportActionBar().setSubtitle(stage != null ?
                String.format("%s: %s", stage.mTitle, mOriginalSettings.mTitle) : String.format("%s", mOriginalSettings.mTitle));
        setupUI();
        updateUI();

        // The tutorial is given an empty callback, so nothing runs after it closes.
        GameConfiguration.getInstance().showTutorial(GameConfiguration.TUTORIAL_ADJUST, this, new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Refreshes every row from mLocalChanges; each accepted dialog calls it. The rows filled
     * depend on the level type, matching the rows setupUI left visible, and hidden rows are never
     * written.
     */
    private void updateUI() {
        mNotesText.setText(GameSettingsOverrides.describe("Notes", String.valueOf(mLocalChanges.mNbOfNotes), mLocalChanges, mTmpOverridesCopy));
        mPhrasesText.setText(GameSettingsOverrides.describe("Phrases", String.valueOf(mLocalChanges.mNbOfPhrases), mLocalChanges, mTmpOverridesCopy));
        mTempoText.setText(GameSettingsOverrides.describe("Tempo", String.valueOf(mLocalChanges.mBPM), mLocalChanges, mTmpOverridesCopy));
        // The factor is cast to int, so any fractional part is dropped before it is described.
        mAnswerText.setText(GameSettingsOverrides.describe("AnswerTime", String.valueOf((int)mLocalChanges.mAnswerTimeFactor), mLocalChanges, mTmpOverridesCopy));

        mTonalityText.setText(GameSettingsOverrides.describe("Tonality", String.valueOf(mLocalChanges.mBaseNote), mLocalChanges, mTmpOverridesCopy));
        // Interval and period are described separately and shown on one row, joined by a space.
        mTonalityChangeText.setText(String.format("%s %s",
                GameSettingsOverrides.describe("TonalityTransposeInterval", String.valueOf(mLocalChanges.mTransposeInterval), mLocalChanges, mTmpOverridesCopy),
                GameSettingsOverrides.describe("TonalityTransposePeriod", String.valueOf(mLocalChanges.mTransposePeriod), mLocalChanges, mTmpOverridesCopy)));

        mPrefixText.setText(GameSettingsOverrides.describe("Prefix", mLocalChanges.getPrefix().name(), mLocalChanges, mTmpOverridesCopy));
        mShowFirstNoteText.setText(GameSettingsOverrides.describe("ShowFirstNote", String.valueOf(mLocalChanges.mShowFirstNote), mLocalChanges, mTmpOverridesCopy));

        // Dictation levels show bounds, transposition, move weights, weights and voices; the other
        // types show start degrees and pattern material in their place.
        if (mLocalChanges.getType() == GameSettings.Type.Dictation) {
            mBoundsText.setText(GameSettingsOverrides.describe("Bounds", mLocalChanges.getDegreesString(), mLocalChanges, mTmpOverridesCopy));
            mTranspositionsText.setText(GameSettingsOverrides.describe("Transposition", mLocalChanges.getTranspositionIntervalsString(), mLocalChanges, mTmpOverridesCopy));
            mMoveWeightsText.setText(GameSettingsOverrides.describe("MoveWeights", mLocalChanges.getMoveWeightsString(), mLocalChanges, mTmpOverridesCopy));
            mWeightsText.setText(GameSettingsOverrides.describe("Weights", mLocalChanges.getWeightsString(), mLocalChanges, mTmpOverridesCopy));
            mVoicesText.setText(GameSettingsOverrides.describe("Voices", String.valueOf(mLocalChanges.getVoices()), mLocalChanges, mTmpOverridesCopy));
        } else {
            mStartNoteText.setText(GameSettingsOverrides.describe("StartDegrees", mLocalChanges.getDegreesString(), mLocalChanges, mTmpOverridesCopy));
            mPatternMaterialText.setText(GameSettingsOverrides.describe("Pattern", mLocalChanges.getMaterialString(), mLocalChanges, mTmpOverridesCopy));
        }
    }

    /**
     * Looks up every row view, hides the rows that do not apply to the level type, sets the titles
     * and click handling that depend on the material type, and builds the pattern accessors. Each
     * value TextView is assumed to sit directly inside a RelativeLayout row, since its parent is
     * cast to hide the whole row.
     */
    private void setupUI() {
        mNotesText = (TextView)findViewById(R.id.notesText);
        mPhrasesText = (TextView)findViewById(R.id.phrasesText);
        mTempoText = (TextView)findViewById(R.id.tempoText);
        mAnswerText = (TextView)findViewById(R.id.answerText);
        mTonalityText = (TextView)findViewById(R.id.tonalityText);
        mTonalityChangeText = (TextView)findViewById(R.id.tonalityChangeText);
        mBoundsText = (TextView)findViewById(R.id.boundsText);
        mStartNoteText = (TextView)findViewById(R.id.degreesText);
        mTranspositionsText = (TextView)findViewById(R.id.transpositionText);
        mMoveWeightsText = (TextView)findViewById(R.id.moveWeightsText);
        mWeightsText = (TextView)findViewById(R.id.weightsText);
        mVoicesText = (TextView)findViewById(R.id.voicesText);
        mPrefixText = (TextView)findViewById(R.id.prefixText);
        mPatternMaterialText = (TextView)findViewById(R.id.patternMaterialText);
        mShowFirstNoteText = (TextView) findViewById(R.id.showFirstNoteText);

        mPatternMaterialTitle = (TextView)findViewById(R.id.patternMaterialTitle);
        mPrefixTitle = (TextView)findViewById(R.id.prefixTitle);
        mStartNotesTitle = (TextView)findViewById(R.id.degreesTitle);

        // Built for every type, although only Dictation levels show the transposition row.
        mTranspositionAccessor = new TranspositionPatternAccessor(mLocalChanges);

        if (mLocalChanges.getType() == GameSettings.Type.Dictation) {
            ((RelativeLayout)mPatternMaterialText.getParent()).setVisibility(View.GONE);
            ((RelativeLayout)mStartNoteText.getParent()).setVisibility(View.GONE);
        } else {
            ((RelativeLayout)mVoicesText.getParent()).setVisibility(View.GONE);
            ((RelativeLayout)mMoveWeightsText.getParent()).setVisibility(View.GONE);
            ((RelativeLayout)mWeightsText.getParent()).setVisibility(View.GONE);
            ((RelativeLayout)mTranspositionsText.getParent()).setVisibility(View.GONE);
            ((RelativeLayout)mBoundsText.getParent()).setVisibility(View.GONE);

            // Interval material has no reminder row, and its degree row is titled "Start notes".
            if (mLocalChanges.getMaterialType() == GameSettings.MaterialType.Interval) {
                ((RelativeLayout)mPrefixText.getParent()).setVisibility(View.GONE);
                mStartNotesTitle.setText("Start notes");
            } else {
                // Title is built from the material type's text and note C's text.
                mPrefixTitle.setText(String.format("Remind the %s in %s", mLocalChanges.getMaterialType().toString(), MusicEngine.Note.C.toString()));
            }

            // Sing levels edit mPatterns and the other non-Dictation types edit mMaterialPatterns.
            // The accessor rewrites that object in place through its string representation.
            PatternGenerator patternObject;
            if (mLocalChanges.getType() == GameSettings.Type.Sing) {
                patternObject = mLocalChanges.mPatterns;
            } else {
                patternObject = mLocalChanges.mMaterialPatterns;
            }
            mDefaultAccessor = new PatternAccessor(patternObject);
            RelativeLayout patternLayout = (RelativeLayout)mPatternMaterialText.getParent();
            // Only these four material types get a click handler on the pattern row; for any other
            // type, tapping the row does nothing.
            switch (mLocalChanges.getMaterialType()) {
                case Chord: {
                    patternLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setChords(v);
                        }
                    });
                    break;
                }
                case Scale: {
                    patternLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setScales(v);
                        }
                    });
                    break;
                }
                case Interval: {
                    patternLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setInterval(v);
                        }
                    });
                    break;
                }
                case Chord_Progression: {
                    patternLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setCadence(v);
                        }
                    });
                    break;
                }
            }
            // Plural title made by appending "s" to the material type's text.
            mPatternMaterialTitle.setText(mLocalChanges.getMaterialType().toString() + "s");
        }

    }

    /**
     * Callback that receives the chosen int: a picker value or a list index, depending on the
     * caller.
     */
    public interface IntListener {
        public void run(int choice);
    }

    /**
     * Overload for callers with their own formatter; prefix and suffix are empty.
     */
    public void openNumberDialog(int currentValue, int min, int max, String title, NumberPicker.Formatter formatter, IntListener listener) {
        openNumberDialog(currentValue, min, max, title, listener, "", "", formatter);
    }

    public void openNumberDialog(int currentValue, int min, int max, String title, String valueSuffix, String valuePrefix, IntListener listener) {
        openNumberDialog(currentValue, min, max, title, listener, valueSuffix, valuePrefix, null);
    }

    /**
     * Core number dialog. Without a formatter, each value is shown as prefix + number + suffix;
     * for example, suffix " phrases" and value 20 give "20 phrases". The listener runs only on Ok,
     * and Cancel leaves the settings untouched.
     */
    public void openNumberDialog(int currentValue, int min, int max, String title, IntListener listener,
                                 final String valueSuffix, final String valuePrefix, NumberPicker.Formatter formatter) {
        final NumberPicker picker = createPicker(currentValue, min, max, formatter != null ? formatter : new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                return String.format("%s%d%s", valuePrefix, i, valueSuffix);
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setNegativeButton("Cancel", null).
                setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            listener.run(picker.getValue());
                        }
                    }
                }).setView(picker).setCancelable(true).setTitle(title);
        AlertDialog d = builder.create();
        d.show();
    }

    /**
     * Builds a picker that fills the width with weight 1 over [min, max]. The formatter is set
     * before the value so the first value shown is already formatted. Blocking descendant focus
     * keeps the inner text field from taking focus, so values are chosen by scrolling rather than
     * typing.
     */
    private NumberPicker createPicker(int currentValue, int min, int max, NumberPicker.Formatter formatter) {
        final NumberPicker picker = new NumberPicker(AdjustActv.this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                0, 1.0f);

        picker.setLayoutParams(lp);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setFormatter(formatter);
        picker.setValue(currentValue);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Reads the picker's private mInputText field by reflection and clears its input filters.
        // Any exception, such as the field being absent, is swallowed and the picker is used
        // unchanged.
        try
        {
            Field f = NumberPicker.class.getDeclaredField("mInputText");
            f.setAccessible(true);
            EditText inputText = (EditText)f.get(picker);
            inputText.setFilters(new InputFilter[0]);
        }
        catch(Exception nfe)
        {  }

        return picker;
    }

    public void setNotes(View v) {
        // Range 1 to 20. The title is "<type>s in phrase", and each value reads "n <type>s" in
        // lower case.
        openNumberDialog(mLocalChanges.mNbOfNotes, 1, 20, String.format("%ss in phrase", mLocalChanges.getMaterialType().toString())
                , String.format(" %ss", mLocalChanges.getMaterialType().toString().toLowerCase()), "", new IntListener() {
                    @Override
                    public void run(int choice) {
                        mLocalChanges.mNbOfNotes = choice;
                        updateUI();
                    }
                });
    }

    public void setPhrases(View v) {
        // Range 10 to 100, each value shown as "n phrases".
        openNumberDialog(mLocalChanges.mNbOfPhrases, 10, 100, "Phrases in game"
                , " phrases", "", new IntListener() {
                    @Override
                    public void run(int choice) {
                        mLocalChanges.mNbOfPhrases = choice;
                        updateUI();
                    }
                });
    }

    public void setTempo(View v) {
        // The picker counts in steps of 5 bpm: picker value = BPM / 5, range 2 to 60, so 10 to 300
        // bpm. For example, 120 bpm shows as picker 24, and choosing 25 stores 125. A BPM that is
        // not a multiple of 5 rounds down, so 72 opens at 70.
        openNumberDialog(mLocalChanges.mBPM / 5, 2, 60, "Tempo", new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                return String.format("%d bpm", i * 5);
            }
        }, new IntListener() {
            @Override
            public void run(int choice) {
                mLocalChanges.mBPM = choice * 5;
                updateUI();
            }
        });
    }

    /**
     * Picking an item applies it at once: the listener runs, the rows refresh and the dialog
     * closes, with no Ok button. currentValue preselects an item, and -1 leaves the list
     * unchecked.
     */
    private void setSingleChoiceValue(String[] values, int currentValue, String title, final IntListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setNegativeButton("Cancel", null).setCancelable(true).setTitle(title)
                .setSingleChoiceItems(values, currentValue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.run(which);
                        updateUI();
                        dialog.dismiss();
                    }
                });
        AlertDialog d = builder.create();
        d.show();
    }

    public void setAnswerTime(View v) {
        // Factor 0 means infinite and maps to the last index (4); any other factor f maps to index
        // f-1, so factor 1 is "Quick" at index 0.
        int currentIndex = (int)mLocalChanges.mAnswerTimeFactor == 0 ? mAnswerTimes.length - 1 : (int)(mLocalChanges.mAnswerTimeFactor - 1);

        setSingleChoiceValue(mAnswerTimes, currentIndex, "Answer Time", new IntListener() {
            @Override
            public void run(int choice) {
                // Inverse mapping: choosing index 2 stores factor 3, and choosing the last index
                // stores 0.
                mLocalChanges.mAnswerTimeFactor = choice == mAnswerTimes.length - 1 ? 0 : choice + 1;
            }
        });
    }

    /**
     * Tonality list: the random entry first, then the note names spelled with flats. A base note
     * of 0 means random.
     */
    public void setTonality(View v) {
        int defaultIndex = 0;
        CharSequence[] notes = MusicEngine.noteNames(MusicEngine.Alteration.flat);
        // add random at the beginning
        CharSequence[] notesAndRandom = new CharSequence[notes.length + 1];
        System.arraycopy(notes, 0, notesAndRandom, 1, notes.length);
        notesAndRandom[0] = RANDOM_STRING_DESCRIPTION;
        // Base notes are in cents, 1200 per octave. The octave comes from the original base note;
        // for example, 6000 cents gives octave 5. When the original is random, octave 5 is used.
        // Choosing a note keeps that octave.
        int octave = (mOriginalSettings.mBaseNote != 0) ? mOriginalSettings.mBaseNote / (12 * 100) : 5;
        // The current note is found by name in the flat spelling, then shifted by 1 for the random
        // entry. If the name is not found, findIndexOf yields -1, which becomes index 0, the
        // random entry.
        int currentIndex = mLocalChanges.mBaseNote != 0 ?
                Misc.findIndexOf(Misc.toStringArray(notes), MusicEngine.centsNoteName(mLocalChanges.mBaseNote, false,
                MusicEngine.Alteration.flat)) + 1 : defaultIndex;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setNegativeButton("Cancel", null).setCancelable(true).setTitle("Tonality")
                .setSingleChoiceItems(notesAndRandom, currentIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index i above 0 stores note i-1 in the chosen octave; index 0 stores 0,
                        // which means random.
                        mLocalChanges.mBaseNote = which != 0 ? MusicEngine.toCents(which - 1, octave, 0) : 0;
                        // Unlike most setters, this one also saves into the temporary overrides
                        // copy at once.
                        mTmpOverridesCopy.save(mOriginalSettings, mLocalChanges);
                        updateUI();
                        dialog.dismiss();
                    }
                });
        AlertDialog d = builder.create();
        d.show();
    }

    /**
     * Two stacked pickers: a transposition interval and a period in phrases. The interval picker
     * runs 0 to 23 and is shown as v = value - 11, giving v in -11..12. v 0 is "Don't change", v 1
     * is random, v > 1 is interval v-1, and a negative v is interval v. The initial value inverts
     * this: random gives 12, a positive interval n gives n+12, and any other n gives n+11. For
     * example, stored 5 gives picker 17, so v is 6, described as interval 5.
     */
    public void setTonalityChanges(View v) {
        final NumberPicker intervalPicker = createPicker(mLocalChanges.mTransposeInterval == GameSettings.TRANSPOSE_INTERVAL_ALEATORY ? 12 :
                mLocalChanges.mTransposeInterval > 0 ? mLocalChanges.mTransposeInterval + 12 :
                mLocalChanges.mTransposeInterval + 11, 0, 23, new NumberPicker.Formatter() {
            @Override
            public String format(int v) {
                v = v - 11;
                return  v != 0 ? v == 1 ? "Random move" : "Move " +
                        String.format(MusicEngine.describeInterval(v > 0 ? v - 1 : v, false), "") : "Don't change";
            }
        });
        final NumberPicker periodPicker = createPicker(mLocalChanges.mTransposePeriod, 0,
                100, new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                // Period 0 reads "ever" while the interval picker sits at 11 ("Don't change") and
                // "never" otherwise; this is checked each time the label is drawn.
                return i == 0 ? intervalPicker.getValue() == 11 ? "ever" : "never" :
                        i == 1 ? "each phrase" : "each " + i + " phrases" ;
            }
        });

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout l = new LinearLayout(this);
        l.setLayoutParams(lp);
        l.setOrientation(LinearLayout.VERTICAL);
        l.addView(intervalPicker);
        l.addView(periodPicker);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setNegativeButton("Cancel", null).
                setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            int period = periodPicker.getValue();
                            int interval = intervalPicker.getValue() - 11;

                            // If either the period or the interval is zero, both are stored as
                            // zero, which turns tonality changes off.
                            if (period * interval == 0) {
                                period = 0;
                                interval = 0;
                            }
                            // v 1 becomes the random constant, and v > 1 is decremented back to
                            // the interval. For example, picker 17 gives v 6, which is stored as
                            // 5, matching the opening mapping.
                            if (interval == 1) {
                                interval = GameSettings.TRANSPOSE_INTERVAL_ALEATORY;
                            }
                            else if (interval > 1) {
                                --interval;
                            }
                            mLocalChanges.mTransposePeriod = period;
                            mLocalChanges.mTransposeInterval = interval;
                            updateUI();
                            dialog.dismiss();
                        }
                    }
                }).setView(l).setCancelable(true).setTitle("Tonality changes");
        AlertDialog d = builder.create();
        d.show();
    }

    /**
     * Rewrites only the first '/'-separated field of mDegreeString. Equal bounds give "{low}",
     * other bounds give "{low>high}", and the remaining fields are kept. For example, "{a>b}/x"
     * with bounds c and d becomes "{c>d}/x".
     */
    private void setBounds(String low, String high) {
        String[] values = mLocalChanges.mDegreeString.split("/");
        values[0] = low.equals(high) ? String.format("{%s}", low) : String.format("{%s>%s}", low, high);
        mLocalChanges.mDegreeString = TextUtils.join("/", values);
    }

    /**
     * Receives the checked flags, one per option and in the same order as the options.
     */
    public interface BooleanArrayListener {
        public void run(boolean[] array);
    }

    /**
     * Multi-choice dialog over a fixed span of absolute degrees, "{-1_1>3_1}". It pre-checks the
     * degrees in defaultString by converting each one to its index with toInt(length, -1), so each
     * of those degrees must fall inside that span. "Range..." switches to the bounds dialog.
     */
    private void selectDegrees(String defaultString, String title, boolean allowNoChoice, final BooleanArrayListener listener) {
        Set<Integer> defaultValues = new HashSet<>();
        MusicEngine.AbsoluteDegree[] currentChoices = GameSettings.getAbsoluteDegrees(defaultString, mLocalChanges.mMaterial.length);
        for (MusicEngine.AbsoluteDegree d : currentChoices) {
            defaultValues.add(d.toInt(mLocalChanges.mMaterial.length, -1));
        }
        MusicEngine.AbsoluteDegree[] allDegrees = GameSettings.getAbsoluteDegrees("{-1_1>3_1}", mLocalChanges.mMaterial.length);
        String[] values = new String[allDegrees.length];
        for (int i = 0; i < values.length; ++i) {
            values[i] = allDegrees[i].getDescription(mLocalChanges.mMaterial);
        }

        boolean[] current = new boolean[allDegrees.length];
        Arrays.fill(current, false);
        for (Integer i : defaultValues) {
            current[i] = true;
        }

        AlertDialog.Builder builder = selectElements(values, current, title);

        builder.setNeutralButton("Range...", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setBoundsDialog();
            }
        });

        // The Ok handler is installed after the dialog is shown, replacing the builder's default,
        // which would always close the dialog; this lets an empty selection keep the dialog open.
        final AlertDialog d = builder.create();
        d.setOnShowListener(new DialogInterface.OnShowListener() {
           @Override
           public void onShow(DialogInterface dialog) {
               d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                       acceptIfNonEmpty(current, d, allowNoChoice, listener, "note"));
           }
        });
        d.show();

    }

    /**
     * Edits the first degree field. Each index is converted back to an absolute degree name, and
     * the checked ones are joined with range form allowed, so a contiguous block becomes
     * "{first>last}". At least one note must be checked.
     */
    public void setStartNote(String title) {
        String defaultValue = mLocalChanges.mDegreeString.split("/")[0];
        selectDegrees(defaultValue, title, false, new BooleanArrayListener() {
            @Override
            public void run(boolean[] values) {
                String[] absoluteDegrees = new String[values.length];
                for (int i = 0; i < absoluteDegrees.length; ++i) {
                    absoluteDegrees[i] = MusicEngine.AbsoluteDegree.createFromInt(i, mLocalChanges.mMaterial.length, -1).toString();
                }
                mLocalChanges.setDegreesString(joinSettings(absoluteDegrees, values, DO_CONTINUOUS));
            }
        });
    }

    public void setTransposition(View v) {
        // Transposition allows no checked interval, which the accessor treats as transposition
        // off. The null element name is never shown, because the empty-selection toast is skipped
        // when no choice is allowed.
        setPattern(mTranspositionAccessor,
                MusicEngine.OrientedInterval.toStdName(MusicEngine.OrientedInterval.values(), false),
                Misc.enumNames(MusicEngine.OrientedInterval.class), "Transposition", null, true);
    }

    /**
     * Shows the move-weight labels while storing enum names. If the current string matches no
     * name, an extra "Default" entry is appended and preselected; choosing it writes the current
     * string back unchanged. For example, with three names and a custom string, index 3 keeps the
     * custom string.
     */
    public void setMoveWeights(View v) {
        final String current = mLocalChanges.getMoveWeightsString();
        final String[] allNames = Misc.enumNames(GameSettings.MoveWeight.class);
        String[] all = Misc.enumStrings(GameSettings.MoveWeight.class);

        int currentIndex = Misc.findIndexOf(allNames, current);

        final boolean hasSpecial = currentIndex == -1;
        if (hasSpecial) {
            all = Arrays.copyOf(all, all.length + 1);
            all[all.length - 1] = "Default";
            currentIndex = all.length - 1;
        }

        final String[] finalAll = all;

        setSingleChoiceValue(all, currentIndex, "Melodic jumps", new IntListener() {
            @Override
            public void run(int choice) {
                mLocalChanges.setMoveWeightsString(hasSpecial && choice == finalAll.length - 1 ? current : allNames[choice]);
            }
        });

    }

    /**
     * Options are "Default" (the original level's weights string) and Random, plus
     * Triad_very_frequent only when the material has exactly 7 elements. optionsName holds the
     * value stored for each option.
     */
    public void setWeights(View v) {
        final String current = mLocalChanges.getWeightsString();
        final String original = mOriginalSettings.getWeightsString();
        // please update here after new notes weights settings are added
        List<String> options = new ArrayList<>();
        List<String> optionsName = new ArrayList<>();
        options.add("Default"); optionsName.add("");
        options.add(GameSettings.NoteWeight.Random.toString());
        optionsName.add(GameSettings.NoteWeight.Random.name());
        if (mLocalChanges.mMaterial.length == 7) {
            options.add(GameSettings.NoteWeight.Triad_very_frequent.toString());
            optionsName.add(GameSettings.NoteWeight.Triad_very_frequent.name());
        }

        int currentIndex = -1;
        // An unchanged string preselects "Default". Otherwise the options from index 1 are matched
        // by name, and if none matches, currentIndex stays -1 and no entry is checked.
        if (!current.equals(original)) {
            for (int i = 1; i < optionsName.size(); ++i) {
                if (current.equals(optionsName.get(i))) {
                    currentIndex = i;
                    break;
                }
            }
        } else {
            currentIndex = 0;
        }

        setSingleChoiceValue(options.toArray(new String[options.size()]), currentIndex,
                "Note occurrence probability", new IntListener() {
            @Override
            public void run(int choice) {
                // Index 0 restores the original string rather than the empty placeholder name. The
                // change is also saved into the temporary overrides copy.
                mLocalChanges.setWeightsString(choice == 0 ? original : optionsName.get(choice));
                mTmpOverridesCopy.save(mOriginalSettings, mLocalChanges);
            }
        });
    }

    public void setVoices(View v) {
        // Voice counts 1 to 3 map to indices 0 to 2.
        setSingleChoiceValue(new String[]{"1 voice", "2 voices", "3 voices"},
                mLocalChanges.getVoices() - 1, "Voices", new IntListener() {
            @Override
            public void run(int choice) {
                mLocalChanges.setVoices(choice + 1);
            }
        });
    }

    public void setPrefix(View v) {
        // Dictation levels get a generic title; other levels name their material type in it.
        String s = mLocalChanges.getType() == GameSettings.Type.Dictation ? "Remind fundamental" :
                String.format("Remind fundamental %s", mLocalChanges.getMaterialType().toString());

        // Labels follow the enum's declaration order, so a list index equals the Prefix ordinal in
        // both directions.
        setSingleChoiceValue(Misc.enumStrings(GameSettings.Prefix.class),
                mLocalChanges.getPrefix().ordinal(), s, new IntListener() {
            @Override
            public void run(int choice) {
                mLocalChanges.setPrefix(GameSettings.Prefix.values()[choice]);
            }
        });
    }

    public void setShowFirstNote(View v) {
        setSingleChoiceValue(new String[]{"Don't show note name", "Show note name"},
                !mLocalChanges.mShowFirstNote ? 0 : 1, "Show first note", new IntListener() {
            @Override
            public void run(int choice) {
                mLocalChanges.mShowFirstNote = choice == 1;
            }
        });
    }

    public void setChords(View v) {
        // UI labels come from enumStrings and stored values from enumNames; both follow the enum's
        // order, so their indices line up.
        setPattern(mDefaultAccessor,
                Misc.enumStrings(MusicEngine.Quality.class),Misc.enumNames(MusicEngine.Quality.class), "Chords", "chord", false);
    }

    public void setScales(View v) {
        setPattern(mDefaultAccessor,
                Misc.enumStrings(MusicEngine.Scale.class),Misc.enumNames(MusicEngine.Scale.class), "Scales", "scale", false);
    }

    public void setInterval(View v) {
        // Recognize levels whose pattern has no "Arpeggio" element are offered only ascending
        // intervals; every other case gets all oriented intervals.
        if (mOriginalSettings.getType() == GameSettings.Type.Recognize &&
                !mDefaultAccessor.patternObject().hasElement("Arpeggio")) {
            setPattern(mDefaultAccessor,
                    MusicEngine.OrientedInterval.toStdName(MusicEngine.OrientedInterval.ascendingValues(), false),
                    Misc.enumNames(MusicEngine.OrientedInterval.class, MusicEngine.OrientedInterval.ascendingValues()),
                    "Intervals", "interval", false);
        } else {
            setPattern(mDefaultAccessor,
                    MusicEngine.OrientedInterval.toStdName(MusicEngine.OrientedInterval.values(), false),
                    Misc.enumNames(MusicEngine.OrientedInterval.class),
                    "Intervals", "interval", false);
        }
    }

    public void setCadence(View v) {
        setPattern(mDefaultAccessor, Misc.enumStrings(MusicEngine.StdCadence.class),
                Misc.enumNames(MusicEngine.StdCadence.class),
                "Chord progressions", "progression", false);
    }

    /**
     * Builds the Ok handler for multi-choice dialogs. It reads the same boolean array that the
     * list's toggle callback updates in place. An empty selection, when not allowed, shows a toast
     * and leaves the dialog open; otherwise the listener runs, the rows refresh and the dialog
     * closes.
     */
    protected View.OnClickListener acceptIfNonEmpty(final boolean[] values, final AlertDialog d, final boolean allowNoChoice,
                                               final BooleanArrayListener listener, final String elementName) {
        final AdjustActv actv = this;
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean hasAtLeastOneChoice = Misc.findIndexOf(values, true) != -1;
                if (!hasAtLeastOneChoice && !allowNoChoice) {
                    Toast.makeText(actv, String.format("Cancelled: please check at least one %s.", elementName), Toast.LENGTH_SHORT).show();
                } else {
                    listener.run(values);
                    updateUI();
                    d.dismiss();
                }
            }
        };
    }

    /**
     * Reads and writes the selected values held in the first '.'-separated section of a pattern's
     * string, which has the form "type:values". For example, in "Interval:{M2}.Pattern:[0,?]" the
     * values part is "{M2}". That section must contain a ':', or the values part cannot be
     * indexed.
     */
    public class PatternAccessor {
        PatternGenerator mPatternObject;

        public PatternAccessor(PatternGenerator patternObject) {
            mPatternObject = patternObject;
        }

        public PatternGenerator patternObject() {
            return mPatternObject;
        }

        /**
         * Identity here; set passes the option names through it before joining them.
         */
        public String[] convert(String[] values) {
            return values;
        }

        /**
         * Replaces only the values part with the checked names as a plain list, never in range
         * form. For example, names A, B and C checked true, false, true give "{A,C}". The other
         * sections and the type prefix are kept.
         */
        public void set(boolean[] checked, String[] values) {
            String[] splitPatternRepresentation = mPatternObject.getStringRepresentation().split("\\.");
            String[] typeAndValues = splitPatternRepresentation[0].split(":");

            String replacementValues = joinSettings(convert(values), checked, DO_NOT_CONTINUOUS);
            typeAndValues[1] = replacementValues;
            splitPatternRepresentation[0] = TextUtils.join(":", typeAndValues);
            mPatternObject.setStringRepresentation(TextUtils.join(".", splitPatternRepresentation));
        }

        /**
         * Parses the values part into a set and marks each option whose name appears in it;
         * options not in the set stay unchecked.
         */
        public boolean[] get(String[] values) {

            boolean[] current = new boolean[values.length];

            String concernedPart = mPatternObject.getStringRepresentation().split("\\.")[0];
            Set<String> set = new HashSet<>();
            set.addAll(Arrays.asList(Misc.parsePatternValues(concernedPart.split(":")[1], null)));

            for (int i = 0; i < values.length; ++i) {
                current[i] = set.contains(values[i]);
            }
            return current;
        }
    }

    /**
     * Handles transposition patterns stored on the settings, where a null pattern means
     * transposition is off. mPatternObject is re-read from the settings before each get, because
     * set may create or clear that field.
     */
    public class TranspositionPatternAccessor extends PatternAccessor {

        private final GameSettings mSettings;

        public TranspositionPatternAccessor(GameSettings settings) {
            super(settings.mTranspositionPatterns);
            mSettings = settings;
        }

        @Override
        public void set(boolean[] checked, String[] values) {
            // With no pattern yet, a default one-interval pattern is created, so the base set has
            // a string to rewrite.
            if (mSettings.mTranspositionPatterns == null) {
                mSettings.mTranspositionPatterns = PatternGenerator.create("Interval:{M2}.Pattern:[0,?]",
                        PatternGenerator.Mode.Transposition);
                mPatternObject = mSettings.mTranspositionPatterns;
            }
            super.set(checked, values);
            // no interval checked: transposition is disabled
            if (Misc.findIndexOf(checked, true) == -1) {
                mSettings.mTranspositionPatterns = null;
            }
        }

        @Override
        public boolean[] get(String[] values) {
            // No pattern means nothing is checked.
            if (mSettings.mTranspositionPatterns == null) {
                boolean[] result = new boolean[values.length];
                Arrays.fill(result, false);
                return result;
            }
            mPatternObject = mSettings.mTranspositionPatterns;
            return super.get(values);
        }
    }

    /**
     * Label names the action the button performs next: when everything is checked, it offers
     * "None".
     */
    private String allOrNone(boolean b) {
        return b ? "None" : "All";
    }

    /**
     * Multi-choice editor for a pattern accessor. Current flags come from accesor.get, Ok writes
     * them back through accesor.set, and the neutral button toggles every item. refUIValues and
     * refEnumValues must be index-aligned.
     */
    public void setPattern(final PatternAccessor accesor,
                           String[] refUIValues, final String[] refEnumValues,
                           String title, final String elementName, final boolean allowNoChoice) {

        final boolean[] current = accesor.get(refEnumValues);
        boolean isAllChecked = Misc.findIndexOf(current, false) == -1;

        final BooleanArrayListener listener = new BooleanArrayListener() {
            @Override
            public void run(boolean[] values) {
                accesor.set(values, refEnumValues);
            }
        };

        AlertDialog.Builder builder = selectElements(refUIValues, current, title);
        // A null listener here is replaced in onShow so that pressing the button does not close
        // the dialog.
        builder.setNeutralButton(allOrNone(isAllChecked), null);
        final AlertDialog d = builder.create();

        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                final Button b = d.getButton(AlertDialog.BUTTON_NEUTRAL);
                b.setOnClickListener(new View.OnClickListener() {
                    // The toggle remembers only its own clicks, starting from whether everything
                    // was checked when the dialog opened; individual item taps do not change it.
                    // For example, with three items all checked, the label is "None", and one
                    // click unchecks all and relabels it "All".
                    boolean checkedState = isAllChecked;

                    @Override
                    public void onClick(View v) {
                        checkedState = !checkedState;
                        for (int i = 0; i < current.length; ++i) {
                            d.getListView().setItemChecked(i, checkedState);
                            current[i] = checkedState;
                        }
                        b.setText(allOrNone(checkedState));
                    }
                });
                d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                        acceptIfNonEmpty(current, d, allowNoChoice, listener, elementName));
            }
        });
        d.show();
    }

    /**
     * The same array both seeds the checked items and receives each toggle, so callers read the
     * final choice from it. Ok has no listener here, so callers install their own.
     */
    public AlertDialog.Builder selectElements(String[] uiValues, final boolean[] current, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setNegativeButton("Cancel", null).setCancelable(true).setTitle(title)
                .setMultiChoiceItems(uiValues, current, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        current[which] = isChecked;
                    }
                }).setPositiveButton("Ok", null);
        return builder;
    }

    /**
     * Collects the checked values in order and tracks whether they form a single unbroken run:
     * once an unchecked item follows a checked one, any later checked item breaks the run. Range
     * form "{first>last}" is used only when allowed, unbroken and at least two items; otherwise
     * the result is a comma list. For example, a..e with b, c and d checked gives "{b>d}", b and d
     * give "{b,d}", and none gives "{}".
     */
    private static String joinSettings(String[] values, boolean[] checked, boolean continuous) {
        List<String> checkedStrings = new ArrayList<>();

        boolean isContinuous = true;
        boolean endOfContinuous = false;
        for(int i = 0; i < values.length; ++i) {
            if (checked[i]) {
                checkedStrings.add(values[i]);
                if (endOfContinuous) isContinuous = false;
            } else {
                if (checkedStrings.size() > 0) endOfContinuous = true;
            }
        }
        if (continuous && isContinuous && checkedStrings.size() >= 2) {
            return String.format("{%s>%s}", checkedStrings.get(0), checkedStrings.get(checkedStrings.size() -1));
        } else {
            return String.format("{%s}", TextUtils.join(",", checkedStrings));
        }
    }

    /**
     * A first field holding several degrees that form a continuous run opens the range dialog; a
     * single degree or a scattered set opens the note picker.
     */
    public void setBounds(View v) {
        MusicEngine.AbsoluteDegree[] currentChoices = GameSettings.getAbsoluteDegrees(mLocalChanges.mDegreeString.split("/")[0], mLocalChanges.mMaterial.length);
        if (currentChoices.length > 1 && MusicEngine.AbsoluteDegree.isContinuous(currentChoices, mLocalChanges.mMaterial.length) ) {
            setBoundsDialog();
        } else {
            pickNotes();
        }
    }

    /**
     * The start-note row uses the same choice between range and note picker as the bounds row.
     */
    public void setStartNote(View v) {
        setBounds(v);
    }

    public void pickNotes() {
        setStartNote("Select notes");
    }

    /**
     * Two pickers over degree indices 0 to 3*length, each value converted with createFromInt(i,
     * length, -1) and labelled relative to the base note. They open on the first and last current
     * degrees, so the current degree field must hold at least one degree. Wrapping is off, so the
     * ends cannot be crossed.
     */
    public void setBoundsDialog() {
        final int absDegreeLength = mLocalChanges.mMaterial.length;
        final int baseNoteHT = mLocalChanges.getBaseNoteHT();
        MusicEngine.AbsoluteDegree[] currentChoices = GameSettings.getAbsoluteDegrees(mLocalChanges.mDegreeString.split("/")[0], mLocalChanges.mMaterial.length);
        int currentFromValue = currentChoices[0].toInt(absDegreeLength, -1);
        int currentToValue = currentChoices[currentChoices.length - 1].toInt(absDegreeLength, -1);

        final NumberPicker fromPicker = createPicker(currentFromValue, 0, absDegreeLength * 3, new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                return "From " + MusicEngine.AbsoluteDegree.createFromInt(i, absDegreeLength, -1)
                        .getDescription(mLocalChanges.mMaterial, baseNoteHT);
            }
        });
        final NumberPicker toPicker = createPicker(currentToValue, 0, absDegreeLength * 3, new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                return "to " + MusicEngine.AbsoluteDegree.createFromInt(i, absDegreeLength, -1)
                        .getDescription(mLocalChanges.mMaterial, baseNoteHT);
            }
        });

        fromPicker.setWrapSelectorWheel(false);
        toPicker.setWrapSelectorWheel(false);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout l = new LinearLayout(this);
        l.setLayoutParams(lp);
        l.setOrientation(LinearLayout.VERTICAL);
        l.addView(fromPicker);
        l.addView(toPicker);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setNegativeButton("Cancel", null).setPositiveButton("Ok", null)
                .setNeutralButton("Pick notes...", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pickNotes();
            }
        }).setView(l).setCancelable(true).setTitle("Note range");

        final AlertDialog d = builder.create();
        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Replaced after show so an invalid range keeps the dialog open: a low bound above
                // the high bound only shows a toast. Equal bounds are accepted and stored as a
                // single degree.
                d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MusicEngine.AbsoluteDegree low = MusicEngine.AbsoluteDegree.createFromInt(fromPicker.getValue(), absDegreeLength, -1);
                        MusicEngine.AbsoluteDegree high = MusicEngine.AbsoluteDegree.createFromInt(toPicker.getValue(), absDegreeLength, -1);
                        if (low.toInt(absDegreeLength, -1) > high.toInt(absDegreeLength, -1)) {
                            Toast.makeText(fromPicker.getContext(), "Invalid bounds", Toast.LENGTH_SHORT).show();
                        } else {
                            setBounds(low.toString(), high.toString());
                            updateUI();
                            d.dismiss();
                        }
                    }
                });
            }
        });
        d.show();
    }

    /**
     * Builds the launching Intent; onCreate reads back both the settings and the override id
     * written here.
     */
    public static Intent getIntent(GameSettings settings, String overridesId, Context src) {
        Intent intent = new Intent(src, AdjustActv.class);
        GameSettingsIntent.writeSettingsToIntent(settings, intent);
        intent.putExtra(GameSettingsOverrides.EXTRA_ID, overridesId);
        return intent;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        boolean res = super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.adjust_menu, menu);
        mSaveMenuItem = menu.findItem(R.id.action_save);
        // For an unregistered override, Save reads "Create" and the adjustments menu group is
        // hidden.
        if (!mOverrides.isRegistered()) {
            mSaveMenuItem.setTitle("Create");
            menu.setGroupVisible(R.id.adjustments, false);
        }
        return res;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int id = item.getItemId();

        // Closing with home leaves without saving anything.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_help) {
            startActivity(HelpActv.getIntent(this));
        } else if (id == R.id.action_about) {
            startActivity(AboutActv.getIntent(this));
        } else if (id == R.id.action_settings) {
            startActivity(SettingsActv.getIntent(this));
        } else if (id == R.id.action_save) {
            saveLocalChanges(true);
        } else if (id == R.id.action_save_as_new) {
            save(true);
            finish();
        } else if (id == R.id.action_discard) {
            discardLocalChanges(true);
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Returns the builder so callers can add buttons, such as a neutral one, before showing it.
     */
    private AlertDialog.Builder confirmationDialog(String title, String msg, String yes, String no,
                                           final Runnable confirmedRunnable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg).setPositiveButton(yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                confirmedRunnable.run();
            }
        }).setNegativeButton(no, null).setCancelable(true).setTitle(title);
        return builder;
    }

    /**
     * With doCopy, the current override is first replaced by a copy. The override then receives
     * both the original and the edited settings, is registered, and all overrides are persisted;
     * finally it becomes the level's active override.
     */
    private void save(boolean doCopy) {
        if (doCopy) {
            mOverrides = GameSettingsOverrides.newCopy(mOverrides);
        }
        mOverrides.save(mOriginalSettings, mLocalChanges);
        mOverrides.register();
        GameSettingsOverrides.saveAllOverrides(this);
        GameConfiguration.getInstance().setActiveOverride(this, mOriginalSettings.mId, mOverrides.getId());
    }

    private void saveLocalChanges(final boolean finishAfterAction) {

        Runnable saveConfirmed = new Runnable() {
            @Override
            public void run() {
                save(false);
                if (finishAfterAction) {
                    AdjustActv.this.finish();
                }
            }
        };

        // Confirmation is asked only when the override is already registered and the level has a
        // best score; "Create" there saves a copy instead and leaves the existing one as it was.
        if (mOverrides.isRegistered() && (GameConfiguration.getInstance().getBestScore(mLocalChanges.mId) != null)) {
            // show warning that best score won't be valid anymore
            AlertDialog.Builder builder = confirmationDialog("Save changes",
                    "Save changes ? Best score for this level won't be valid anymore !\n\n" +
                    "You can create a new adjustment and keep this one unchanged.",
                    "Save", "Cancel", saveConfirmed);
            builder.setNeutralButton("Create", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    save(true);
                    if (finishAfterAction) {
                        AdjustActv.this.finish();
                    }
                }
            });
            builder.create().show();
        } else {
            saveConfirmed.run();
        }
    }


    /**
     * Removes the override and clears the level's active override. A registered override asks for
     * confirmation first, and an unregistered one is dropped at once.
     */
    private void discardLocalChanges(final boolean finishAfterAction) {
        final AdjustActv actv = this;
        Runnable discardChanges = new Runnable() {
            @Override
            public void run() {
                // remove registered local changes
                GameSettingsOverrides.remove(actv, mOverrides);
                // set active override to null
                GameConfiguration.getInstance().setActiveOverride(actv, mOriginalSettings.mId, null);
                if (finishAfterAction) {
                    finish();
                }
            }
        };

        if (mOverrides.isRegistered()) {
            confirmationDialog("Discard adjustments", "Discard these adjustments ?", "Discard", "Cancel",
                    discardChanges).create().show();
        } else {
            discardChanges.run();
        }
    }

    public void playGame(View v) {
        // Plays with the working settings, including edits not yet saved.
        startActivity(GameActv.getGameIntent(this, mLocalChanges));
    }

    public void practiceGame(View v) {
        // Same as playGame, but with the practice copy of the working settings.
        startActivity(GameActv.getGameIntent(this, mLocalChanges.getPracticeCopy()));
    }

    public void answerTimeHelp(View v) {
        showHelp("AnswerTime");
    }

    public void transpositionHelp(View v) {
        showHelp("Transposition");
    }
    

    public void tonalityChangeHelp(View v) {
        showHelp("TonalityTransposePeriod");
    }
    
    public void voicesHelp(View v) {
        showHelp("Voices");
    }

    public void weightsHelp(View v) {
        showHelp("Weights");
    }
    
    public void prefixHelp(View v) {
        showHelp("Prefix");
    }

    public void showFirstNoteHelp(View v) {
        showHelp("ShowFirstNote");
    }
    
    public void moveWeightsHelp(View v) {
        showHelp("MoveWeights");
    }

    /**
     * Maps each help label to its tutorial text resource and shows it in an information dialog.
     */
    private void showHelp(String label) {
        int msgId;
        switch (label) {
            case "AnswerTime":
                msgId = R.string.tutorial_edit_answer_time_text;
                break;
            case "Transposition":
                msgId = R.string.tutorial_edit_transposition_text;
                break;
            case "TonalityTransposePeriod":
                msgId = R.string.tutorial_edit_tonality_changes_text;
                break;
            case "Voices":
                msgId = R.string.tutorial_edit_voices_text;
                break;
            case "Weights":
                msgId = R.string.tutorial_edit_melodic_primary_notes_text;
                break;
            case "Prefix":
                msgId = R.string.tutorial_edit_remind_text;
                break;
            case "ShowFirstNote":
                msgId = R.string.tutorial_edit_show_first_note_text;
                break;
            case "MoveWeights":
                msgId = R.string.tutorial_edit_move_weights_text;
                break;
            default:
                msgId = -1;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msgId).
                setPositiveButton("Ok", null)
                .setCancelable(true).setTitle("Information");
        AlertDialog d = builder.create();
        d.show();
    }
}
