/*
 * Starts with sound on and watches MidiPlayer's private player field. The player appears with song
 * 75 on the menus, becomes null when options turn sound off (text 48), and returns with song 75
 * after sound on (text 49).
 */
package com;

import com.game.core.MidiPlayer;
import com.game.render.Engine;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Job 13: music. Sound on plays song 75 on the menus; sound off releases its player. */
public class MusicTest {
    @Test
    public void menuSongFollowsTheSoundSetting() throws Exception {
        Phone.start(true);
        Phone.until("a player for song 75", () -> player() != null);
        assertEquals(75, Engine.currentSong);

        Phone.choose(41);
        Phone.until("options", () -> Phone.listId() == 4);
        Phone.choose(48);
        Phone.until("sound off", () -> !MidiPlayer.isEnabled());
        assertNull("sound off releases the player", player());

        Phone.choose(49);
        Phone.until("a player again", () -> player() != null);
        assertEquals(75, Engine.currentSong);
    }

    private static Object player() throws Exception {
        // Read by reflection because the field is private; the owner is null because the field is
        // static.
        return Phone.field(MidiPlayer.class, null, "player");
    }
}
