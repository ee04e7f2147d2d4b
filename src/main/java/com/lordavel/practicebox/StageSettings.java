/*
 * Holds a stage's id, title and description and its levels in play order. Two stages are equal
 * when their ids match, and getNextLevel steps through mLevels by position.
 */
package com.lordavel.practicebox;

import java.util.ArrayList;
import java.util.List;

/**
 * Summary of a stage: game settings of all its levels 
 * 
 */

public class StageSettings {
	public String mId;
	public String mTitle;
	public String mDescription;
	public List<GameSettings> mLevels = new ArrayList<GameSettings>();
	
	@Override
	public boolean equals(Object o) {
		return o.getClass() == getClass() &&
				((StageSettings)o).mId.equals(mId);
	}

	public GameSettings getNextLevel(GameSettings level) {
		// If the level is absent, indexOf returns -1, so the first level is returned; after the
		// last level, the result is null.
		int levelIndex = mLevels.indexOf(level);
		levelIndex++;
		return levelIndex < mLevels.size()? mLevels.get(levelIndex) : null;
	}
}
