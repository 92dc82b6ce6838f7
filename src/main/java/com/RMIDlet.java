/*
 * Connects the MIDlet lifecycle to GameLoop: start, pause and destroy forward to GameLoop.setState
 * or GameLoop.shutdown, while static flags carry screen status that the game thread reads.
 */
package com;

import com.game.core.GameLoop;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class RMIDlet extends MIDlet {
    public static RMIDlet instance;
    public static boolean disabled;
    /**
     * While this flag or moreGamesScreenShown is true, the game thread only repaints and skips
     * scene ticks.
     */
    public static boolean exitScreenShown;
    public static boolean moreGamesScreenShown;
    private static String homeUrl;

    static {
        new Form("");
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        disabled = false;
        exitScreenShown = false;
        moreGamesScreenShown = false;
        homeUrl = "http://portal.example/more";
    }

    public RMIDlet() {
        instance = this;
    }

    public void startApp() {
        // GameLoop.midlet is null only on the first start, so that call hands GameLoop the MIDlet
        // and display and requests state 1; later starts request state 3.
        if (GameLoop.midlet == null) {
            GameLoop.midlet = this;
            GameLoop.display = Display.getDisplay(this);
            GameLoop.setState(1);
            return;
        }
        GameLoop.setState(3);
    }

    public void pauseApp() {
        GameLoop.setState(2);
        notifyPaused();
    }

    public void destroyApp(boolean unconditional) {
        GameLoop.shutdown();
    }

    public final void openUrl() {
        try {
            platformRequest(homeUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
