/*
 * Opens help (list 9) and about (list 10) from the main menu, checks the text on each page, and
 * goes back to the main menu with the right key each time.
 */
package com;

import com.game.core.SpriteCache;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 5: help, and about with the version from the JAD. */
public class HelpAboutTest {
    @Test
    public void helpAndAboutOpenAndGoBack() throws Exception {
        Phone.start(false);
        Phone.choose(42);
        Phone.until("help", () -> Phone.listId() == 9);
        // The first wrapped line of the help row must be the start of text 58.
        assertTrue(SpriteCache.getText(58).startsWith(Phone.list().getItem(0).layout.lines[0]));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("the main menu", () -> Phone.listId() == 0);

        Phone.choose(43);
        Phone.until("about", () -> Phone.listId() == 10);
        String about = String.join("", Phone.list().getItem(0).layout.lines);
        // The version comes from game.jad, which Phone.start passes to the emulator.
        assertTrue(about, about.contains("1.0.0"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("the main menu", () -> Phone.listId() == 0);
        assertEquals(0, Phone.listId());
    }
}
