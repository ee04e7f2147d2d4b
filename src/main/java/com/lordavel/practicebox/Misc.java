package com.lordavel.practicebox;

import android.graphics.Bitmap;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers shared by the game: parsing of level strings, enum name lists and small int
 * array operations.
 */
public final class Misc {

	private Misc() {
	}

	/**
	 * Parses a list such as "{1_1,1_3}", "[0,?]" or "Major" (braces or brackets optional) into its
	 * items, trimmed, in order and with duplicates. "?" becomes the placeholder "777", and "a>b" is
	 * expanded to every label from a to b in allValues order, e.g. "{1_1>2_1}" gives 1_1 to 1_7
	 * then 2_1 for a seven-note scale.
	 * @param s string to parse
	 * @param allValues ordered labels used to expand ranges, or null
	 * @return a new array, empty for "{}" or ""
	 */
	public static String[] parsePatternValues(String s, String[] allValues) {
		s = s.trim();
		if (s.length() >= 2 && ((s.startsWith("{") && s.endsWith("}")) || (s.startsWith("[") && s.endsWith("]"))))
			s = s.substring(1, s.length() - 1);
		List<String> res = new ArrayList<String>();
		for (String item : s.split(",")) {
			item = item.trim();
			int sep = item.indexOf('>');
			int from = -1, to = -1;
			if (sep > 0 && allValues != null) {
				from = findIndexOf(allValues, item.substring(0, sep).trim());
				to = findIndexOf(allValues, item.substring(sep + 1).trim());
			}
			if (from != -1 && to != -1) {
				int step = from <= to ? 1 : -1;
				for (int i = from; i != to + step; i += step)
					res.add(allValues[i]);
			}
			else if (item.equals(PatternGenerator.XML_SPECIAL_PLACEHOLDER))
				res.add(String.valueOf(PatternGenerator.PLACEHOLDER_INT));
			else if (!item.isEmpty())
				res.add(item);
		}
		return res.toArray(new String[res.size()]);
	}

	/**
	 * Converts constant names (name(), not toString()) to enum values, keeping their order.
	 * @param type enum class; null gives an empty array
	 * @param names constant names, may be null (empty array)
	 * @return the matching constants
	 * @throws IllegalArgumentException if a name is not a constant of type
	 */
	@SuppressWarnings("unchecked")
	public static <E extends Enum<E>> E[] parseEnumNames(Class<E> type, String[] names) {
		if (type == null)
			return (E[]) new Enum[0];
		E[] res = (E[]) Array.newInstance(type, names == null ? 0 : names.length);
		for (int i = 0; i < res.length; i++)
			res[i] = Enum.valueOf(type, names[i].trim());
		return res;
	}

	/**
	 * Parses each string with parseInt, 0 for the invalid ones.
	 * @param values strings to parse
	 * @return a new array of the same length
	 */
	public static int[] parseIntArray(String[] values) {
		return parseIntArray(values, 0);
	}

	/**
	 * Parses each string with parseInt.
	 * @param values strings to parse
	 * @param defaultValue value for the strings that are not integers
	 * @return a new array of the same length
	 */
	public static int[] parseIntArray(String[] values, int defaultValue) {
		int[] res = new int[values.length];
		for (int i = 0; i < values.length; i++)
			res[i] = parseInt(values[i], defaultValue);
		return res;
	}

