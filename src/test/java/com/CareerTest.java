package com;

import com.game.core.GameLoop;
import com.game.render.Engine;
import com.game.render.GameState;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Job 7: new career and continue career: the store "bb" is written, then read back. */
public class CareerTest {
    @Test
    public void newCareerSavesAndContinueCareerLoadsTheSave() throws Exception {
        Phone.start(false);
        Phone.choose(30);
        Phone.until("the career list", () -> Phone.listId() == 2);
        assertEquals("no save: only new career", 1, Phone.list().itemCount());
        Phone.choose(36);
        Phone.until("car select", () -> GameState.currentScreen == 3);
        byte[] saved = Phone.record("bb");
        assertNotNull(saved);
        assertEquals(129, saved.length);
        assertEquals("levels won", 0, saved[3]);

        // what the game saves along the way (command 27), then back to the menu and on
        Phone.setState("money", 7000);
        GameLoop.enqueueCommand(27, null);
        Phone.until("the save", () -> Phone.record("bb")[8] == (byte) (7000 & 0xff));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("the main menu", () -> Phone.listId() == 0);
        Phone.setState("money", 0);

        Phone.choose(30);
        Phone.until("the career list", () -> Phone.listId() == 2);
        assertEquals("a save: continue and new career", 2, Phone.list().itemCount());
        Phone.choose(52);
        // the career goes on where it was left: car select
        Phone.until("the career screen", () -> GameLoop.getScene() instanceof GameState && GameState.currentScreen == 3);
        assertEquals(7000, Phone.state("money"));
        assertEquals(0, GameState.gameMode);

        // a career with every level won goes on to its end screen (state 7), not the garage
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("the main menu", () -> Phone.listId() == 0);
        Engine.moreGamesShown = true;
        GameState.levelsWon = Engine.levelIds.length;
        GameState.saveState();
        // from practice, its list's continue row (command 21) goes back to the career
        Phone.choose(40);
        Phone.until("the practice list", () -> Phone.listId() == 2);
        Phone.choose(52);
        Phone.until("the end screen", () -> GameLoop.getScene() instanceof GameState && GameState.currentScreen == 7);
    }
}
