package com;

import com.game.core.SpriteCache;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 3: more games: the closing screen with back on the right key, and list 92. */
public class MoreGamesTest {
    @Test
    public void moreGamesShowsTheClosingScreenAndTheMoreGamesList() throws Exception {
        Phone.start(false);
        // with no game yet "more games" is the main menu's row 2, Engine.menuCount
        Phone.down(2);
        Phone.press(Phone.LEFT_SOFT);
        Phone.until("the closing screen", () -> RMIDlet.moreGamesScreenShown);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse("back leaves the closing screen", RMIDlet.moreGamesScreenShown);
        assertEquals(0, Phone.listId());

        Phone.choose(41);
        Phone.until("options", () -> Phone.listId() == 4);
        Phone.choose(55);
        Phone.until("list 92", () -> Phone.listId() == 11);
        // the JAD gives a WAP address, so the list offers the link on the left key (command 25)
        assertEquals(1, Phone.list().itemCount());
        assertEquals(SpriteCache.getText(55), Phone.list().getItem(0).layout.lines[0]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.until("the shutdown after the platform request", () -> !(MIDletBridge.getCurrentMIDlet() instanceof RMIDlet));
        assertTrue(RMIDlet.instance != null);
    }
}
