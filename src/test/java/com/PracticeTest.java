/*
 * Sets two levels won, then enters level select (list 12) once from practice and once from time
 * trial. Each time it checks which levels are visible and picks one. From practice the chosen
 * level leads to the garage; from time trial it leads straight to car select.
 */
package com;

import com.game.core.ui.ItemList;
import com.game.render.GameState;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 8: practice and time trial through level select. */
public class PracticeTest {
    @Test
    public void practiceAndTimeTrialStartTheChosenLevel() throws Exception {
        Phone.start(false);
        // Set before the list opens, so that level select shows rows 0 and 1 and hides row 2
        // onward.
        GameState.levelsWon = 2;
        Phone.choose(40);
        Phone.until("practice", () -> Phone.listId() == 2);
        assertEquals(1, GameState.gameMode);
        Phone.choose(32);
        Phone.until("level select", () -> Phone.listId() == 12);
        ItemList levels = Phone.list();
        assertEquals(12, levels.itemCount());
        assertTrue(levels.getItem(1).visible);
        assertFalse("levels not reached in the career are hidden", levels.getItem(2).visible);
        // Text 14 labels the second level's row, so currentLevel becomes 1.
        Phone.choose(14);
        Phone.until("the garage", () -> GameState.currentScreen == 2);
        assertEquals(1, GameState.currentLevel);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("the main menu", () -> Phone.listId() == 0);

        Phone.choose(40);
        Phone.until("practice", () -> Phone.listId() == 2);
        // Text 54 only switches gameMode to 2 and leaves list 2 on screen, so text 32 can be
        // chosen next.
        Phone.choose(54);
        Phone.until("time trial", () -> GameState.gameMode == 2);
        Phone.choose(32);
        Phone.until("level select", () -> Phone.listId() == 12);
        assertTrue(Phone.list().getItem(1).visible);
        assertFalse(Phone.list().getItem(2).visible);
        Phone.choose(13);
        Phone.until("car select", () -> GameState.currentScreen == 3);
        assertEquals(0, GameState.currentLevel);
        // A new time trial starts with its first trial time at -1.
        assertEquals(-1, GameState.trialTimes[0]);
    }
}
