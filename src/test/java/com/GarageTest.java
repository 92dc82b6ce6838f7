/*
 * Takes a new career to car select, checks that the down key moves to the next car, then buys one
 * engine upgrade in the garage and tries two purchases that are refused. Every purchase takes two
 * fire presses: the first sets confirmStep (2 for the buy question, 1 for a note) and the second
 * answers it. Money and the per-slot upgradeLevels are checked after each answer.
 */
package com;

import com.game.core.ui.ItemList;
import com.game.render.GameState;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** Job 9: car select and garage upgrades: price paid, not enough money, top level. */
public class GarageTest {
    private static void fire() throws Exception {
        Phone.press(Phone.action(Canvas.FIRE));
    }

    private static byte[] levels() throws Exception {
        // Cloned so that each check compares a snapshot, not the live array the game goes on
        // changing.
        return ((byte[]) Phone.state("upgradeLevels")).clone();
    }

    @Test
    public void upgradesCostMoneyUpToTheTopLevel() throws Exception {
        Phone.start(false);
        Phone.startCareer();
        Phone.press(Phone.action(Canvas.DOWN));
        assertEquals("the next car", 1, GameState.selectedCar);
        Phone.press(Phone.action(Canvas.UP));
        Phone.toGarage();
        // car 0 starts with engine level 1: the next engine level costs 10000
        assertArrayEquals(new byte[] {1, 0, 0, 0}, levels());
        // 12000 minus the 10000 price leaves the 2000 checked after the second fire.
        Phone.setState("money", 12000);
        fire();
        assertEquals("the buy question", (byte) 2, Phone.state("confirmStep"));
        ItemList question = ((ItemList[]) Phone.state("menuLists"))[1];
        assertEquals("the question's icon", 805, question.getItem(0).layout.imageId);
        fire();
        assertEquals(2000, Phone.state("money"));
        assertArrayEquals(new byte[] {2, 0, 0, 0}, levels());

        Phone.press(Phone.action(Canvas.DOWN));
        assertEquals((byte) 1, Phone.state("selectedSlot"));
        // 2999 is too little for the slot-1 upgrade, so fire brings a note instead of the
        // question, and neither money nor levels change.
        Phone.setState("money", 2999);
        fire();
        assertEquals("not enough money: a note", (byte) 1, Phone.state("confirmStep"));
        fire();
        assertEquals(2999, Phone.state("money"));
        assertArrayEquals(new byte[] {2, 0, 0, 0}, levels());

        ((byte[]) Phone.state("upgradeLevels"))[1] = 4;
        // Slot 1 was set to 4 just above; even with 100000 the game answers with a note, so 4 is
        // the top level.
        Phone.setState("money", 100000);
        fire();
        assertEquals("top level: a note", (byte) 1, Phone.state("confirmStep"));
        fire();
        assertEquals(100000, Phone.state("money"));
        assertEquals(4, levels()[1]);
    }
}
