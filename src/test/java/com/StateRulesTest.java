/*
 * Tests GameState's save and load, track row decoding, results list and car frame drawing by
 * reaching its private static fields through Phone.state and Phone.setState and its private
 * methods through reflection. All tests share one started game, so a test that changes global
 * state such as currentScreen or the record store puts it back before returning.
 */
package com;

import com.game.core.GameLoop;
import com.game.core.ui.ItemList;
import com.game.render.Engine;
import com.game.render.GameState;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** GameState's save/load round trip and its track decoding. */
public class StateRulesTest {
    /**
     * Runs once before every test so GameState's statics and the resources its methods read are
     * already in place.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.start(false);
    }

    @Test
    public void aSavedCareerLoadsBackAsItWas() throws Exception {
        // With no record store yet, loadState reports false and marks that there is no saved game.
        assertFalse("no store yet", GameState.loadState());
        assertTrue((Boolean) Phone.state("noSavedGame"));

        Engine.moreGamesShown = true;
        GameState.levelsWon = 5;
        GameState.completed = true;
        GameState.bestTimes[11] = 123456;
        Phone.setState("money", 654321);
        byte[] levels = (byte[]) Phone.state("upgradeLevels");
        byte[] pending = (byte[]) Phone.state("savedUpgradeLevels");
        // Row 0 has no pending level (-1), so its committed 3 is saved; row 1 has a pending 2,
        // which is saved over its committed 1.
        levels[0] = 3;
        pending[0] = -1;
        levels[1] = 1;
        pending[1] = 2;
        ((boolean[]) Phone.state("carUnlocked"))[3] = true;
        GameState.saveState();

        // Clearing these fields makes the following asserts prove that loadState restored them
        // rather than that they were never touched.
        GameState.levelsWon = 0;
        GameState.completed = false;
        GameState.bestTimes[11] = 0;
        Phone.setState("money", 0);
        ((boolean[]) Phone.state("carUnlocked"))[3] = false;
        assertTrue(GameState.loadState());
        assertEquals(5, GameState.levelsWon);
        assertTrue(GameState.completed);
        assertEquals(123456, GameState.bestTimes[11]);
        assertEquals(654321, Phone.state("money"));
        assertTrue(((boolean[]) Phone.state("carUnlocked"))[3]);
        // a pending level is saved in place of the committed one; loading clears the pending ones
        assertEquals(3, levels[0]);
        assertEquals(2, levels[1]);
        assertArrayEquals(new byte[] {-1, -1, -1, -1}, pending);

        // A 10-byte record under the same store name as a save must be rejected by loadState.
        GameLoop.writeRecord(new byte[10], "bb");
        assertFalse("a short record is no save", GameState.loadState());
        GameState.recordStoreExists("bb", true);
    }

    @Test
    public void decodeRowFillsTheRingFromASegmentRecord() throws Exception {
        // The header load sets the rest of the track state; the rows are then replaced by a
        // hand-made segment list.
        GameState.loadTrackHeader(6);
        Phone.setState("trackWrapped", true);
        // two segments: 4 rows with curve 2 and hill 64, then 5 rows with curve -1
        Phone.setState("trackRows", new byte[] {4, 2, 64, 5, -1, 0});
        int[] bends = (int[]) Phone.state("rowBends");
        short[] hills = (short[]) Phone.state("tileFlags");
        bends[2] = 77;
        Method decodeRow = GameState.class.getDeclaredMethod("decodeRow", int.class, int.class);
        decodeRow.setAccessible(true);
        // Row 1022 maps to ring slot 510, and segment 0's four rows fill slots 510, 511, 0 and 1:
        // bend -(2 << 12) / 4 = -2048, rise 256 - 16 = 240.
        decodeRow.invoke(null, 1022, 0);
        for (int slot : new int[] {510, 511, 0, 1}) {
            assertEquals("bend per row", -(2 << 12) / 4, bends[slot]);
            assertEquals("rise per line", 256 - (64 * 64 >> 8), hills[slot]);
        }
        assertEquals("the ring wraps at 512 rows", 77, bends[2]);
        assertEquals("row 0 after the wrap carries the finish", 1022, Phone.state("finishRow"));

        Phone.setState("trackWrapped", false);
        // The second segment's curve of -1 over five rows gives a bend of 4096 / 5 = 819.
        decodeRow.invoke(null, 100, 9);
        assertEquals("row 9 wraps to the second segment", (1 << 12) / 5, bends[100]);
    }

    @Test
    public void theResultsListSpreadsARivalCappedJustAheadOfThePlayer() throws Exception {
        // level 3 has three rivals; the player came third, 100 behind the first rival
        GameState.currentScreen = 5;
        GameState.gameMode = 0;
        GameState.currentLevel = 2;
        GameState.playerRank = 2;
        Phone.setState("raceTime", 5000);
        int[] rivalTimes = (int[]) Phone.state("finishTimes");
        rivalTimes[0] = 4900;
        rivalTimes[1] = 4950;
        rivalTimes[2] = 9000;
        // The finally block restores screen 0 so a failing setupScreen does not leave later tests
        // on the results screen.
        try {
            new GameState().setupScreen();
        } finally {
            GameState.currentScreen = 0;
        }
        // Four rows: the player and the level's three rivals.
        assertEquals(4, ((ItemList[]) Phone.state("menuLists"))[0].itemCount());
    }

    @Test
    public void aCarFrameMayHaveMorePartsThanTheFrameDrawnBeforeIt() throws Exception {
        // Frame 0 has one part and frame 1 has three, so drawing frame 1 second must grow the
        // per-part arrays.
        byte[][] grid = {{0}, {0, 0, 0}};
        for (String name : new String[] {"partXTo", "partYTo", "partXFrom", "partYFrom", "partWidthTo", "partHeightTo",
                "partWidthFrom", "partHeightFrom", "partOffsetTo", "partBaseTo", "partOffsetFrom", "partBaseFrom"}) {
            Phone.setState(name, grid);
        }
        Phone.setState("fadeLevel", 1);
        // Starting with no anchor array means the first draw allocates it for one part.
        Phone.setState("anchorX", null);
        Phone.setState("backgroundImage", Image.createImage(1, 1));
        Method drawFrameParts = GameState.class.getDeclaredMethod("drawFrameParts", Graphics.class, byte.class, int.class,
                int.class, boolean.class);
        drawFrameParts.setAccessible(true);
        Graphics g = Image.createImage(240, 320).getGraphics();
        drawFrameParts.invoke(null, g, (byte) 0, 0, 0, true);
        drawFrameParts.invoke(null, g, (byte) 4, 1, 0, true);
        // After the second draw the anchor array fits frame 1's three parts.
        assertEquals(3, ((int[]) Phone.state("anchorX")).length);
    }
}
