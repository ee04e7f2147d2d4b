/*
 * Integer average and median over a collection of ints; both read from a collection that must be
 * non-empty.
 */
package com.lordavel.practicebox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class Statistics {
	public static int getAvg(Collection<Integer> data) {
		int sum = 0;
		for (int i : data) {
			sum += i;
		}
		
		// Integer division truncates: {1, 2} averages to 1.
		return sum / data.size();
	}
	
	public static int getMedian(Collection<Integer> data) {
		ArrayList<Integer> copy = new ArrayList<Integer>();
		copy.addAll(data);
		Collections.sort(copy);
		// Sorting works on a copy, leaving the input untouched; with an even count, the upper
		// middle is taken: {1, 2, 3, 4} gives 3.
		return copy.get(copy.size() / 2);
	}
}
