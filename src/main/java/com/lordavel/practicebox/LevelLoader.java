package com.lordavel.practicebox;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Reads the level data (res/raw/levels.xml) into stages and levels. The document looks like
 * <pre>
 * &lt;levels&gt;
 *   &lt;stage id="1" title="..." description="..."&gt;
 *     &lt;level id="1.1" title="..." material="Scale:Major" degrees="{1_1&gt;1_3}/Linear/Random" .../&gt;
 *   &lt;/stage&gt;
 * &lt;/levels&gt;
 * </pre>
 * Stages and levels keep the document order. Every level attribute except id is optional, and an
 * absent one keeps the GameSettings default; an absent unlockCondition leaves the level unlocked.
 */
public class LevelLoader {

	/**
	 * Thrown when the level document cannot be read or is malformed
	 */
	public static class XMLException extends Exception {
		public XMLException(Throwable cause) {
			super(cause);
		}
	}

	/** all the levels of all the stages, in document order */
	private List<GameSettings> mLevels = new ArrayList<GameSettings>();
	/** all the stages, in document order */
	private List<StageSettings> mStages = new ArrayList<StageSettings>();

	/**
	 * Parses the whole document and builds the stages and their levels. Pattern strings are only
	 * stored into their generators: GameSettings.load() parses them on each game's own copy.
	 * @param stream level document
	 * @throws XMLException if the document is malformed or a number does not parse
	 */
	public void load(InputStream stream) throws XMLException {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream).getDocumentElement();
			NodeList stages = root.getElementsByTagName("stage");
			for (int i = 0; i < stages.getLength(); i++) {
				Element e = (Element)stages.item(i);
				StageSettings stage = new StageSettings();
				stage.mId = e.getAttribute("id");
				stage.mTitle = e.getAttribute("title");
				stage.mDescription = e.getAttribute("description");
				NodeList levels = e.getElementsByTagName("level");
				for (int j = 0; j < levels.getLength(); j++) {
					GameSettings level = readLevel((Element)levels.item(j));
					stage.mLevels.add(level);
					mLevels.add(level);
				}
				mStages.add(stage);
			}
		} catch (ParserConfigurationException | SAXException | IOException | NumberFormatException e) {
			throw new XMLException(e);
		}
	}

	/**
	 * Gets all the levels of the loaded document
	 * @return all the levels, in document order
	 */
	public List<GameSettings> getLevels() {
		return mLevels;
	}

	/**
	 * Gets all the stages of the loaded document, each holding its levels
	 * @return all the stages, in document order
	 */
	public List<StageSettings> getStages() {
		return mStages;
	}

	/**
	 * Builds a level; only the attributes present replace the GameSettings defaults
	 * @param e level element
	 * @return the level, not loaded
	 */
	private static GameSettings readLevel(Element e) {
		GameSettings s = new GameSettings();
		s.mId = e.getAttribute("id");
		s.mTitle = get(e, "title", s.mTitle);
		s.mDescription = get(e, "description", s.mDescription);
		if (e.hasAttribute("unlockCondition")) {
			s.mUnlockCondition = e.getAttribute("unlockCondition").split(",");
		}
		s.mBPM = Integer.parseInt(get(e, "bpm", "" + s.mBPM));
		s.mNbOfNotes = Integer.parseInt(get(e, "nbOfNotes", "" + s.mNbOfNotes));
		s.mNbOfPhrases = Integer.parseInt(get(e, "nbOfPhrases", "" + s.mNbOfPhrases));
		s.mBaseNote = Integer.parseInt(get(e, "baseNote", "" + s.mBaseNote));
		s.mTransposePeriod = Integer.parseInt(get(e, "transposePeriod", "" + s.mTransposePeriod));
		s.mTransposeInterval = Integer.parseInt(get(e, "transposeInterval", "" + s.mTransposeInterval));
		s.mWinningPercent = Integer.parseInt(get(e, "winningPercent", "" + s.mWinningPercent));
		s.mAnswerTimeFactor = Float.parseFloat(get(e, "answerTimeFactor", "" + s.mAnswerTimeFactor));
		s.mShowFirstNote = Boolean.parseBoolean(get(e, "showFirstNote", "" + s.mShowFirstNote));
		s.mIsPracticeMode = Boolean.parseBoolean(get(e, "isPracticeMode", "" + s.mIsPracticeMode));
		s.mBonusBPMIncrement = Integer.parseInt(get(e, "bonusBpmIncrement", "" + s.mBonusBPMIncrement));
		s.mBonusNoteFactor = Float.parseFloat(get(e, "bonusNoteFactor", "" + s.mBonusNoteFactor));
		s.mBonusNbOfPhrases = Integer.parseInt(get(e, "bonusNbOfPhrases", "" + s.mBonusNbOfPhrases));
		s.mBonusWinningPercent = Integer.parseInt(get(e, "bonusWinningPercent", "" + s.mBonusWinningPercent));
		s.mMaterialString = get(e, "material", s.mMaterialString);
		s.mDegreeString = get(e, "degrees", s.mDegreeString);
		// an absent string gives no generator
		s.mPatterns = PatternGenerator.create(get(e, "patterns", null), PatternGenerator.Mode.Pattern);
		s.mMaterialPatterns = PatternSequenceGenerator.create(get(e, "materialPatterns", null));
		s.mTranspositionPatterns = PatternGenerator.create(get(e, "transpositionPatterns", null),
				PatternGenerator.Mode.Transposition);
		return s;
	}

	/**
	 * Gets an attribute as it is written, or the default when it is absent
	 */
	private static String get(Element e, String name, String defaultValue) {
		return e.hasAttribute(name) ? e.getAttribute(name) : defaultValue;
	}
}