	/**
	 * @param s string to parse, surrounding spaces ignored
	 * @param defaultValue returned if s is null or not an integer
	 * @return the parsed value
	 */
	public static int parseInt(String s, int defaultValue) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException | NullPointerException e) {
			return defaultValue;
		}
	}

	/**
	 * @return index of the first element equal (equals, null-safe) to v, -1 if none
	 */
	public static int findIndexOf(String[] a, String v) {
		for (int i = 0; i < a.length; i++) {
			if (v == null ? a[i] == null : v.equals(a[i]))
				return i;
		}
		return -1;
	}

	/**
	 * @return index of the first element equal to v, -1 if none
	 */
	public static int findIndexOf(boolean[] a, boolean v) {
		for (int i = 0; i < a.length; i++) {
			if (a[i] == v)
				return i;
		}
		return -1;
	}

	/**
	 * @return index of the first element equal to v, -1 if none
	 */
	public static int findIndexOf(int[] a, int v) {
		for (int i = 0; i < a.length; i++) {
			if (a[i] == v)
				return i;
		}
		return -1;
	}

	/**
	 * @param v searched string, may be null
	 * @return index of v in list, -1 if absent
	 */
	public static int findStringIndex(List<String> list, String v) {
		return list.indexOf(v);
	}

	/**
	 * @return toString() of each element (so display text for enums), "null" for null ones
	 */
	public static String[] toStringArray(Object[] a) {
		String[] res = new String[a.length];
		for (int i = 0; i < a.length; i++)
			res[i] = String.valueOf(a[i]);
		return res;
	}

	/**
	 * @return name() of every constant of type, by ordinal
	 */
	public static <E extends Enum<E>> String[] enumNames(Class<E> type) {
		return enumNames(type, type.getEnumConstants());
	}

	/**
	 * @param type class of the values, only used for typing
	 * @return name() of each of the given values, in their order
	 */
	public static <E extends Enum<E>> String[] enumNames(Class<E> type, E[] values) {
		String[] res = new String[values.length];
		for (int i = 0; i < values.length; i++)
			res[i] = values[i].name();
		return res;
	}

	/**
	 * @return toString() of every constant of type, by ordinal, parallel to enumNames(type)
	 */
	public static <E extends Enum<E>> String[] enumStrings(Class<E> type) {
		return toStringArray(type.getEnumConstants());
	}

	/**
	 * Joins with sep, except lastSep between the last two: ["C","E","G"], ", ", " and " gives
	 * "C, E and G".
	 */
	public static String specialJoin(String[] a, String sep, String lastSep) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.length; i++) {
			if (i > 0)
				sb.append(i == a.length - 1 ? lastSep : sep);
			sb.append(a[i]);
		}
		return sb.toString();
	}

	/**
	 * @return the values joined by "," without spaces, e.g. "3,5", read back by parseIntArray
	 */
	public static String getCommaSeparatedString(int[] a) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.length; i++) {
			if (i > 0)
				sb.append(',');
			sb.append(a[i]);
		}
		return sb.toString();
	}

	/**
	 * @return sum of the elements
	 */
	public static int arraySum(int[] a) {
		int sum = 0;
		for (int v : a)
			sum += v;
		return sum;
	}

	/**
	 * Element-wise product scaled by factor; a and b are left unchanged.
	 * @return a new array of a's length with a[i] * b[i] * factor (0 where b is shorter)
	 */
	public static int[] arrayMultiply(int[] a, int[] b, int factor) {
		int[] res = new int[a.length];
		for (int i = 0; i < a.length; i++)
			res[i] = i < b.length ? a[i] * b[i] * factor : 0;
		return res;
	}

	/**
	 * @return a copy of a with every oldValue replaced by newValue; a is left unchanged
	 */
	public static int[] arrayReplace(int[] a, int oldValue, int newValue) {
		int[] res = a.clone();
		for (int i = 0; i < res.length; i++) {
			if (res[i] == oldValue)
				res[i] = newValue;
		}
		return res;
	}

	/**
	 * @param length number of leading elements checked, the rest is ignored
	 * @return true if two of the first length elements are equal
	 */
	public static boolean hasDoubles(int[] a, int length) {
		for (int i = 0; i < length; i++) {
			for (int j = i + 1; j < length; j++) {
				if (a[i] == a[j])
					return true;
			}
		}
		return false;
	}

	/**
	 * Reverses a in place: {0,2,4,7} becomes {7,4,2,0}.
	 */
	public static void invert(int[] a) {
		for (int i = 0, j = a.length - 1; i < j; i++, j--) {
			int t = a[i];
			a[i] = a[j];
			a[j] = t;
		}
	}

	/**
	 * Goes up then back down without repeating the top: {0,4,7} gives {0,4,7,4,0}.
	 * @return a new array of length 2n-1
	 */
	public static int[] upNDown(int[] a) {
		int n = a.length;
		int[] res = new int[Math.max(2 * n - 1, 0)];
		for (int i = 0; i < res.length; i++)
			res[i] = a[i < n ? i : 2 * n - 2 - i];
		return res;
	}

	/**
	 * Goes down then back up without repeating the bottom: {0,4,7} gives {7,4,0,4,7}.
	 * @return a new array of length 2n-1
	 */
	public static int[] downNUp(int[] a) {
		int n = a.length;
		int[] res = new int[Math.max(2 * n - 1, 0)];
		for (int i = 0; i < res.length; i++)
			res[i] = a[i < n ? n - 1 - i : i - n + 1];
		return res;
	}

	/**
	 * Rotates a in place, one step at a time: a positive step moves the first value to the end
	 * raised by octave, a negative one moves the last value to the front lowered by octave.
	 * {0,4,7}, 1, 12 gives {4,7,12}; {0,4,7}, -1, 12 gives {-5,0,4}.
	 */
	public static void rotate(int[] a, int steps, int octave) {
		int n = a.length;
		if (n == 0)
			return;
		for (; steps > 0; steps--) {
			int first = a[0];
			System.arraycopy(a, 1, a, 0, n - 1);
			a[n - 1] = first + octave;
		}
		for (; steps < 0; steps++) {
			int last = a[n - 1];
			System.arraycopy(a, 0, a, 1, n - 1);
			a[0] = last - octave;
		}
	}

	/**
	 * @return n with its English ordinal suffix: "1st", "2nd", "3rd", "4th", "11th", "21st", "-1st"
	 */
	public static String getOrdinal(int n) {
		int abs = Math.abs(n);
		String suffix = "th";
		if (abs % 100 < 11 || abs % 100 > 13) {
			switch (abs % 10) {
			case 1:
				suffix = "st";
				break;
			case 2:
				suffix = "nd";
				break;
			case 3:
				suffix = "rd";
				break;
			default:
				break;
			}
		}
		return n + suffix;
	}

	/**
	 * Collapses runs of dots into one and removes leading and trailing dots: ".Bob..John." gives
	 * "Bob.John".
	 */
	public static String removeExtraDots(String s) {
		return s.replaceAll("\\.+", ".").replaceAll("^\\.|\\.$", "");
	}

	/**
	 * Tints a mutable bitmap in place: every pixel keeps its alpha and takes the RGB of color.
	 * @param bm bitmap decoded with inMutable set
	 * @param color ARGB color whose alpha is ignored
	 */
	public static void changeColor(Bitmap bm, int color) {
		int w = bm.getWidth(), h = bm.getHeight();
		int[] pixels = new int[w * h];
		bm.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = (pixels[i] & 0xFF000000) | (color & 0x00FFFFFF);
		bm.setPixels(pixels, 0, w, 0, 0, w, h);
	}
}
