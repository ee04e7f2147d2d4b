/*
 * Keeps the guess counts and score of one game: guessMade counts each guess against the current
 * phrase and bonus part and scores correct ones, endOfPhrase adds a streak bonus and moves to the
 * next phrase, nextBonusPart opens a new part, and endOfGame fixes the star count from the overall
 * percent. The counters live in an Intern that getIntern hands out and the Intern constructor
 * takes back. Lite carries just the correct and total counts as a string.
 */
package com.lordavel.practicebox;

import java.util.Arrays;

public class GameScoring {
	
	/**
	 * Light copy of the scoring: only the correct and total guesses
	 *
	 */
	public static class Lite {

		public int mTotalGuesses,
				mCorrectGuesses;

		public Lite() {
		}
		
		public Lite(GameScoring fullScoring) {
			mCorrectGuesses = fullScoring.getCorrectGuesses();
			mTotalGuesses = fullScoring.getTotalGuesses();
		}
		
		@Override
		public String toString() {
			int[] dataArray = new int[]{
					mCorrectGuesses,
					mTotalGuesses,
					};
			
			return Misc.getCommaSeparatedString(dataArray);
		}
		
		public Lite(String data) {
			// Unless the string gives exactly two values, both counts stay at zero.
			int[] dataArray = Misc.parseIntArray(data.split(","));
			if (dataArray.length == 2) {
				mCorrectGuesses = dataArray[0];
				mTotalGuesses = dataArray[1];
			}
		}
		
		public int getNbOfStars() {
			return GameScoring.getNbOfStars(getPercent());
		}
		
		public boolean isSuccess() {
			return getNbOfStars() > 0;
		}
		
		public int getPercent() {
			// Truncates as getGuessesPercent does, so 2 of 3 is 66 in both, and gives 0 with no
			// guesses.
			return mTotalGuesses > 0 ? (int) ((float) (mCorrectGuesses * 100) / mTotalGuesses) : 0;
		}
	}
	
	/**
	 * Holds the whole scoring state; can be given back to GameScoring(Intern)
	 *
	 */
	public static class Intern {
		/**
		 * Both by-bonus arrays start with one slot for part 0 and gain one slot per nextBonusPart
		 * call; the by-phrase arrays start at ten slots and double as phrases run out.
		 */
		public int[] mCorrectGuessesByBonus = new int[]{ 0 };
		public int[] mCorrectByPhrase = new int[10];
		public int[] mGuessesByPhrase = new int[10];
		public int mGameScore = 0;
		public int[] mTotalGuessesByBonus = new int[]{ 0 };
		public int mTotalAnswerTime = 0;
		public int mBonusPart = 0;
		public int mNbOfStars = 0;
	}

	public static final int THREE_STARS_PERCENT = 100;
	public static final int TWO_STARS_PERCENT = 80;
	public static final int ONE_STAR_PERCENT = 60;
	
	private Intern mI;
	
	private static final int PTS_25 = 25;
	private static final int PTS_100 = 100;
	private static final int SCORE_FREE_TIME_DELAY_MS = 500;
	
	/**
	 * Kept outside Intern, so an instance rebuilt from an Intern restarts at phrase 0 with no
	 * streak.
	 */
	private int mCurrentPhraseIndex = 0,
			    mCorrectPhrasesInARow = 0;
	
	private long mGuessTime;
	
	public GameScoring() {
		mI = new Intern();
	}
	
	public GameScoring(Intern i) {
		mI = i;
	}
	
	public Intern getIntern() {
		return mI;
	}
	
	private int getNotePoints() {
		// Part 0 gives 100 points per correct guess, part 2 gives 100 + 2*25 = 150.
		return PTS_100 + PTS_25 * mI.mBonusPart;
	}
	
	public void guessMade(boolean correct) {
		long time = System.nanoTime();
		// Nanoseconds to milliseconds, measured from the last startWaitingGuess or guessMade call.
		int answerTimeMs = (int) ((time - mGuessTime) / 1000000);
		mGuessTime = time;
    	
    	mI.mTotalGuessesByBonus[mI.mBonusPart] += 1;
    	mI.mGuessesByPhrase[mCurrentPhraseIndex] += 1;
    	
    	if (correct) {
    		mI.mTotalAnswerTime += answerTimeMs;
    		
			mI.mCorrectGuessesByBonus[mI.mBonusPart] += 1;
			mI.mCorrectByPhrase[mCurrentPhraseIndex] += 1;
			mI.mGameScore += getNotePoints();
    	}
	}
	
