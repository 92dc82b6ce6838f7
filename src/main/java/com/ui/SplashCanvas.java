package com.ui;

import com.game.core.TextTable;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The first screen: shows the logo and asks whether to enable sound (text 34, yes/no on the soft
 * keys). The answer is kept in soundChoice, then the thread that was handed in is started.
 */
public final class SplashCanvas extends Canvas {
    public static boolean soundChoice;
    private Thread thread;
    private final int width;
    private final int height;
    private Image logo;

    public SplashCanvas(Thread thread, int width, int height, boolean unused, String logoPath) {
        this.thread = thread;
        this.width = width;
        this.height = height;
        setFullScreenMode(true);
        try {
            logo = Image.createImage(logoPath);
        } catch (IOException e) {
            logo = null;
        }
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        if (logo != null) {
            g.drawImage(logo, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
        g.setColor(16777215);
        g.drawString(TextTable.labels[34], width >> 1, height - 40, Graphics.HCENTER | Graphics.BOTTOM);
        g.drawString(TextTable.labels[8], 2, height - 2, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString(TextTable.labels[9], width - 2, height - 2, Graphics.RIGHT | Graphics.BOTTOM);
    }

    protected void keyPressed(int keyCode) {
        if (thread == null || (keyCode != -6 && keyCode != -7)) {
            return;
        }
        soundChoice = keyCode == -6;
        Thread start = thread;
        thread = null;
        start.start();
    }
}
