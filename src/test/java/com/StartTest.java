package com;

import com.game.core.GameLoop;
import com.game.core.MidiPlayer;
import com.game.render.LoadingScreen;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 1: splash and sound answer, then the loading screens, then the main menu. */
public class StartTest {
    @Test
    public void splashAnswerLeadsThroughLoadingScreensToTheMainMenu() throws Exception {
        final boolean[] sawLoading = {false};
        Thread watch = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                sawLoading[0] |= GameLoop.getScene() instanceof LoadingScreen;
                Thread.yield();
            }
        });
        watch.start();
        Phone.start(false);
        watch.interrupt();
        assertTrue("a loading screen came before the menu", sawLoading[0]);
        assertFalse("the no answer leaves sound off", MidiPlayer.isEnabled());
        assertEquals(0, Phone.listId());
        // no game yet: "continue" is dropped, seven rows remain with "more games" at index 2
        assertEquals(7, Phone.list().itemCount());
    }
}
