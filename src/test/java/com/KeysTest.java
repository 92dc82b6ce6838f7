/*
 * Puts a recording scene in place of the game's own scene and feeds raw key presses and touches
 * through the emulator's display. Each test then checks which key numbers reach the scene. The
 * static list collects the callbacks as they arrive from the game's threads, and each helper
 * clears it before it presses anything.
 */
package com;

import com.game.core.GameLoop;
import com.game.core.Scene;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The key mapping of MainCanvas and GameLoop, from the phone's key codes to the scene's keys. */
public class KeysTest {
    /**
     * Static, so the anonymous scene built for each test and the static helpers share one list.
     */
    private static final List<Integer> keys = new ArrayList<>();
    private Scene recorder;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start(false);
    }

    /** A scene that records the keys it gets, down as the key and up as its negative. */
    @Before
    public void record() {
        recorder = new Scene() {
            public void onKeyDown(int keyCode) {
                keys.add(keyCode);
            }

            public void onKeyUp(int keyCode) {
                keys.add(-keyCode);
            }
        };
        GameLoop.setScene(recorder, true);
    }

    private static List<Integer> press(int... codes) throws Exception {
        keys.clear();
        for (int code : codes) {
            Phone.display().keyPressed(code);
            Phone.display().keyReleased(code);
        }
        // Waits for one down entry and one up entry per code, because the keys reach the scene
        // asynchronously.
        Phone.until("the keys", () -> keys.size() >= 2 * codes.length);
        return new ArrayList<>(keys);
    }

    private static List<Integer> list(int... codes) {
        List<Integer> l = new ArrayList<>();
        for (int code : codes) {
            l.add(code);
        }
        return l;
    }

    @Test
    public void phoneKeysBecomeTheGamesKeys() throws Exception {
        // The soft keys give 5 and 6 and fire gives 7. The four directions give 1 to 4 in the
        // order up, down, left, right.
        assertEquals(list(5, -5, 6, -6, 7, -7), press(Phone.LEFT_SOFT, Phone.RIGHT_SOFT, Phone.action(Canvas.FIRE)));
        assertEquals(list(1, -1, 2, -2, 3, -3, 4, -4), press(Phone.action(Canvas.UP), Phone.action(Canvas.DOWN),
                Phone.action(Canvas.LEFT), Phone.action(Canvas.RIGHT)));
        // Keypad '0' gives 10, and the other digits keep that offset: '5' gives 15 and '9' gives
        // 19. '*' gives 20 and '#' gives 21.
        assertEquals(list(10, -10, 15, -15, 19, -19, 20, -20, 21, -21), press('0', '5', '9', '*', '#'));
    }

    @Test
    public void inModeTwoTheKeypadStandsForThePad() throws Exception {
        recorder.switchMode(2);
        // In mode 2, '2', '4', '6' and '8' become up, left, right and down, '5' becomes fire (7),
        // and '0' stays 10.
        assertEquals(list(1, -1, 3, -3, 7, -7, 4, -4, 2, -2, 10, -10), press('2', '4', '5', '6', '8', '0'));
    }

    @Test
    public void touchesAtTheBottomAreTheSoftKeys() throws Exception {
        keys.clear();
        // The two touches at y 300 give the left soft key (x 10) and the right soft key (x 200).
        // The touch at y 100 must add nothing, which the sleep below leaves time to show. Only
        // downs are recorded.
        Phone.display().pointerPressed(10, 300);
        Phone.display().pointerPressed(200, 300);
        Phone.display().pointerPressed(10, 100);
        Phone.until("the touches", () -> keys.size() >= 2);
        Thread.sleep(200);
        assertEquals(list(5, 6), keys);
    }
}
