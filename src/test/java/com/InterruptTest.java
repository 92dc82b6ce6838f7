package com;

import com.game.core.GameLoop;
import com.game.render.Engine;
import com.game.render.GameState;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Jobs 11 and 12: pause and resume, and leaving a race for the main menu. */
public class InterruptTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start(false);
    }

    private static int loopState() throws Exception {
        Field state = GameLoop.class.getDeclaredField("gameState");
        state.setAccessible(true);
        return state.getInt(null);
    }

    @Test
    public void hidingPausesTheRaceAndAKeyAfterShowingGoesOn() throws Exception {
        Phone.startCareerRace();
        Phone.display().setCurrent(new Form("call"));
        Phone.until("the pause", () -> loopState() == 3);
        int time = (Integer) Phone.state("raceTime");
        Thread.sleep(500);
        assertEquals("the race stands still", time, Phone.state("raceTime"));

        Phone.display().setCurrent(GameLoop.canvas);
        Phone.until("press any key to continue", () -> loopState() == 4);
        // the command thread stands still while paused, so the key goes in without waiting
        Phone.display().keyPressed(Phone.action(javax.microedition.lcdui.Canvas.FIRE));
        // a running race is left through command 8 on the way back
        Phone.until("the main menu", () -> Phone.listId() == 0);
        assertEquals(2, loopState());
    }

    @Test
    public void theRightKeyLeavesTheRaceForTheMainMenu() throws Exception {
        Phone.startCareerRace();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("the main menu", () -> Phone.listId() == 0);
        assertEquals(2, Engine.screenState);
        assertEquals("a game to continue", 8, Phone.list().itemCount());
        assertEquals(1, GameState.currentScreen);
    }
}
