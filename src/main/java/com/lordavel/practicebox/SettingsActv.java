/*
 * Settings screen: each public method that takes a View opens a dialog that preselects the current
 * value from the GameConfiguration singleton, writes the user's choice back with a Context, and
 * then calls updateUI to refresh the summary texts. setupUI must run before the first updateUI,
 * because updateUI writes into the TextView fields that setupUI looks up. Tuning is stored as a
 * cent offset from A440 and is shown in Hz through TarsosDSP's PitchConverter. A custom tuning can
 * instead be captured from the microphone through tuningDialog and NoteMicRecorder.
 */
package com.lordavel.practicebox;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import be.tarsos.dsp.util.PitchConverter;

import java.util.Arrays;

/**
 * A settings menu screen.
 * 
 */
public class SettingsActv extends AppCompatActivity {

	public SettingsActv() {
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_actv);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        setTitle("Settings");
        // Order matters here: the TextView fields must be assigned before updateUI dereferences
        // them.
        setupUI();
		updateUI();
	}

	/**
	 * Static factory that other screens use to launch this activity.
	 */
	public static Intent getIntent(Context src) {
		Intent intent = new Intent(src, SettingsActv.class);
		return intent;
	}

	////////////////////////////////////////////////////////////////////////
	// Statics 
	private static final int RECORD_TUNING_INDEX = 1;
	
	/**
	 * Each label except the one at RECORD_TUNING_INDEX must start with an integer Hz value
	 * followed by a space, because setTuning parses that first token.
	 */
	private static CharSequence[] mStdTunings = {
		"440 Hz (Default)",
		"Record...",  // index must be RECORD_TUNING_INDEX
		"441 Hz",
		"442 Hz",
		"443 Hz",
		"444 Hz",
		"439 Hz",
		"438 Hz",
		"437 Hz",
		"436 Hz",
	};
	
	/**
	 * Twelve names in chromatic order from C; the stored instrument tonality is used directly as
	 * an index here by updateUI and setTransposingInstrument, so it must stay within 0..11.
	 */
	private static CharSequence[] mTransposingInstruments = {
		String.format("C/Do (Default, Piano)"),
		"Db/Reb",
		"D/Re",
		"Eb/Mib",
		"E/Mi",
		"F/Fa",
		"Gb/Solb",
		"G/Sol",
		"Ab/Lab",
		"A/La",
		"Bb/Sib",
		"B/Si",
	};

	////////////////////////////////////////////////////////////////////////
	public interface IntListener {
		/**
		 * Receives the position the user picked in a setEnum dialog.
		 */
		public abstract void run(int value);
	}
	
	////////////////////////////////////////////////////////////////////////
	// UI components
	private TextView mTuneText;
	private Button mTuneButton;
	private TextView mPhrasePauseText;
	private TextView mVoiceDescriptionText;
	private TextView mNoteNamesText;
	private TextView mSoundNotificationsText;
	private TextView mInstrumentText;
	private TextView mHearAnswerModeText;
	/**
	 * Non-null only while the custom-tuning dialog is open; the dialog's dismiss listener stops
	 * the recorder and clears this field.
	 */
	private NoteMicRecorder mTuneRecorder;
	
	private void setupUI() {
		mTuneText = (TextView) findViewById(R.id.tuningText);
		mInstrumentText = (TextView) findViewById(R.id.instrumentText);
		mNoteNamesText = (TextView) findViewById(R.id.noteNamesText);
		mPhrasePauseText = (TextView) findViewById(R.id.phrasePauseText);
		mVoiceDescriptionText = (TextView) findViewById(R.id.voiceDescriptionText);
		mSoundNotificationsText = (TextView) findViewById(R.id.notificationsText);
		mHearAnswerModeText = (TextView) findViewById(R.id.hearAnswerModeText);

		// Hide the debug options
		((RelativeLayout)findViewById(R.id.debugLayout)).setVisibility(View.GONE);
	}
	
	/**
	 * Generic method to select from a list of settings read and stored in Enums
	 * @param enumType
	 * @param title
	 * @param current
	 * @param listener
	 */
	public <T extends Enum<T>> void setEnum(Class<T> enumType, String title, int current, final IntListener listener) {
		// The listeners map the picked position back through values()[which], so this list must
		// follow the enum's ordinal order.
		String [] values = Misc.enumStrings(enumType);
				
		AlertDialog.Builder builder=new AlertDialog.Builder(SettingsActv.this);
		builder
		.setNegativeButton("Cancel", null)
		.setCancelable(true)
		.setTitle(title)
		.setSingleChoiceItems(values, current, new DialogInterface.OnClickListener() {				
			public void onClick(
					DialogInterface dialog, int which) {

				// The setting is stored before updateUI runs, so the summary shows the new value.
				listener.run(which);

				// All done
				updateUI();

				dialog.dismiss();
			}

		});
		
		AlertDialog d = builder.create();
		d.show();
	}

	////////////////////////////////////////////////////////////////////////
	
	public void setPhrasePause(View v) {
		// The current ordinal preselects the matching row; the listener turns the row back into
		// the enum through values().
		setEnum(GameConfiguration.PauseFactor.class, "Pause between phrases", GameConfiguration.getInstance().getPhrasePauseFactor().ordinal(),
				new IntListener() {		
					@Override
					public void run(int value) {
						GameConfiguration.getInstance().setPhrasePauseFactor(GameConfiguration.PauseFactor.values()[value], v.getContext());
					}
				});
	}

	
	public void setHearAnswerMode(View v) {
		setEnum(GameConfiguration.HearAnswerMode.class, "Hear answer", GameConfiguration.getInstance().getHearAnswerMode().ordinal(),
				new IntListener() {		
					@Override
					public void run(int value) {
						GameConfiguration.getInstance().setHearAnswerMode(GameConfiguration.HearAnswerMode.values()[value], v.getContext());
					}
				});
	}
	
	////////////////////////////////////////////////////////////////////////

	/**
	 * Auxiliar to set tuning and also show a dialog warning that the tuning
	 * only concerns what <u>you</u> play/sing whereas the samples will sound 
	 * at 440Hz
	 * @param newTuning
	 */
	private void setTuningAndWarn(int newTuning) {
		// A zero offset means exactly 440 Hz, so the warning about the 440 Hz samples only appears
		// for other tunings.
		if (newTuning != 0) {
			AlertDialog.Builder builder=new AlertDialog.Builder(SettingsActv.this);
			builder
			.setCancelable(true)
			.setPositiveButton("Ok", null)
			.setTitle("Notice")
			.setMessage(Html.fromHtml(
						"\"Note that the tuning only concerns what <u>you</u> play or sing and how it will be " +
						"recognized by the app, whereas the app sounds are pre-recorded and will remain " +
						"the same, tuned at 440Hz.\""));
			AlertDialog d = builder.create();
			d.show();
		}
		
		// The tuning is stored whether or not the notice was shown.
		GameConfiguration.getInstance().setTuning(newTuning, this);
	}
	
	/**
	 * Set the sound notifications for good, bad phrases, new star, etc
	 * 
	 * @param v
	 */
	public void setSoundNotifications(View v) {
		// One player per dialog, used only for previews.
		final MediaFileNotePlayer player = new MediaFileNotePlayer();
		String [] values = Misc.enumStrings(SoundTheme.Theme.class);
		
		int current = GameConfiguration.getInstance().getSoundTheme().ordinal();
		// One-element array so the click listener can update the choice; it is only persisted when
		// Ok is pressed.
		final int [] selectedTheme = {current};
		
		AlertDialog.Builder builder=new AlertDialog.Builder(SettingsActv.this);
		builder
		.setNegativeButton("Cancel", null)
		.setCancelable(true)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {						
			@Override
			public void onClick(DialogInterface dialog, int which) {
				GameConfiguration.getInstance().setSoundTheme(SoundTheme.Theme.values()[selectedTheme[0]], v.getContext());
				
				// All done
				updateUI();
				dialog.dismiss();
			}
		})
		.setTitle("Sound notifications")
		.setSingleChoiceItems(values, current, new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(
					DialogInterface dialog, int which) {
				selectedTheme[0] = which;

				// Without loaded samples the row click only records the choice and plays no
				// preview.
				if (MediaFileNotePlayer.isAllLoaded() == false)
					return;

				// Play sound to demonstrate
				SoundTheme.Theme old = SoundTheme.getTheme();
				SoundTheme.setTheme(SoundTheme.Theme.values()[selectedTheme[0]]);
				int soundId = SoundTheme.getSoundId(SoundTheme.GOOD_PHRASE);
				// Themes can map an event to NO_SOUND (No_sounds does for GOOD_PHRASE), in which
				// case nothing is played.
				if (soundId != SoundTheme.NO_SOUND)
					player.playSound(soundId);
				SoundTheme.setTheme(old);
			}
		});
		
		AlertDialog d = builder.create();
		d.show();
	}
	
	/**
	 * Set instrument tuning
	 * 
	 * @param v
	 */
	public void setTuning(View v) {
		// Construct list of available tuning alternatives
		CharSequence[] stdTuningsCopy = Arrays.copyOf(mStdTunings, mStdTunings.length);
		
		// Check current tuning, and find the corresponding index in the list above
		int current = GameConfiguration.getInstance().getTuning();
		// Adds the stored offset to A440's absolute cents and rounds to whole Hz; for example, an
		// offset of 4 cents gives 440·2^(4/1200) ≈ 441.02, which rounds to 441.
		int currentHz = (int)Math.round(PitchConverter.absoluteCentToHertz(MusicEngine.A440_cents + current));
		
		// parse int from list above
		final int [] stdTunings = new int [mStdTunings.length];
		// The record entry gets -1, which can never equal a real frequency, so it is matched only
		// through the fallback below.
		for (int i = 0; i < mStdTunings.length; i++) {
			if (i != RECORD_TUNING_INDEX) 
				stdTunings[i] = Integer.parseInt(mStdTunings[i].toString().split(" ")[0]);
			else
				stdTunings[i] = -1;
		}
		
		int currentIndex = Misc.findIndexOf(stdTunings, currentHz);
		// No standard frequency matches, so the current tuning is custom; the record row is
		// preselected and its label on the copy (not the static array) shows the current Hz.
		if (currentIndex == -1) {
			currentIndex = RECORD_TUNING_INDEX;
			// If current tuning isn't exactly equal to a "standard" tuning in the list
			// then it must be custom set manually, so we indicate in the "record custom"
			// display
			stdTuningsCopy[RECORD_TUNING_INDEX] = String.format("Record... (now=%d)", currentHz);
		}
		
		AlertDialog.Builder builder=new AlertDialog.Builder(SettingsActv.this);
		builder
		.setNegativeButton("Cancel", null)
		.setCancelable(true)
		.setTitle("Adjust Tuning")
		.setSingleChoiceItems(stdTuningsCopy, currentIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(
					DialogInterface dialog, int which) {
				// The record row opens the microphone dialog instead of storing a value.
				if (which == RECORD_TUNING_INDEX) {
					tuningDialog();
				}
				else {
					// Converts the chosen Hz back to a cent offset; for example, 442 Hz is about
					// +7.85 cents, which rounds to 8, and 8 cents maps back to 442 Hz, so
					// reopening the list preselects 442.
					setTuningAndWarn((int)Math.round(PitchConverter.hertzToAbsoluteCent(stdTunings[which])) - MusicEngine.A440_cents);
					updateUI();
				}

				// The list closes on either path; for recording, the new dialog is already open.
				dialog.dismiss();
			}

		});
		
		AlertDialog d = builder.create();
		d.show();
	}

	/**
	 * Record tuning from user: the first note heard is taken, and its deviation
	 * in cents from the nearest semitone is set up globally as the tuning.
	 */
	private void tuningDialog()  {
		AlertDialog.Builder builder=new AlertDialog.Builder(SettingsActv.this);
		builder
		.setNegativeButton("Cancel", null)
		.setCancelable(true)
		.setTitle("Record custom Tuning");
		
		// The dialog is created first so the dismiss listener is attached before it can be shown
		// or closed.
		final AlertDialog dialog = builder.create();
		// Every close (a note heard, Cancel or Back) stops the recording; clearing the field after
		// stopping means the recorder is stopped at most once.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (mTuneRecorder != null) {
					mTuneRecorder.stop();
					mTuneRecorder = null;
				}
			}
		});
		dialog.show();
		
		// The recorder is created only after the dialog is showing, so any later dismissal finds
		// it set and stops it.
		mTuneRecorder = new NoteMicRecorder(true);
		
		mTuneRecorder.setNotifier(new NoteNotifier() {
			// The recorder keeps reporting until it is stopped, so this flag makes only the first
			// recognised note count.
			private boolean mAlreadyDone = false;

			@Override
			public void notePlayed(int cents) {
				// A value of -1 is treated as "no note heard" and ignored.
				if (cents != -1 &&
					!mAlreadyDone) {
					mAlreadyDone = true;
					// Keeps the deviation within the semitone and folds values above 50 down: 6940
					// gives 40, while 6970 gives 70 and then -30.
					int newTuning = cents % 100;
					if (newTuning > 50) {
						newTuning -= 100;
					}
					
					final int finalTuning = newTuning;
					
					// The work is posted to the UI thread because setTuningAndWarn shows a dialog
					// and updateUI changes views.
					runOnUiThread(new Runnable() {							
						@Override
						public void run() {
							setTuningAndWarn(finalTuning);	
							// Dismissing also stops the recorder (see the dismiss listener).
							dialog.dismiss();
							updateUI();
						}
					});
				}
			}
		});
		// Started only after the notifier is set, so no note is missed.
		mTuneRecorder.start();
	}
	
	/**
	 * Show a dialog to set the transposing instrument
	 * 
	 * @param v	the calling view
	 */
	public void setTransposingInstrument(View v) {
		// Check current
		int current = GameConfiguration.getInstance().getInstrumentTonality();
		AlertDialog.Builder builder=new AlertDialog.Builder(SettingsActv.this);
		builder
		.setNegativeButton("Cancel", null)
		.setCancelable(true)
		.setTitle("Transposing Instrument")
		.setSingleChoiceItems(mTransposingInstruments, current, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(
					DialogInterface dialog, int which) {
				// The picked row index is stored as the tonality, matching the indexing in
				// updateUI.
				GameConfiguration.getInstance().setInstrumentTonality(which, v.getContext());
				// All done
				updateUI();
				dialog.dismiss();
			}

		});
		
		AlertDialog d = builder.create();
		d.show();
	}
	
	////////////////////////////////////////////////////////////////////////
	/**
	 * Update user interface from current game setting
	 */
	private void updateUI() {
		// For example, an offset of 0 displays "440 Hz (cents: 0)".
		int hz = (int) Math.round(PitchConverter.absoluteCentToHertz(MusicEngine.A440_cents + GameConfiguration.getInstance().getTuning()));
		mTuneText.setText(String.format("%d Hz (cents: %d)", 
				hz, GameConfiguration.getInstance().getTuning()));
	
		// Set the instrument name
		int transposeHt = GameConfiguration.getInstance().getInstrumentTonality();
		mInstrumentText.setText(String.format("Instrument in %s",
				mTransposingInstruments[transposeHt]));
		
		// The stored note-names setting is an index into NoteNames.values().
		mNoteNamesText.setText(MusicEngine.NoteNames.values()[GameConfiguration.getInstance().getNoteNames()].toString());
		mVoiceDescriptionText.setText(GameConfiguration.getInstance().isVoiceDescriptionActive()? "Active" : "Muted voice: text only");
		mPhrasePauseText.setText(GameConfiguration.getInstance().getPhrasePauseFactor().toString());
		SoundTheme.Theme currentSoundTheme = GameConfiguration.getInstance().getSoundTheme();
		mSoundNotificationsText.setText(currentSoundTheme.toString());
		mHearAnswerModeText.setText(GameConfiguration.getInstance().getHearAnswerMode().toString());
	}
	
	/**
	 * Clear all the user's settings
	 * 
	 * @param v the calling view
	 */
	public void clearPreferences(View v) {
		// Clears all stored settings; updateUI then shows whatever defaults the configuration
		// reports.
		GameConfiguration.getInstance().clear(this);
		updateUI();
	}

	////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
	    // The Up arrow enabled in onCreate closes this screen.
	    case android.R.id.home:
			finish();
			result = true;
	    	break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
	    
	    return result;
	}

	////////////////////////////////////////////////////////////////////////
	public void clearScores(View v) {
		AlertDialog.Builder builder=new AlertDialog.Builder(SettingsActv.this);
		builder
		.setMessage("Clear all the best scores and stars ?")
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {						
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Runs only on Ok; no updateUI is needed because this screen shows no scores.
				GameConfiguration.getInstance().clearBestScores(v.getContext());
			}
		})
		.setNegativeButton("No", null)
		.setCancelable(true)
		.setTitle("Clear scores");
		
		AlertDialog d = builder.create();
		d.show();
	}

	public void clearTutorials(View v) {
		// The clear happens immediately; the dialog that follows only confirms it.
		GameConfiguration.getInstance().clearTutorials(this);
		
		AlertDialog.Builder builder=new AlertDialog.Builder(SettingsActv.this);
		builder
		.setMessage("Done ! The tutorials will be shown once again.")
		.setPositiveButton("Ok", null)
		.setCancelable(true)
		.setTitle("Show tutorials");
		
		AlertDialog d = builder.create();
		d.show();
	}
	
	/**
	 * Sets whether notes should be shown with C/D/E or Do/Re/Mi
	 * @param v
	 */
	public void noteNames(View v) {
		String [] values = {
				"C, D, E, F, G...",
				"Do, Re, Mi, Fa, Sol..."
		};

		int current = GameConfiguration.getInstance().getNoteNames();
		AlertDialog.Builder builder=new AlertDialog.Builder(SettingsActv.this);
		builder
		.setNegativeButton("Cancel", null)
		.setCancelable(true)
		.setTitle("Note names")
		.setSingleChoiceItems(values, current, new DialogInterface.OnClickListener() {				
			public void onClick(
					DialogInterface dialog, int which) {

				// Store the selected note naming
				GameConfiguration.getInstance().setNoteNames(which, v.getContext());

				// All done
				updateUI();

				dialog.dismiss();
			}

		});
		
		AlertDialog d = builder.create();
		d.show();
	}
	
	public void setVoiceDescription(View v) {
		// Row 0 is "Active" and row 1 is muted, so which == 0 below maps the row back to the flag.
		int selected = GameConfiguration.getInstance().isVoiceDescriptionActive() ? 0 : 1;
		
		AlertDialog.Builder builder=new AlertDialog.Builder(SettingsActv.this);
		builder
		.setNegativeButton("Cancel", null)
		.setCancelable(true)
		.setTitle("In-game voice")
		.setSingleChoiceItems(new String [] {"Active", "Muted, text only" }, 
				selected, 
				new DialogInterface.OnClickListener() {				
					public void onClick(
							DialogInterface dialog, int which) {

						GameConfiguration.getInstance().setVoiceDescription(which == 0, v.getContext());

						// All done
						updateUI();
						dialog.dismiss();
					}

		});
		
		AlertDialog d = builder.create();
		d.show();
	}
}
