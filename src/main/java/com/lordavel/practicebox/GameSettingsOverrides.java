/*
 * Keeps per-level sets of setting overrides, each a map from a setting key to a string value, in a
 * static registry indexed by level id and then by override id. It persists them in one
 * SharedPreferences file. loadAllOverrides must run first: it fills the description formatters and
 * rebuilds the registry from storage, and it does nothing while the registry is non-empty.
 * save(original, changes) fills an override with only the fields that differ, and apply later
 * turns it back into settings by copying the base and writing each stored value onto the copy.
 * getDescription and getCode render the same map as readable text and as the suffix of the
 * overridden settings id.
 */
package com.lordavel.practicebox;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameSettingsOverrides {

	public static final String KEY_VOICES = "Voices";
	public static final String KEY_TEMPO = "Tempo";
	public static final String KEY_MOVE_WEIGHTS = "MoveWeights";
	public static final String KEY_WEIGHTS = "Weights";
	public static final String KEY_PREFIX = "Prefix";
	public static final String KEY_TONALITY = "Tonality";
	public static final String KEY_DEGREES = "Bounds";
	public static final String KEY_START_DEGREES = "StartDegrees";
	public static final String KEY_ANSWER_TIME = "AnswerTime";
	public static final String KEY_TONALITY_TRANSPOSE_INTERVAL = "TonalityTransposeInterval";
	public static final String KEY_TONALITY_TRANSPOSE_PERIOD = "TonalityTransposePeriod";
	public static final String KEY_PHRASES = "Phrases";
	public static final String KEY_NOTES = "Notes";
	public static final String KEY_PATTERN = "Pattern";
	public static final String KEY_TRANSPOSITION = "Transposition";
	public static final String KEY_SHOW_FIRST_NOTE = "ShowFirstNote";

	/**
	 * This order sets the order of getDescription and getCode, so it also shapes built ids. The
	 * transpose period must stay directly after the transpose interval, because its text is joined
	 * onto the interval's description. remove() and saveOverrides() delete only the stored keys
	 * listed here.
	 */
	private static final List<String> mAllKeys = Arrays.asList(KEY_PATTERN, KEY_TRANSPOSITION, KEY_START_DEGREES, KEY_VOICES, KEY_DEGREES, KEY_MOVE_WEIGHTS, KEY_WEIGHTS, KEY_SHOW_FIRST_NOTE, KEY_PREFIX, KEY_NOTES, KEY_PHRASES, KEY_TEMPO, KEY_ANSWER_TIME, KEY_TONALITY, KEY_TONALITY_TRANSPOSE_INTERVAL, KEY_TONALITY_TRANSPOSE_PERIOD);

	/**
	 * Maps each key in mAllKeys to the function that turns its stored value into readable text. It
	 * is filled only inside loadAllOverrides, so describe and getDescription get a null formatter
	 * before that call.
	 */
	private static final HashMap<String, StringTransformer> mFormatters = new HashMap<String, StringTransformer>();

	/**
	 * Registry of every loaded or registered override: level id to a map from override id to the
	 * override. remove drops a level's inner map once it becomes empty.
	 */
	private static HashMap<String, Map<String, GameSettingsOverrides>> mAllOverrides = new HashMap<String, Map<String, GameSettingsOverrides>>();

	/**
	 * Setting key to stored string value. save keeps a key only while its value differs from the
	 * original settings, so an absent key means the base value stands.
	 */
	private HashMap<String, String> mOverridesMap = new HashMap<String, String>();
	private final String mLevelId;
	/**
	 * getNewOverrideId hands out decimal ids and parses the highest existing id with
	 * Integer.parseInt, so a non-numeric id sorting last makes it throw.
	 */
	private String mOverrideId;

	public static final String EXTRA_ID = "com.lordavel.practicebox.GameSettingsOverrides.ID";

	/**
	 * Name of the SharedPreferences file that holds every override, each setting stored as one
	 * string entry.
	 */
	public static final String PREFERENCES_ID = "com.lordavel.practicebox.GameSettingsOverrides";

	private interface StringTransformer {
		public String format(String input, GameSettings settings,
				GameSettingsOverrides overrides);
	}

	/**
	 * Needs loadAllOverrides to have run. The Weights, Bounds and StartDegrees formatters read the
	 * overrides argument to check its own map.
	 */
	public static String describe(String key, String value,
			GameSettings settings, GameSettingsOverrides overrides) {
		return mFormatters.get(key).format(value, settings, overrides);
	}

	/**
	 * Returns the ids of one level's overrides in ascending numeric order, or null when the level
	 * has no entry in the registry. Each id is compared by its Misc.parseInt value with -1 passed
	 * as the default. So ids "10", "2", "0" come out as "0", "2", "10", where a plain string sort
	 * would put "10" before "2".
	 */
	public static List<String> getOrderedOverrides(String levelId) {
		Map<String, GameSettingsOverrides> levelOverrides = mAllOverrides
				.get(levelId);

		if (levelOverrides == null)
			return null;
		List<String> res = new ArrayList<String>();
		res.addAll(levelOverrides.keySet());

		Collections.sort(res, new Comparator<String>() {

			@Override
			public int compare(String lhs, String rhs) {
				return Misc.parseInt(lhs, -1) - Misc.parseInt(rhs, -1);
			}
		});
		return res;
	}

	/**
	 * Next free id for a level: "0" when the level has none, else the highest id plus one, so ids
	 * "0", "2", "10" give "11". The id is worked out from the registry at call time, so two calls
	 * with no register between them return the same id.
	 */
	public static String getNewOverrideId(String levelId) {
		List<String> ids = getOrderedOverrides(levelId);
		if (ids == null)
			return "0";
		return String.valueOf(Integer.parseInt(ids.get(ids.size() - 1)) + 1);
	}

	/**
	 * Turns a degrees string into note names relative to the tonic. The base note comes from this
	 * override's Tonality value when present, else from the settings, and centsToHT converts it
	 * from cents. A standard form containing ">" is described as a range from its first to its
	 * last degree. Any other form lists every degree, joined with ", " and a final " and ".
	 */
	private static String describeDegrees(String input,
			GameSettingsOverrides overrides, GameSettings settings) {
		String standardDegrees = GameSettings.getStandardDegrees(input);
		MusicEngine.AbsoluteDegree[] currentDegrees = GameSettings
				.getAbsoluteDegrees(input, settings.mMaterial.length);
		int baseNoteHT = MusicEngine
				.centsToHT(overrides.mOverridesMap.containsKey(KEY_TONALITY) ? Integer
						.parseInt(overrides.mOverridesMap.get(KEY_TONALITY))
						: settings.mBaseNote);
		String description;
		if (standardDegrees.contains(">")) {
			description = String.format("%s to %s",
					currentDegrees[0].getDescription(settings.mMaterial,
							baseNoteHT),
					currentDegrees[currentDegrees.length - 1]
							.getDescription(settings.mMaterial, baseNoteHT));
		} else {
			String[] valuesStr = new String[currentDegrees.length];
			for (int i = 0; i < currentDegrees.length; i++) {
				valuesStr[i] = currentDegrees[i].getDescription(
						settings.mMaterial, baseNoteHT);
			}
			description = Misc.specialJoin(valuesStr, ", ", " and ");
		}
		return description;
	}

	public static void loadAllOverrides(Context context) {
		// Runs only while the registry is empty, so a second call after a load that found data
		// neither reloads storage nor rebuilds formatters. With nothing stored, the registry stays
		// empty and a later call repeats the setup, which only puts the same formatters again.
		if (mAllOverrides.isEmpty()) {
			// Every key first gets an identity formatter. Each of the sixteen keys is replaced
			// below, so the identity one remains only as a default for a key added to mAllKeys
			// without its own formatter.
			for (String k : mAllKeys) {
				mFormatters.put(k, new StringTransformer() {

					@Override
					public String format(String input, GameSettings settings,
							GameSettingsOverrides overrides) {
						return input;
					}
				});
			}

			mFormatters.put(KEY_NOTES, new StringTransformer() {

				@Override
				public String format(String input, GameSettings settings,
						GameSettingsOverrides overrides) {
					// Only the exact string "1" drops the trailing s after the lowercased material
					// type name.
					return String.format("%s %s%s by phrase", input, settings
							.getMaterialType().toString().toLowerCase(),
							(input.equals("1") ? "" : "s"));
				}
			});
			mFormatters.put(KEY_PHRASES, new StringTransformer() {

				@Override
				public String format(String input, GameSettings settings,
						GameSettingsOverrides overrides) {
					// Only the exact string "1" is singular, so "01" would read "01 phrases".
					return input.equals("1") ? input + " phrase" : input
							+ " phrases";
				}
			});
			mFormatters.put(KEY_TEMPO, new StringTransformer() {

				@Override
				public String format(String input, GameSettings settings,
						GameSettingsOverrides overrides) {
					return input + " bpm";
				}
			});
			mFormatters.put(KEY_ANSWER_TIME, new StringTransformer() {

				@Override
				public String format(String input, GameSettings settings,
						GameSettingsOverrides overrides) {
					// The stored integer is used as an index into AnswerTime.values(); an index
					// outside that array throws.
					return GameSettings.AnswerTime.values()[Integer
							.parseInt(input)].toString() + " answer time";
				}
			});
			mFormatters.put(KEY_TONALITY, new StringTransformer() {

				@Override
				public String format(String input, GameSettings settings,
						GameSettingsOverrides overrides) {
					// The value is in cents and passed to centsNoteName with flat spelling. "0" is
					// shown as "Random tonality" instead of a note name.
					return input
							.equals("0") ? "Random tonality" : "in "
							+ MusicEngine
									.centsNoteName(Integer.parseInt(input),
											false,
											MusicEngine.Alteration.flat);
				}
			});
			mFormatters.put(KEY_TONALITY_TRANSPOSE_PERIOD,
					new StringTransformer() {

						@Override
						public String format(String input,
								GameSettings settings,
								GameSettingsOverrides overrides) {
							// 0 or an unparsable value gives an empty string, 1 gives "each
							// phrase" and 4 gives "each 4 phrases". getDescription appends this
							// text to the interval's description.
							int transposePeriod = Misc.parseInt(input, 0);
							return transposePeriod == 0 ? "" : transposePeriod == 1 ? "each phrase"
									: "each "
											+ input
											+ " phrases";
						}
					});
			mFormatters.put(KEY_TONALITY_TRANSPOSE_INTERVAL,
					new StringTransformer() {

						@Override
						public String format(String input,
								GameSettings settings,
								GameSettingsOverrides overrides) {
							int interval = Misc.parseInt(input, 0);
							// 0 reads "None" and TRANSPOSE_INTERVAL_ALEATORY reads "Random move".
							// Other values are described by describeInterval, and the result is
							// passed through String.format with one empty-string argument.
							return interval == 0 ? "None" : interval == GameSettings.TRANSPOSE_INTERVAL_ALEATORY ? "Random move"
									: "Move "
											+ String
													.format(MusicEngine
															.describeInterval(
																	interval,
																	false), "");
						}
					});
			mFormatters.put(KEY_SHOW_FIRST_NOTE, new StringTransformer() {

				@Override
				public String format(String input, GameSettings settings,
						GameSettingsOverrides overrides) {

					// Boolean.parseBoolean is true only for "true" in any letter case, so every
					// other value reads as not showing the note name.
					return Boolean.parseBoolean(input) ? "Show 1st note name"
							: "Do not show 1st note name";
				}
			});

			mFormatters.put(KEY_MOVE_WEIGHTS, new StringTransformer() {

				@Override
				public String format(String input, GameSettings settings,
						GameSettingsOverrides overrides) {
					// An empty value is read as MoveWeight.Random. Any other value must be an
					// exact constant name or valueOf throws.
					return String.format("%s melody",
							GameSettings.MoveWeight.valueOf(
									input.isEmpty() ? GameSettings.MoveWeight.Random
											.toString() : input).toString());
				}
			});
			mFormatters.put(KEY_WEIGHTS, new StringTransformer() {

				@Override
				public String format(String input, GameSettings settings,
						GameSettingsOverrides overrides) {
					// "Default: " is added when this override stores no Weights key, so the value
					// being described did not come from its map.
					String defaultStr = overrides.mOverridesMap
							.containsKey(KEY_WEIGHTS) ? "" : "Default: ";
					GameSettings.NoteWeight nw = GameSettings.NoteWeight
							.valueOf(input);
					String res;
					switch (nw) {
					case Random:
						res = defaultStr + nw.toString();
						break;
					case Fundamental_more_frequent:
						res = defaultStr
								+ "Only the fundamental is more likely to occur";
						break;
					case Diminished_triad:
						res = defaultStr
								+ "The diminished triad is more likely to occur";
						break;
					case Triad_very_frequent:
						res = defaultStr
								+ "The triad is very likely to occur";
						break;
					// Covers every NoteWeight constant not named above.
					default:
						res = defaultStr + "The triad is more likely to occur";
						break;
					}
					return res;
				}
			});
			mFormatters.put(KEY_DEGREES, new StringTransformer() {

				@Override
				public String format(String input, GameSettings settings,
						GameSettingsOverrides overrides) {
					return describeDegrees(input, overrides, settings);
				}
			});
			mFormatters.put(KEY_START_DEGREES, new StringTransformer() {

				@Override
				public String format(String input, GameSettings settings,
						GameSettingsOverrides overrides) {
					return String.format("Fundamentals %s",
							describeDegrees(input, overrides, settings));
				}
			});
			mFormatters.put(KEY_VOICES, new StringTransformer() {

				@Override
				public String format(String input, GameSettings settings,
						GameSettingsOverrides overrides) {
					return input.equals("1") ? input + " voice" : input
							+ " voices";
				}
			});
			mFormatters.put(KEY_PREFIX, new StringTransformer() {

				@Override
				public String format(String input, GameSettings settings,
						GameSettingsOverrides overrides) {
					// valueOf throws on a name that is not a Prefix constant; save stores
					// prefix.name(), which valueOf accepts.
					GameSettings.Prefix prefix = GameSettings.Prefix
							.valueOf(input);
					String res;
					String materialType = settings.getMaterialType().toString()
							.toLowerCase();
					switch (prefix) {
					case Prefix:
						res = String
								.format("Play the fundamental %s before each phrase",
										materialType);
						break;
					case Suffix:
						res = String
								.format("Play the fundamental %s after each phrase",
										materialType);
						break;
					case Both:
						res = String
								.format("Play the fundamental %s before & after each phrase",
										materialType);
						break;
					default:
						res = String.format(
								"Do not remind the fundamental %s",
								materialType);
						break;
					}
					return res;
				}
			});
			mFormatters.put(KEY_PATTERN, new StringTransformer() {

				@Override
				public String format(String input, GameSettings settings,
						GameSettingsOverrides overrides) {
					String res;
					// An empty pattern means no material restriction and reads "None".
					if (input.isEmpty())
						res = "None";
					else {
						String[] valuesStr = Misc.parsePatternValues(input,
								null);
						Class enumType = null;
						// Chooses which enum the stored pattern values are names of, from the
						// settings' material type. The names are then joined with ", " and a final
						// " or ".
						switch (settings.getMaterialType()) {
						case Interval:
							enumType = MusicEngine.OrientedInterval.class;
							break;
						case Chord:
							enumType = MusicEngine.Quality.class;
							break;
						case Scale:
							enumType = MusicEngine.Scale.class;
							break;
						case Chord_Progression:
							enumType = MusicEngine.StdCadence.class;
							break;
						default:
							break;
						}

						res = String.format("%s %s", settings
								.getMaterialType().toString(), Misc
								.specialJoin(Misc.toStringArray(Misc
										.parseEnumNames(enumType, valuesStr)),
										", ", " or "));
					}
					return res;
				}
			});
			mFormatters.put(KEY_TRANSPOSITION, new StringTransformer() {

				@Override
				public String format(String input, GameSettings settings,
						GameSettingsOverrides overrides) {
					String res;
					if (input.isEmpty())
						res = "None";
					else {
						// Values are parsed as OrientedInterval names and rendered as
						// transposition text, joined with ", " and a final " or ".
						String[] valuesStr = Misc.parsePatternValues(input,
								null);
						res = String.format("Repeat and transpose %s", Misc
								.specialJoin(
										MusicEngine.OrientedInterval.toTranspositionString(
												Misc.parseEnumNames(
														MusicEngine.OrientedInterval.class,
														valuesStr), false), ", ",
										" or "));
					}
					return res;
				}
			});

			// Stored keys have the form "levelId/overrideId/settingKey"
			SharedPreferences p = context.getSharedPreferences(PREFERENCES_ID,
					Context.MODE_PRIVATE);
			// A key must split into exactly three parts or it is skipped. The first key seen for a
			// level and id pair creates and registers the override, and each later key for that
			// pair adds one setting to it.
			for (String key : p.getAll().keySet()) {
				String[] splitKey = key.split("/");
				if (splitKey.length == 3) {
					String levelId = splitKey[0];
					String overrideId = splitKey[1];
					GameSettingsOverrides override = getOverride(levelId,
							overrideId);
					if (override == null) {
						override = new GameSettingsOverrides(levelId,
								overrideId);
						override.register();
					}

					// Entries are read with getString, so a non-string entry in this file would
					// make it throw ClassCastException; both save methods write only strings.
					override.setOverride(splitKey[2],
							p.getString(key, null));
				}
			}
		}
	}

	public static GameSettingsOverrides getOverride(String levelId,
			String overrideId) {
		Map<String, GameSettingsOverrides> map = getOverrides(levelId);
		return map != null ? map.get(overrideId) : null;
	}

	public static void clearPreferences(Context context) {
		// commit writes synchronously. Emptying the registry as well means a later
		// loadAllOverrides finds nothing stored and starts fresh.
		context.getSharedPreferences(PREFERENCES_ID, Context.MODE_PRIVATE)
				.edit().clear().commit();
		mAllOverrides.clear();
	}

	public static void saveAllOverrides(Context context) {

		SharedPreferences p = context.getSharedPreferences(PREFERENCES_ID,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = p.edit();
		// The editor applies clear before the puts, so storage ends up as an exact image of the
		// registry and any stored override no longer registered is dropped. apply then writes in
		// the background.
		editor.clear();
		for (String levelId : mAllOverrides.keySet()) {
			Map<String, GameSettingsOverrides> levelOverrides = mAllOverrides
					.get(levelId);
			for (GameSettingsOverrides o : levelOverrides.values()) {
				for (String k : o.mOverridesMap.keySet()) {
					editor.putString(
							String.format("%s/%s/%s", levelId, o.mOverrideId, k),
							o.mOverridesMap.get(k));
				}
			}
		}
		editor.apply();
	}

	/**
	 * Writes the keys present now. A stored key that was since removed from the map is removed
	 * from storage too.
	 */
	public static void saveOverrides(Context context, GameSettingsOverrides o) {
		SharedPreferences p = context.getSharedPreferences(PREFERENCES_ID,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = p.edit();
		for (String k : mAllKeys) {
			editor.remove(String.format("%s/%s/%s", o.mLevelId, o.mOverrideId, k));
		}
		for (String k : o.mOverridesMap.keySet()) {
			editor.putString(
					String.format("%s/%s/%s", o.mLevelId, o.mOverrideId, k),
					o.mOverridesMap.get(k));
		}
		editor.apply();
	}

	/**
	 * Gives the copy the same level, the same settings and the next free id; it is not in the
	 * registry until register is called. The clone is shallow, which is enough because the map
	 * holds only strings.
	 */
	public static GameSettingsOverrides newCopy(GameSettingsOverrides org) {
		GameSettingsOverrides res = new GameSettingsOverrides(org.mLevelId,
				getNewOverrideId(org.mLevelId));
		res.mOverridesMap = (HashMap<String, String>) org.mOverridesMap.clone();
		return res;
	}

	public GameSettingsOverrides(String levelId, String overrideId) {
		mLevelId = levelId;
		mOverrideId = overrideId;
	}

	@Override
	public boolean equals(Object o) {
		// Two overrides are equal when their level and override ids match, whatever settings they
		// hold.
		return (o.getClass() == getClass())
				&& ((GameSettingsOverrides) o).mLevelId.equals(mLevelId)
				&& ((GameSettingsOverrides) o).mOverrideId.equals(mOverrideId);
	}

	/**
	 * Creates the level's inner map on first use. Registering under an id already taken replaces
	 * the earlier override.
	 */
	public void register() {
		if (!mAllOverrides.containsKey(mLevelId))
			mAllOverrides.put(mLevelId,
					new HashMap<String, GameSettingsOverrides>());

		mAllOverrides.get(mLevelId).put(mOverrideId, this);
	}

	/**
	 * A different object with the same level and id also counts as registered.
	 */
	public boolean isRegistered() {
		return mAllOverrides.containsKey(mLevelId)
				&& mAllOverrides.get(mLevelId).containsKey(mOverrideId);
	}

	/**
	 * The override's level must be in the registry, because its inner map is fetched without a
	 * check. Dropping the level once its map empties makes getNewOverrideId start again at "0".
	 */
	public static void remove(Context context, GameSettingsOverrides o) {
		mAllOverrides.get(o.mLevelId).remove(o.mOverrideId);
		if (mAllOverrides.get(o.mLevelId).size() == 0)
			mAllOverrides.remove(o.mLevelId);

		SharedPreferences p = context.getSharedPreferences(PREFERENCES_ID,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = p.edit();
		// Deletes every possible stored key for this override, whatever its map holds now.
		for (String k : mAllKeys) {
			editor.remove(String.format("%s/%s/%s", o.mLevelId, o.mOverrideId,
					k));
		}
		editor.apply();
	}

	/**
	 * Returns the registry's own inner map, or null for a level with no overrides.
	 */
	public static Map<String, GameSettingsOverrides> getOverrides(String levelId) {
		return mAllOverrides.get(levelId);
	}

	/**
	 * Falls back to the base settings object itself when the level has no override with this id.
	 */
	public static GameSettings getOverridenSettings(GameSettings base,
			String overrideId) {
		GameSettingsOverrides o = getOverride(base.mId, overrideId);
		return o != null ? o.apply(base) : base;
	}

	public void setOverride(String key, String value) {
		mOverridesMap.put(key, value);
	}

	public void clearOverride(String key) {
		mOverridesMap.remove(key);
	}

	public GameSettings apply(GameSettings base) {
		// Refuses to apply one level's overrides to another level's settings.
		if (!base.mId.equals(mLevelId))
			throw new IllegalArgumentException(
					String.format(
							"GameSettingsOverrides.apply: level id mismatch, got: %s, expected: %s",
							base.mId, mLevelId));

		// Works on a new GameSettings built from base by its copy constructor; each stored key is
		// then written onto that object.
		GameSettings res = new GameSettings(base, true);

		// Keys are visited in HashMap order, which is unspecified.
		for (String k : mOverridesMap.keySet()) {
			apply(res, k, mOverridesMap.get(k));
		}

		// For example, base id "lvl" with Tempo 90 and Phrases 3 stored gives
		// "lvl+Phrases:3/Tempo:90", because getCode follows mAllKeys order and not map order.
		res.mId = buildOverriddenId(base);
		return res;
	}

	public String buildOverriddenId(GameSettings base) {
		return base.mId + "+" + getCode();
	}

	private void apply(GameSettings res, String k, String value) {

		// Integer settings go through Integer.parseInt, so a non-numeric value throws
		// NumberFormatException. A key outside this switch throws IllegalArgumentException even
		// when it loaded from storage without error. Both degree keys write the same degrees
		// string.
		switch (k) {
		case KEY_NOTES:
			res.mNbOfNotes = Integer.parseInt(value);
			break;
		case KEY_PHRASES:
			res.mNbOfPhrases = Integer.parseInt(value);
			break;
		case KEY_TEMPO:
			res.mBPM = Integer.parseInt(value);
			break;
		case KEY_TONALITY:
			res.mBaseNote = Integer.parseInt(value);
			break;
		case KEY_ANSWER_TIME:
			res.mAnswerTimeFactor = Integer.parseInt(value);
			break;
		case KEY_TONALITY_TRANSPOSE_INTERVAL:
			res.mTransposeInterval = Integer.parseInt(value);
			break;
		case KEY_TONALITY_TRANSPOSE_PERIOD:
			res.mTransposePeriod = Integer.parseInt(value);
			break;
		case KEY_SHOW_FIRST_NOTE:
			res.mShowFirstNote = Boolean.parseBoolean(value);
			break;
		case KEY_VOICES:
			res.setVoices(Integer.parseInt(value));
			break;
		case KEY_DEGREES:
			res.setDegreesString(value);
			break;
		case KEY_START_DEGREES:
			res.setDegreesString(value);
			break;
		case KEY_MOVE_WEIGHTS:
			res.setMoveWeightsString(value);
			break;
		case KEY_WEIGHTS:
			res.setWeightsString(value);
			break;
		case KEY_TRANSPOSITION:
			res.setTranspositionIntervalsString(value);
			break;
		case KEY_PATTERN:
			res.setMaterialString(value);
			break;
		case KEY_PREFIX:
			res.setPrefix(GameSettings.Prefix.valueOf(value));
			break;
		default:
			throw new IllegalArgumentException(
					"GameSettingsOverrides.apply: unknown key: " + k);
		}
	}

	/**
	 * Stores newValue when the field differs and drops the key otherwise, so a field edited back
	 * to its original value stops being overridden. Returns whether a value was stored.
	 */
	private boolean save(String key, boolean isDifferent, String newValue) {
		boolean changed;
		if (isDifferent) {
			mOverridesMap.put(key, newValue);
			changed = true;
		} else {
			mOverridesMap.remove(key);
			changed = false;
		}
		return changed;
	}

	/**
	 * Brings this override in line with the difference between the original settings and the
	 * edited copy, field by field, and returns true when at least one field differs. On booleans,
	 * |= always evaluates its right side, so each field is still saved or cleared after an earlier
	 * change. Degrees go under Bounds for Dictation levels and under StartDegrees for every other
	 * type.
	 */
	public boolean save(GameSettings originalSettings, GameSettings changes) {
		boolean hasChanges = save(KEY_NOTES,
				originalSettings.mNbOfNotes != changes.mNbOfNotes,
				String.valueOf(changes.mNbOfNotes));
		hasChanges |= save(KEY_PHRASES,
				originalSettings.mNbOfPhrases != changes.mNbOfPhrases,
				String.valueOf(changes.mNbOfPhrases));
		hasChanges |= save(KEY_TEMPO, originalSettings.mBPM != changes.mBPM,
				String.valueOf(changes.mBPM));
		// Stored as an int, which apply parses back with Integer.parseInt.
		hasChanges |= save(KEY_ANSWER_TIME,
				originalSettings.mAnswerTimeFactor != changes.mAnswerTimeFactor,
				String.valueOf((int) changes.mAnswerTimeFactor));
		hasChanges |= save(KEY_TONALITY,
				originalSettings.mBaseNote != changes.mBaseNote,
				String.valueOf(changes.mBaseNote));
		hasChanges |= save(KEY_TONALITY_TRANSPOSE_INTERVAL,
				originalSettings.mTransposeInterval != changes.mTransposeInterval,
				String.valueOf(changes.mTransposeInterval));
		hasChanges |= save(KEY_TONALITY_TRANSPOSE_PERIOD,
				originalSettings.mTransposePeriod != changes.mTransposePeriod,
				String.valueOf(changes.mTransposePeriod));
		String degreeStr = changes.getDegreesString();
		if (originalSettings.getType() == GameSettings.Type.Dictation) {
			hasChanges |= save(KEY_DEGREES,
					!originalSettings.getDegreesString().equals(degreeStr),
					degreeStr);
		} else {
			hasChanges |= save(KEY_START_DEGREES,
					!originalSettings.getDegreesString().equals(degreeStr),
					degreeStr);
		}
		String moveWeightsStr = changes.getMoveWeightsString();
		hasChanges |= save(KEY_MOVE_WEIGHTS,
				!originalSettings.getMoveWeightsString().equals(
						moveWeightsStr), moveWeightsStr);
		String weightsStr = changes.getWeightsString();
		hasChanges |= save(KEY_WEIGHTS,
				!originalSettings.getWeightsString().equals(weightsStr),
				weightsStr);
		hasChanges |= save(KEY_VOICES,
				originalSettings.getVoices() != changes.getVoices(),
				String.valueOf(changes.getVoices()));
		hasChanges |= save(KEY_SHOW_FIRST_NOTE,
				originalSettings.mShowFirstNote != changes.mShowFirstNote,
				String.valueOf(changes.mShowFirstNote));

		GameSettings.Prefix prefix = changes.getPrefix();
		// Prefix constants are compared by identity. The name is stored because apply and the
		// formatter read it back with valueOf.
		hasChanges |= save(KEY_PREFIX,
				originalSettings.getPrefix() != prefix, prefix.name());
		String transpositionString = changes.getTranspositionIntervalsString();
		hasChanges |= save(
				KEY_TRANSPOSITION,
				!originalSettings.getTranspositionIntervalsString().equals(
						transpositionString), transpositionString);
		String materialString = changes.getMaterialString();
		hasChanges |= save(KEY_PATTERN,
				originalSettings.getMaterialString().equals(materialString) ? false
						: true, materialString);

		return hasChanges;
	}

	/**
	 * Builds one readable phrase per stored key in mAllKeys order and joins them with " / ". With
	 * Tempo 90 and Phrases 3 stored, it returns "3 phrases / 90 bpm". A transpose period with no
	 * stored interval becomes an entry of its own.
	 */
	public String getDescription(GameSettings settings) {
		List<String> overrideDescriptions = new ArrayList<String>();
		for (String k : mAllKeys) {
			String value = mOverridesMap.get(k);
			if (value != null) {
				// The transpose period is appended to the transpose interval's description, when
				// that one is overridden too
				if (k.equals(KEY_TONALITY_TRANSPOSE_PERIOD)
						&& mOverridesMap.containsKey(KEY_TONALITY_TRANSPOSE_INTERVAL)) {
					// The last entry is the interval's text, because the interval comes right
					// before the period in mAllKeys and is stored here. Interval 0 with period 2
					// yields "None each 2 phrases".
					String transposeString = overrideDescriptions
							.get(overrideDescriptions.size() - 1);
					transposeString += " "
							+ mFormatters.get(k).format(value, settings, this);
					overrideDescriptions.set(overrideDescriptions.size() - 1,
							transposeString);
				} else
					overrideDescriptions.add(mFormatters.get(k).format(value,
							settings, this));
			}
		}
		return TextUtils.join(" / ", overrideDescriptions);
	}

	/**
	 * Encodes each stored key as "key:value" in mAllKeys order, joined with "/". The result is
	 * empty when nothing is stored, and keys outside mAllKeys are left out.
	 */
	public String getCode() {
		List<String> overrideCodes = new ArrayList<String>();
		for (String k : mAllKeys) {
			String value = mOverridesMap.get(k);
			if (value != null) {
				overrideCodes.add(String.format("%s:%s", k, value));
			}
		}
		return TextUtils.join("/", overrideCodes);
	}

	public String getId() {
		return mOverrideId;
	}
}
