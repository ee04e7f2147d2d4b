/*
 * Plays prerecorded samples through one shared SoundPool, mapping each caller-facing sound ID to a
 * SoundPool sample ID. Instrument notes are keyed by their cents, spoken voice clips by negative
 * base IDs plus an index or value, and game effects by fixed negative IDs. A background thread
 * requests every sample. Load-complete callbacks and that thread's final step meet under the class
 * lock in checkAllLoaded, which sets a flag and runs a listener once every requested sample has
 * reported back. Instances play one ID or, through setNotes, a chord shifted by the tuning read in
 * start, and stop halts every stream they started; loadSamples must have created the pool before
 * anything plays.
 */
package com.lordavel.practicebox;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class MediaFileNotePlayer extends NotePlayer {

	// reserve all negative integers for our own sounds
	// positive integers are reserved for cents sounds
	public static final int ID_NO_SOUND     = 0;
	public static final int ID_GOOD_PHRASE  = -1;
	public static final int ID_BAD_PHRASE   = -2;
	public static final int ID_NEXT_BONUS   = -3;
	public static final int ID_LEVEL_WON    = -4;
	public static final int ID_LEVEL_LOOSE  = -5;
	public static final int ID_TICK		    = -7;
	public static final int ID_STAR_1		= -8;
	public static final int ID_STAR_2		= -9;
	public static final int ID_STAR_3		= -10;
	public static final int ID_SCORE_TICK_1 = -11;
	public static final int ID_SCORE_TICK_2 = -12;
	public static final int ID_NEW_RECORD   = -13;
	public static final int ID_2_GOOD_PHRASE= -14;
	public static final int ID_SILENCE      = -6;
	/**
	 * Voice clips take their base plus an ordinal or value: the third Note constant (ordinal 2)
	 * becomes -1000 + 2 = -998, and an interval of value -3 becomes -2000 - 3 = -2003.
	 */
	public static final int ID_QUALITY      = -5000;
	public static final int ID_CADENCE      = -6000;
	public static final int ID_SCALE        = -4000;
	public static final int ID_DIATONIC_INTERVAL = -3000;
	public static final int ID_INTERVAL     = -2000;
	public static final int ID_NOTE_GUIDO   = -1500;
	public static final int ID_NOTE         = -1000;
	
	private static final int NO_LOOP = 0;
	private static final int MAX_NB_OF_STREAMS = 20;
	private static final int SOUND_QUALITY = 0;
	private static final int NORMAL_PRIORITY = 1;
	private static final int NORMAL_RATE = 1;

	/**
	 * The cents range of the loaded instrument, checked by canPlay; both stay 0 until the loader
	 * thread sets them.
	 */
	private static int mMinCents;
	private static int mMaxCents;
	private static SoundPool mSoundPool;
	/**
	 * Maps a sound ID (cents or a negative ID) to its SoundPool sample ID; loadSamples only starts
	 * loading while this is empty.
	 */
	private static HashMap<Integer, Integer> mSounds = new HashMap<Integer, Integer>();
	/**
	 * Sample IDs returned by load; a set, so the size comparison in checkAllLoaded counts each
	 * sample once.
	 */
	private static Set<Integer> mRequestedSounds = new HashSet<Integer>();
	private static Set<Integer> mLoadedSounds = new HashSet<Integer>();
	/**
	 * Set by the loader thread after its last request, when the count of requested samples is final.
	 */
	private static boolean mIsAllRequested = false;
	/**
	 * Volatile so isAllLoaded can read it without taking the class lock.
	 */
	private static volatile boolean mIsAllLoaded = false;
	private static Runnable mAllLoadedListener = null;
	private static HashMap<MusicEngine.Instrument, String> mInstrumentPrefixes = new HashMap<MusicEngine.Instrument, String>();
	private static HashMap<MusicEngine.Instrument, Integer> mInstrumentMaxCents = new HashMap<MusicEngine.Instrument, Integer>();
	private static HashMap<MusicEngine.Instrument, Integer> mInstrumentMinCents = new HashMap<MusicEngine.Instrument, Integer>();
	/**
	 * Offset subtracted from every note in setNotes; stays 0 until start reads the configuration.
	 */
	private int mTuning;

	/**
	 * Stream IDs returned by play, kept so stop can halt each of them.
	 */
	private ArrayList<Integer> mStreamIds = new ArrayList<Integer>();
	boolean mIsPlaying = false;
	
	// Conversion from cents to sound resource id.
	private static int getResourceId(int soundNumber, String prefix, Context context) {
		
		// For example, prefix "op" and 2100 give "op_2100", looked up as a raw resource;
		// getIdentifier returns 0 when no such resource exists, and this overload passes that on
		// unchecked.
		String fileName = prefix + "_" + soundNumber;
		int res = context.getResources().
	    	    getIdentifier(fileName, "raw", context.getPackageName());
		return res;
	}
	
	private static String asQualityResourceName(String qualityStr) {
		// Replaces every capital M before lowercasing, so a name such as "Mm7" becomes "majm7".
		return qualityStr.replace("M", "maj").toLowerCase();
	}
	
	private static String asIntervalResourceName(int value) {
		// 5 gives "5", and -3 gives "minus3", since resource names cannot hold a minus sign.
		return value >= 0 ? String.format("%d", value) : String.format("minus%d", (-value));
	}
	
	private enum SoundType { 
		note, 
		note_guido, 
		interval,
		diatonic_interval,
		quality, 
		scale, 
		cadence }
	
	/**
	 * Builds "voice_<type>_<value>", e.g. interval -3 gives "voice_interval_minus3"; for interval
	 * types the argument is the interval value itself, not an index. A missing resource throws
	 * with full details, and an out-of-range ordinal throws from values()[ordinal].
	 */
	private static int getResourceId(SoundType sType, int ordinal, Context context) {
		
		String valueStr = null;
		
		switch(sType) {
		case quality:
			valueStr = asQualityResourceName(MusicEngine.Quality.values()[ordinal].name());
			break;
			
		case note:
			valueStr = MusicEngine.Note.values()[ordinal].name().toLowerCase();
			break;
			
		case note_guido:
			valueStr = MusicEngine.Note.values()[ordinal].name().toLowerCase();
			break;

		case scale:
			valueStr = MusicEngine.Scale.values()[ordinal].name().toLowerCase();
			break;
		
		case cadence:
			valueStr = MusicEngine.StdCadence.values()[ordinal].name().toLowerCase();
			break;

		case interval:
			valueStr = asIntervalResourceName(ordinal);
			break;
			
		case diatonic_interval:
			valueStr = asIntervalResourceName(ordinal);
			break;

		default:
			throw new IllegalArgumentException();
		}

		// toString of an enum constant is its name, so the lowercase SoundType names form part of
		// each file name.
		String fileName = String.format("voice_%s_%s", sType.toString(), valueStr);
		int res = context.getResources().
	    	    getIdentifier(fileName, "raw", context.getPackageName());
		if (res == 0)
		{
			String errMsg = String.format("getResourceId: ordinal=%d, sType=%s, valueStr=%s, fileName=%s",
											 ordinal,  sType.toString(),  valueStr,  fileName);
			throw new IllegalArgumentException(errMsg);
		}
		return res;
	}
	
	public static boolean isAllLoaded() {
		return mIsAllLoaded;
	}
	
	/**
	 * Synchronized because loadWav adds to the set under the same lock.
	 */
	public static synchronized int getRequestedCount() { 
		return mRequestedSounds.size();
	}
	
	/**
	 * The listener runs once all samples are loaded, on the thread that completes the loading, or
	 * at once if they already are.
	 */
	public static synchronized void setAllSamplesLoadedListener(Runnable listener) {
		mAllLoadedListener = listener;
		// The whole method holds the class lock, so it cannot interleave with checkAllLoaded:
		// either the flag is already set and the listener runs here, or it is set later and that
		// call sees this listener.
		if (mIsAllLoaded && listener != null)
			listener.run();
	}

	/**
	 * Called with the class locked: sets the all-loaded flag and runs the listener once every
	 * sample has been requested and every requested one has reported back.
	 */
	private static void checkAllLoaded() {
		// mIsAllRequested keeps early completions from ending the wait too soon; for instance, 3
		// requested and 3 loaded while the loop is still issuing requests. !mIsAllLoaded makes the
		// listener run only once.
		if (!mIsAllLoaded && mIsAllRequested && mLoadedSounds.size() == mRequestedSounds.size()) {
			mIsAllLoaded = true;
			// Runs while the class lock is still held, on either the SoundPool callback thread or
			// the loader thread.
			if (mAllLoadedListener != null)
				mAllLoadedListener.run();
		}
	}

	/**
     * Create old (pre-Lollipop) SoundPool object
     */
    @SuppressWarnings("deprecation")
    public static SoundPool createOldSoundPool(){
        return new SoundPool(MAX_NB_OF_STREAMS, AudioManager.STREAM_MUSIC, SOUND_QUALITY);
    }
	
	// load samples on a background thread
	public static void loadSamples(final Context context) {
		// The loader thread fills mSounds, so calls made after loading has begun requesting
		// samples do nothing.
		if (mSounds.isEmpty()) {
			new Thread ( new Runnable() {
				@Override
				public void run() {
					// SoundPool.Builder was added in API 21 (Lollipop)
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						mSoundPool = new SoundPool.Builder()
								.setMaxStreams(MAX_NB_OF_STREAMS)
								.setAudioAttributes(
										new AudioAttributes.Builder()
												.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
												.build())
								.build();
					} else {
						mSoundPool = createOldSoundPool();
					}
					// Registered before any load call so that no completion is missed; status is
					// not examined, so a failed load still counts as reported.
					mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
						@Override
						public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
							synchronized (MediaFileNotePlayer.class) {
								mLoadedSounds.add(sampleId);
								checkAllLoaded();
							}
						}
					});

					// Prefix and cents range for each instrument; only the entry picked below is
					// loaded.
					mInstrumentPrefixes.put(MusicEngine.Instrument.DBassArc, "dba");
					mInstrumentMinCents.put(MusicEngine.Instrument.DBassArc, 2400);
					mInstrumentMaxCents.put(MusicEngine.Instrument.DBassArc, 6900);

					mInstrumentPrefixes.put(MusicEngine.Instrument.DBassPizz, "dbp");
					mInstrumentMinCents.put(MusicEngine.Instrument.DBassPizz, 2400);
					mInstrumentMaxCents.put(MusicEngine.Instrument.DBassPizz, 6000);

					mInstrumentPrefixes.put(MusicEngine.Instrument.Guitar, "g");
					mInstrumentMinCents.put(MusicEngine.Instrument.Guitar, 4100);
					mInstrumentMaxCents.put(MusicEngine.Instrument.Guitar, 7400);
					
					mInstrumentPrefixes.put(MusicEngine.Instrument.Trumpet , "tp");
					mInstrumentMinCents.put(MusicEngine.Instrument.Trumpet, 5700);
					mInstrumentMaxCents.put(MusicEngine.Instrument.Trumpet, 8700);
					
					mInstrumentPrefixes.put(MusicEngine.Instrument.Piano , "p");
					mInstrumentMinCents.put(MusicEngine.Instrument.Piano, 2700);
					mInstrumentMaxCents.put(MusicEngine.Instrument.Piano, 10300);
					
					mInstrumentPrefixes.put(MusicEngine.Instrument.Piano2 , "op");
					mInstrumentMinCents.put(MusicEngine.Instrument.Piano2, 2100);
					mInstrumentMaxCents.put(MusicEngine.Instrument.Piano2, 10400);
					
					// Piano2 spans 2100 to 10400 cents in steps of 100, giving (10400 - 2100) /
					// 100 + 1 = 84 note samples.
					MusicEngine.Instrument instrument = MusicEngine.Instrument.Piano2;

					mMinCents = mInstrumentMinCents.get(instrument);
					mMaxCents = mInstrumentMaxCents.get(instrument);
					// The cents value itself is the sound ID, which setNotes relies on.
					for (int cents = mMinCents; cents <= mMaxCents; cents += 100) {
						loadWav(context, getResourceId(cents, mInstrumentPrefixes.get(instrument), context), cents);
					}
					for(int sound=0; sound < MusicEngine.Note.values().length; ++sound)
					{
						loadWav(context, getResourceId(SoundType.note, sound, context), sound + ID_NOTE);
					}
					for(int sound=0; sound < MusicEngine.Note.values().length; ++sound)
					{
						loadWav(context, getResourceId(SoundType.note_guido, sound, context), sound + ID_NOTE_GUIDO);
					}
					for(int sound=0; sound < MusicEngine.Quality.values().length; ++sound)
					{
						loadWav(context, getResourceId(SoundType.quality, sound, context), sound + ID_QUALITY);
					}
					for(MusicEngine.OrientedInterval i: MusicEngine.OrientedInterval.values())
					{
						loadWav(context, getResourceId(SoundType.interval, i.mValue, context), i.mValue + ID_INTERVAL);
					}
					// Starts at 1, so degree 0 gets no clip.
					for(int sound=1; sound < MusicEngine.DiatonicDegree.values().length; ++sound)
					{
						loadWav(context, getResourceId(SoundType.diatonic_interval, sound, context), sound + ID_DIATONIC_INTERVAL);
					}
					for(MusicEngine.Scale s: MusicEngine.Scale.values())
					{
						loadWav(context, getResourceId(SoundType.scale, s.ordinal(), context), s.ordinal() + ID_SCALE);
					}
					
					for(MusicEngine.StdCadence c: MusicEngine.StdCadence.values())
					{
						loadWav(context, getResourceId(SoundType.cadence, c.ordinal(), context), c.ordinal() + ID_CADENCE);
					}

					loadWav(context, R.raw.silence, ID_SILENCE);

					loadWav(context, R.raw.good_phrase, ID_GOOD_PHRASE);
					loadWav(context, R.raw.bad_phrase, ID_BAD_PHRASE);
					loadWav(context, R.raw.next_bonus, ID_NEXT_BONUS);
					loadWav(context, R.raw.won, ID_LEVEL_WON);
					loadWav(context, R.raw.loose, ID_LEVEL_LOOSE);
					loadWav(context, R.raw.tick, ID_TICK);
					loadWav(context, R.raw.star_1, ID_STAR_1);
					loadWav(context, R.raw.star_2, ID_STAR_2);
					loadWav(context, R.raw.star_3, ID_STAR_3);
					loadWav(context, R.raw.score_tick_1, ID_SCORE_TICK_1);
					loadWav(context, R.raw.new_record, ID_NEW_RECORD);
					loadWav(context, R.raw.alt_good_phrase, ID_2_GOOD_PHRASE);
					// Set after the last request, and checked here too, because every completion
					// may already have arrived before this point.
					synchronized (MediaFileNotePlayer.class) {
						mIsAllRequested = true;
						checkAllLoaded();
					}
				}
			}, "LoadSamples Thread").start();
		}
	}
	
	/**
	 * Synchronized so request bookkeeping cannot race onLoadComplete, which updates mLoadedSounds
	 * under the same lock.
	 */
	static synchronized void loadWav(Context context, int resourceId, int soundId) {
		int sampleId = mSoundPool.load(context, resourceId, NORMAL_PRIORITY);
		mRequestedSounds.add(sampleId);
		mSounds.put(soundId, sampleId);
	}

	/**
	 * Compares raw cents with the loaded range without applying mTuning.
	 */
	public boolean canPlay(int cents) {

		if (cents < mMinCents || cents > mMaxCents)
			return false;

		return true;
	}

	public void playSound(int soundId) {
		
		// An ID missing from mSounds yields null, and unboxing it throws NullPointerException.
		mStreamIds.add(mSoundPool.play(
				mSounds.get(soundId),
				0.9F, 
				0.9F, 
				NORMAL_PRIORITY, 
				NO_LOOP, 
				NORMAL_RATE));
	}

	@Override
	public void setNotes(int[] notes) {
		super.setNotes(notes);
		for (int i = 0; i < mPlayedNotes.length; i++) {
			// With tuning 100, note 6000 plays sample 6000 - 100 = 5900; a result outside the
			// loaded range finds no entry and fails on unboxing.
			int id = mPlayedNotes[i] - mTuning; 
			mStreamIds.add(
				mSoundPool.play(
					mSounds.get(id),  
					0.9F, 
					0.9F, 
					NORMAL_PRIORITY, 
					NO_LOOP, 
					NORMAL_RATE));
		}
		mIsPlaying = true;
	}

	@Override
	public void start() {
		// Read once per start; later tuning changes take effect only at the next start.
		mTuning = GameConfiguration.getInstance().getTuning();
	}

	@Override
	public void stop() {
		// Stops streams from both playSound and setNotes.
		for (Integer id : mStreamIds) 
			mSoundPool.stop(id);
		mStreamIds.clear();
		mIsPlaying = false;
	}
	
	@Override
	public boolean isPlaying() {
		return mIsPlaying;
	}
}