	public void endOfPhrase() {
		if (mI.mCorrectByPhrase[mCurrentPhraseIndex] == mI.mGuessesByPhrase[mCurrentPhraseIndex] &&
				mI.mGuessesByPhrase[mCurrentPhraseIndex] > 1) {
			mCorrectPhrasesInARow += 1;
			// Only phrases with every guess correct and more than one guess extend the streak; for
			// a streak of 2, four guesses in part 0 add 0.5*2*100*4 = 400 points, and the compound
			// assignment narrows the double result to int.
			mI.mGameScore += (0.5 * mCorrectPhrasesInARow * getNotePoints() * mI.mGuessesByPhrase[mCurrentPhraseIndex]);
		}
		else {
			mCorrectPhrasesInARow = 0;
		}
		
		mCurrentPhraseIndex++;
		
		// if needed, it will enlarge the array;
		if (mCurrentPhraseIndex == mI.mCorrectByPhrase.length) {
			// Doubles the arrays when the index reaches their end, 10 slots to 20, so the next
			// guessMade has a slot to count in.
			mI.mCorrectByPhrase = Arrays.copyOf(mI.mCorrectByPhrase, mCurrentPhraseIndex * 2);
			mI.mGuessesByPhrase = Arrays.copyOf(mI.mGuessesByPhrase, mCurrentPhraseIndex * 2);
		}
	}
	
	public void endOfGame() {
		// With no guesses, 0/0 in float is NaN, which the int cast turns into 0, giving zero
		// stars.
		mI.mNbOfStars = getNbOfStars(getGuessesPercent());
	}
	
	public int getBonusPart() {
		return mI.mBonusPart;
	}
	
	public void nextBonusPart() {
		mI.mBonusPart += 1;
		mI.mCorrectGuessesByBonus = Arrays.copyOf(mI.mCorrectGuessesByBonus, mI.mBonusPart + 1);
		mI.mTotalGuessesByBonus = Arrays.copyOf(mI.mTotalGuessesByBonus, mI.mBonusPart + 1);
	}
	
	// by phrase
	public int getCorrectGuesses(int phrase) {
		return mI.mCorrectByPhrase[phrase];
	}

	public int getTotalGuesses(int phrase) {
		return mI.mGuessesByPhrase[phrase];
	}
	
	public int getGuessesPercent(int phrase) {
		return (int) ((float) (getCorrectGuesses(phrase) * 100) / getTotalGuesses(phrase));
	}
	
	// by part
	public int getPartCorrectGuesses() {
		return mI.mCorrectGuessesByBonus[mI.mBonusPart];
	}
	
	public int getPartTotalGuesses() {
		return mI.mTotalGuessesByBonus[mI.mBonusPart];
	}
	
	public int getPartGuessesPercent() {
		return (int) ((float) (getPartCorrectGuesses() * 100) / getPartTotalGuesses());
	}
	
	// global
	public int getCorrectGuesses() {
		return Misc.arraySum(mI.mCorrectGuessesByBonus);
	}

	public int getTotalGuesses() {
		return Misc.arraySum(mI.mTotalGuessesByBonus);
	}
	
	public int getGuessesPercent() {
		return (int) ((float) (getCorrectGuesses() * 100) / getTotalGuesses());
	}
	
	public int getGameScore() {
		return mI.mGameScore;
	}
	
	public int getNbOfStars() {
		return mI.mNbOfStars;
	}
	
	public static int getNbOfStars(int percent) {
		// 100% gives 3 stars, 80% gives 2, 60% gives 1; 59% gives 19/20 = 0, and anything under
		// 40% is clamped from a negative value to 0.
		return Math.max(0, (percent - 40) / 20); 
	}
	
	public boolean isSuccess() {
		return getNbOfStars() > 0;
	}
	
	public int getAvgAnswerTime() {
		// Integer division, so this throws ArithmeticException when no correct guess was made.
		return mI.mTotalAnswerTime / getCorrectGuesses();
	}
	
	public int getCorrectSequenceLength() {
		return mCorrectPhrasesInARow;
	}
	
	public void startWaitingGuess() {
		mGuessTime = System.nanoTime();
	}
	
	private float getTimeScoreFactor(int answerTimeMs) {
		return 1.0f - 0.1f * Math.max(0.0f, answerTimeMs - SCORE_FREE_TIME_DELAY_MS) / 1000.0f;
	}
	
	public int lastPhrase() {
		return mCurrentPhraseIndex - 1;
	}
	
	public int currentPhrase() {
		return mCurrentPhraseIndex;
	}
}
