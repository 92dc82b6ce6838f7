/*
 * Starts a career race and drives it with keys while reading GameState's private fields by
 * reflection. It checks nitro use, steering, a drift on fire, braking and the rival's movement,
 * then waits up to 90 seconds for the finish. The race must end with the player first, a prize,
 * one level won, and the race time stored as the best time.
 */
package com;

import com.game.core.GameLoop;
import com.game.render.GameState;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 10: the race, from the start to its result screen. */
public class RaceTest {
    /**
     * Goes through Number because the fields read are of different integer types.
     */
    private static int value(String field) throws Exception {
        return ((Number) Phone.state(field)).intValue();
    }

    @Test
    public void aCareerRaceIsDrivenToItsResult() throws Exception {
        Phone.start(false);
        Phone.startCareerRace();
        Phone.until("the start countdown", () -> value("startCountdown") <= 0);
        assertEquals("three nitros", 3, value("ammo"));
        int[] objectDistances = (int[]) Phone.state("objectDistances");
        int rival = -1;
        // Takes the last of the 16 object slots whose type is 3 as the rival.
        for (int i = 0; i < 16; i++) {
            if (((byte[]) Phone.state("objectTypes"))[i] == 3) {
                rival = i;
            }
        }
        assertTrue("a rival is on the track", rival >= 0);
        final int rivalStart = objectDistances[rival];

        int up = Phone.action(Canvas.UP);
        // Four presses of up, with the cooldown zeroed before each one: ammo reads 2, 1, 0, then
        // stays 0 on the fourth press.
        for (int use = 1; use <= 4; use++) {
            Phone.setState("powerCooldown", 0);
            Phone.press(up);
            assertEquals("nitro " + use, Math.max(0, 3 - use), value("ammo"));
        }

        Phone.display().keyPressed(Phone.action(Canvas.LEFT));
        Phone.until("steering left", () -> value("steerInput") < 0);
        Phone.display().keyReleased(Phone.action(Canvas.LEFT));

        // The speed is taken as throttle * maxSpeed >> 8; for example, throttle 128 and maxSpeed
        // 200 give 100, the least speed accepted for a drift.
        Phone.until("speed for a drift", () -> value("throttle") * value("maxSpeed") >> 8 >= 100);
        Phone.press(Phone.action(Canvas.FIRE));
        assertTrue("drift", (Boolean) Phone.state("dragging"));
        Phone.press(Phone.action(Canvas.FIRE));
        assertFalse("drift ends", (Boolean) Phone.state("dragging"));

        // 256 is full throttle, the value the brake must pull down from.
        Phone.until("top speed", () -> value("throttle") == 256);
        // hold keeps the key down for 600 ms without waiting for commands, so braking acts over
        // several ticks.
        Phone.hold(Phone.action(Canvas.DOWN), 600);
        assertTrue("the brake slows the car", value("throttle") < 256);
        final int rivalIndex = rival;
        Phone.until("the rival moves", () -> ((int[]) Phone.state("objectDistances"))[rivalIndex] != rivalStart);

        Phone.until("two laps and the finish", 90000, () -> GameState.currentScreen == 5);
        // The prize and the win count are read after screen 5 appears, because they may arrive a
        // moment later.
        Phone.until("the result screen's prize and level", () -> value("money") > 0 && GameState.levelsWon == 1);
        int time = value("raceTime");
        assertTrue(time > 0);
        assertEquals("the best time", time, GameState.bestTimes[0]);
        assertEquals("first place", 0, GameState.playerRank);
        Phone.until("the result screen", () -> GameLoop.getScene() instanceof GameState);
        Phone.press(Phone.LEFT_SOFT);
        Phone.until("the garage", () -> GameState.currentScreen == 2);
    }
}
