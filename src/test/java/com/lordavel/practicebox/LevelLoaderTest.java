/*
 * Reads levels.xml through LevelLoader and checks the stage and level ids in file order, the flat
 * list against the stages, each level's validity and game type by stage, the level after 1.5, and
 * self-check 1. Two small malformed documents must each make load throw LevelLoader.XMLException.
 */
package com.lordavel.practicebox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The shipped level data and how LevelLoader reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class LevelLoaderTest {

    /**
     * Level loading (job): levels.xml gives the stages and levels in file order, each level loads
     * into its game type and is valid, 1.6 follows 1.5, and self-check 1 passes.
     */
    @Test
    public void shippedLevelsLoadInFileOrder() throws Exception {
        LevelLoader loader = new LevelLoader();
        loader.load(Device.app().getResources().openRawResource(R.raw.levels));

        List<String> stageIds = new ArrayList<>();
        List<String> levelIds = new ArrayList<>();
        List<GameSettings> inStages = new ArrayList<>();
        for (StageSettings stage : loader.getStages()) {
            stageIds.add(stage.mId);
            for (GameSettings level : stage.mLevels) {
                // A level id must begin with its stage id and a dot, so "2.3" belongs to stage
                // "2".
                assertTrue(level.mId, level.mId.startsWith(stage.mId + "."));
                levelIds.add(level.mId);
                inStages.add(level);
            }
        }
        assertEquals(Arrays.asList("1", "2", "3", "4"), stageIds);
        assertEquals(Arrays.asList("1.1", "1.2", "1.3", "1.4", "1.5", "1.6", "2.1", "2.2", "2.3", "2.4",
                "3.1", "3.2", "3.3", "3.4", "4.1", "4.2"), levelIds);
        // Equality and then identity: getLevels holds the same objects as the stages, in the same
        // order.
        assertEquals(inStages, loader.getLevels());
        for (int i = 0; i < inStages.size(); i++) {
            assertSame(inStages.get(i), loader.getLevels().get(i));
        }

        GameSettings.Type[] stageTypes = {GameSettings.Type.Dictation, GameSettings.Type.Sing,
                GameSettings.Type.Recognize, GameSettings.Type.Dictation};
        for (GameSettings level : loader.getLevels()) {
            level.load();
            assertTrue(level.mId, level.isValid());
            // The type comes from the id's first character, so "3.2" gives index 2, Recognize;
            // this works only for single-digit stage ids.
            assertEquals(level.mId, stageTypes[level.mId.charAt(0) - '1'], level.getType());
        }

        StageSettings first = loader.getStages().get(0);
        // Index 4 of stage 1 is level 1.5.
        assertEquals("1.6", first.getNextLevel(first.mLevels.get(4)).mId);

        // The configuration is loaded before self-check 1 runs.
        GameConfiguration.getInstance().load(Device.app());
        MiscTest.selfCheck(1);
    }

    /** Level loading error path: a malformed document or a bad number gives XMLException. */
    @Test
    public void malformedDocumentGivesXmlException() {
        // The first document leaves a level tag unclosed; the second gives bpm a value that is not
        // a number.
        String[] bad = {
                "<levels><stage id=\"1\"><level id=\"1.1\"></stage></levels>",
                "<levels><stage id=\"1\"><level id=\"1.1\" bpm=\"fast\"/></stage></levels>",
        };
        for (String doc : bad) {
            try {
                new LevelLoader().load(new ByteArrayInputStream(doc.getBytes(StandardCharsets.UTF_8)));
                fail("no XMLException for " + doc);
            } catch (LevelLoader.XMLException expected) {
                // the loader reports it
            }
        }
    }
}
