/*
 * Calls ItemList.loadList directly with menu ids, after setting the GameState and Engine statics
 * the builder reads, and compares the rows it builds with TextTable texts. All tests share one
 * running game, so each test puts back the statics it changes. Rows and texts are both joined with
 * '|', so a mismatch shows the whole list in one message.
 */
package com;

import com.game.core.SpriteCache;
import com.game.core.ui.ItemList;
import com.game.render.Engine;
import com.game.render.GameState;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The branches of Engine.buildMenu, run as ItemList.loadList runs them. */
public class MenuRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start(false);
    }

    /**
     * Joins each row's wrapped lines, then the rows with '|', in the same form as texts so the two
     * strings compare directly.
     */
    private static String rows(ItemList list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.itemCount(); i++) {
            s.append(i > 0 ? "|" : "").append(Phone.row(list, i));
        }
        return s.toString();
    }

    private static String texts(int... ids) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            s.append(i > 0 ? "|" : "").append(SpriteCache.getText(ids[i]));
        }
        return s.toString();
    }

    @Test
    public void careerAndPracticeRowsFollowTheDifficultyAndTheSave() throws Exception {
        // With the flag clear, menu 83 in mode 0 holds only text 36 and menu 93 in mode 1 holds 32
        // and 54. With moreGamesShown set, both menus gain text 52 at the top.
        Engine.moreGamesShown = false;
        GameState.gameMode = 0;
        assertEquals(texts(36), rows(ItemList.loadList(83)));
        GameState.gameMode = 1;
        assertEquals(texts(32, 54), rows(ItemList.loadList(93)));
        GameState.gameMode = 2;
        Engine.moreGamesShown = true;
        assertEquals(texts(52, 32, 54), rows(ItemList.loadList(93)));
        GameState.gameMode = 0;
        assertEquals(texts(52, 36), rows(ItemList.loadList(83)));
        Engine.moreGamesShown = false;
    }

    @Test
    public void levelSelectHidesLevelsNotReachedYet() throws Exception {
        GameState.gameMode = 1;
        GameState.levelsWon = 3;
        ItemList levels = ItemList.loadList(90);
        assertTrue(levels.getItem(2).visible);
        assertFalse(levels.getItem(3).visible);
        // completed overrides levelsWon: row 11, the twelfth level, becomes visible.
        GameState.completed = true;
        assertTrue("a finished career opens every level", ItemList.loadList(90).getItem(11).visible);
        GameState.completed = false;
        // In mode 2 with no level won, only row 0 is visible.
        GameState.gameMode = 2;
        GameState.levelsWon = 0;
        levels = ItemList.loadList(90);
        assertTrue("the time trial always has the first level", levels.getItem(0).visible);
        assertFalse(levels.getItem(1).visible);
        GameState.gameMode = 0;
    }

    @Test
    public void theMainMenuKeepsContinueOnlyWhileAGameIsOn() throws Exception {
        // With screen 2 set, row 0 is text 25 and more games (text 55) moves to row 3.
        // Engine.menuCount follows the more-games row.
        GameState.currentScreen = 2;
        ItemList main = ItemList.loadList(81);
        assertEquals(SpriteCache.getText(25), Phone.row(main, 0));
        assertEquals(3, Engine.menuCount);
        assertEquals(SpriteCache.getText(55), Phone.row(main, 3));
        GameState.levelsWon = 12;
        assertEquals("every level won: nothing to continue", 7, ItemList.loadList(81).itemCount());
        GameState.levelsWon = 0;
        GameState.currentScreen = 0;
        // This is a plain static read, so the 2 comes from the 7-row build just above, where with
        // every level won more games sat at row 2.
        assertEquals(2, Engine.menuCount);
    }

    @Test
    public void moreGamesShowsTextWhenStaticAndTheLinkOtherwise() throws Exception {
        // With the JAD's settings, list 92 has one row whose low 16 flag bits are 25, the link
        // command.
        ItemList wap = ItemList.loadList(92);
        assertEquals(1, wap.itemCount());
        assertEquals(25, (short) ((int[]) Phone.field(ItemList.class, wap, "itemFlags"))[0]);
        Field mode = Engine.class.getDeclaredField("moreGamesMode");
        mode.setAccessible(true);
        // Setting moreGamesMode to "static" makes the rebuilt row plain text: bit 0x10000 of its
        // flags is clear.
        mode.set(null, "static");
        ItemList still = ItemList.loadList(92);
        assertEquals(1, still.itemCount());
        assertEquals(0, ((int[]) Phone.field(ItemList.class, still, "itemFlags"))[0] & 0x10000);
    }
}
