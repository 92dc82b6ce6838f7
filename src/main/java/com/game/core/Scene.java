/*
 * Base screen that GameLoop ticks, paints and sends keys to; mode picks the key handling (2 remaps
 * keys, 3 gives text actions), and the two labels are drawn at the bottom left and right.
 */
package com.game.core;

import javax.microedition.lcdui.Graphics;

public class Scene {
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    int mode = 1;
    String[] labels = new String[2];

    public final void setLabel(String text, int footer) {
        this.labels[footer] = text;
    }

    public final void switchMode(int mode) {
        this.mode = mode;
    }

    public void paint(Graphics g) {
    }

    public void tick(int dt) {
    }

    public void onKeyDown(int keyCode) {
    }

    public void onKeyUp(int keyCode) {
    }

    public void onAction(int action, int keyCode, char ch) {
    }
}
