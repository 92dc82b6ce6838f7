/*
 * Full-screen scene shown while Engine loads: it fills its background colour and, when animated,
 * draws the shared /lb.png image and a yellow label whose trailing dots go from none to three over
 * successive paints. Engine sets targetId, threshold and the static progress counter for timed
 * splashes. Each tick adds its argument to progress and, once progress passes threshold, enqueues
 * targetId on every tick until Engine sets it back to -1.
 */
package com.game.render;

import com.game.core.GameLoop;
import com.game.core.Scene;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen extends Scene {

    // region Miscellaneous
    int targetId = -1;
    int threshold = -1;
    int code = -1;
    boolean animated;
    int background = 0x00000000;
    /**
     * Static, so it is shared by all instances; Engine resets it to 0 for each timed splash.
     */
    static int progress;

    private int dotCount = 0;

    LoadingScreen() {}

    public static LoadingScreen createLoading(int i) {
        LoadingScreen splash = new LoadingScreen();
        splash.code = -1;
        splash.animated = true;
        return splash;
    }
    // endregion

    // region Animation
    public final void tick(int i) {
        progress += i;

        if (targetId != -1 && threshold != -1 && progress > threshold) {
            GameLoop.enqueueCommand(targetId, this);
        }

        try {
            // The 100 ms sleep on every tick slows the loop while this screen is current.
            Thread.sleep(100);
        } catch (InterruptedException ie) {}
    }
    // endregion

    static Image loadingImage;

    // region Drawing
    public final void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);

        g.setColor(background);
        g.fillRect(0, 0, 240, 320);

        if (animated) {
            if (loadingImage == null) {
                try {
                    loadingImage = Image.createImage("/lb.png");
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            
            g.drawImage(loadingImage, 0, 0, 0);

            g.setColor(0x00ffff00);
            switch (dotCount) {
                case 0: { g.drawString("加载中", 3,  320 - 3, Graphics.BOTTOM | Graphics.LEFT); break; }
                case 1: { g.drawString("加载中.", 3,  320 - 3, Graphics.BOTTOM | Graphics.LEFT); break; }
                case 2: { g.drawString("加载中..", 3,  320 - 3, Graphics.BOTTOM | Graphics.LEFT); break; }
                case 3: { g.drawString("加载中...", 3,  320 - 3, Graphics.BOTTOM | Graphics.LEFT); break; }
                default: break;
            }

            // dotCount goes 0, 1, 2, 3 and back to 0, one step per paint.
            dotCount++;
            if (dotCount >= 4) {
                dotCount = 0;
            }
        }
    }
    // endregion

}
