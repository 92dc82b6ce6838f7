/*
 * Opens options (list 4) with sound off and toggles sound on and off. It then clears the records
 * and the career through their questions, checking the in-memory times and the "bb" record store.
 * The sound row's text swaps between 49 and 48, so the first row always names what choosing it
 * will do.
 */
package com;

import com.game.core.MidiPlayer;
import com.game.core.SpriteCache;
import com.game.render.GameState;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 4: options: sound on/off, clear records, clear career. */
public class OptionsTest {
    @Test
    public void soundClearRecordsAndClearCareer() throws Exception {
        Phone.start(false);
        Phone.choose(41);
        Phone.until("options", () -> Phone.listId() == 4);
        assertEquals(SpriteCache.getText(49), Phone.list().getItem(0).layout.lines[0]);

        Phone.choose(49);
        Phone.until("sound on", MidiPlayer::isEnabled);
        Phone.until("text 48", () -> SpriteCache.getText(48).equals(Phone.list().getItem(0).layout.lines[0]));
        Phone.choose(48);
        Phone.until("sound off", () -> !MidiPlayer.isEnabled());
        assertEquals(SpriteCache.getText(49), Phone.list().getItem(0).layout.lines[0]);

        // Plants a time for the third level so the clear has something to erase.
        GameState.bestTimes[2] = 61000;
        Phone.choose(46);
        Phone.until("the clear records question", () -> Phone.listId() == 7);
        Phone.press(Phone.LEFT_SOFT);
        Phone.until("options again", () -> Phone.listId() == 4);
        assertArrayEquals(new int[12], GameState.bestTimes);
        byte[] saved = Phone.record("bb");
        assertNotNull("clearing records saves", saved);
        // Byte 48, worked out as 37 + 2 * 4 + 3, must be 0 after the clear.
        assertEquals(0, saved[37 + 2 * 4 + 3]);

        Phone.choose(26);
        Phone.until("the clear career question", () -> Phone.listId() == 5);
        // The right key answers no, and the record stays.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("options again", () -> Phone.listId() == 4);
        assertNotNull("no keeps the career", Phone.record("bb"));
        Phone.choose(26);
        Phone.until("the clear career question", () -> Phone.listId() == 5);
        Phone.press(Phone.LEFT_SOFT);
        Phone.until("options again", () -> Phone.listId() == 4);
        // Yes deletes the whole store, so record returns null rather than a zeroed record.
        assertNull("the career store is deleted", Phone.record("bb"));
        assertTrue(Phone.list().itemCount() > 0);
        // Sound is still off, as the last toggle left it.
        assertFalse(MidiPlayer.isEnabled());
    }
}
