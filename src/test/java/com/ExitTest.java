/*
 * Moves the main-menu selection down to row 3, then runs the exit question (list 1) twice: first
 * answered no, then yes. The yes answer leads to the closing screen, where one more key ends the
 * MIDlet.
 */
package com;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 2: main-menu navigation and the two-step exit: confirm, closing screen, shutdown. */
public class ExitTest {
    @Test
    public void exitAsksThenShowsTheClosingScreenThenShutsDown() throws Exception {
        Phone.start(false);
        Phone.down(3);
        assertEquals(3, Phone.list().getSelectedIndex());

        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("the exit question", () -> Phone.listId() == 1);
        // On the question the right key means no: back to list 0, and no closing screen yet.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("the main menu again", () -> Phone.listId() == 0);
        assertFalse(RMIDlet.exitScreenShown);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("the exit question", () -> Phone.listId() == 1);
        Phone.press(Phone.LEFT_SOFT);
        Phone.until("the closing screen", () -> RMIDlet.exitScreenShown);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof RMIDlet);

        // The shutdown is seen when the emulator's current MIDlet is no longer an RMIDlet.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("the shutdown", () -> !(MIDletBridge.getCurrentMIDlet() instanceof RMIDlet));
    }
}
