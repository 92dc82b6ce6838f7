package com.game.core;

import com.RMIDlet;
import com.game.render.Engine;
import com.ui.SplashCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameLoop implements Runnable {
    public static boolean initialized;
    private static int lastCommandId;
    private static int repeatCount;
    private static int commandCounter;
    public static MIDlet midlet;
    public static MainCanvas canvas;
    static Engine engine;
    public static Display display;
    private static Scene currentScene;
    private static Scene nextScene;
    private static int gameState;
    private static Vector commandQueue;
    private static int[] threadStates;
    private static long lastKeyTime;
    private static int lastKey;
    private static int keyMode;
    private static int keyBits;
    private static final Font labelFont;
    private final int taskId;

    static {
        initialized = false;
        currentScene = null;
        nextScene = null;
        threadStates = new int[5];
        commandCounter = 0;
        lastCommandId = 0;
        gameState = 1;
        keyMode = 1;
        labelFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        keyBits = 0;
        lastKeyTime = 0;
        lastKey = 0;
        repeatCount = 0;
    }

    private GameLoop(int taskId) {
        this.taskId = taskId;
        Thread thread = new Thread(this);
        if (this.taskId == 2) {
            if (canvas == null) {
                canvas = new MainCanvas();
            }
            SplashCanvas splash = new SplashCanvas(thread, 240, 320, false, "/splogo.png");
            display.setCurrent(splash);
            return;
        }
        thread.start();
    }

    public static void setState(int state) {
        keyBits = 0;
        if ((state == 11 || state == 12) && keyMode != 1) {
            return;
        }
        // states 2 and 3 coming straight from the MIDlet are ignored here
        if (state == 3 || state == 2) {
            return;
        }
        switch (state) {
            case 1:
                new GameLoop(2);
                return;
            case 2:
            case 12:
                if (gameState == 2) {
                    engine.performAction(2);
                    gameState = 3;
                    return;
                }
                if (gameState == 4) {
                    gameState = 6;
                }
                return;
            case 3:
            case 11:
                if (gameState == 3) {
                    gameState = 4;
                    new GameLoop(3);
                    return;
                }
                if (gameState == 6) {
                    gameState = 4;
                }
                return;
            default:
                return;
        }
    }

    public static int enqueueCommand(int cmdId, Object cmdData) {
        commandCounter++;
        Object[] cmd = new Object[3];
        cmd[0] = new Integer(cmdId);
        cmd[1] = new Integer(commandCounter);
        cmd[2] = cmdData;
        commandQueue.addElement(cmd);
        return commandCounter;
    }

    public static boolean isCommandDone(int cmdTicket) {
        return cmdTicket <= lastCommandId;
    }

    public static void setScene(Scene scene, boolean waitForTransition) {
        if (currentScene != scene) {
            nextScene = scene;
            while (waitForTransition && currentScene != scene) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    public static Scene getScene() {
        return currentScene;
    }

    public static void lockInput(boolean lock) {
        keyMode = lock ? 2 : 1;
    }

    public static void shutdown() {
        gameState = 7;
        new GameLoop(4);
    }

    public final void run() {
        int i;
        try {
            synchronized (threadStates) {
                if (threadStates[taskId] == 3) {
                    return;
                }
                threadStates[taskId] = 2;
            }
            if (taskId == 2) {
                display.setCurrent(canvas);
                commandQueue = new Vector(5);
                SpriteCache.init();
                for (i = 0; i < 5; i++) {
                    threadStates[i] = 1;
                }
                new GameLoop(0);
                new GameLoop(1);
                engine = new Engine();
                gameState = 2;
                engine.performAction(1);
            } else if (taskId == 3) {
                Thread.sleep(0);
                if (gameState != 4) {
                    gameState = 3;
                }
            } else if (taskId == 4) {
                try {
                    synchronized (threadStates) {
                        for (i = 0; i < 5; i++) {
                            if (threadStates[i] == 2) {
                                threadStates[i] = 3;
                            }
                        }
                    }
                    try {
                        engine.performAction(4);
                    } catch (Throwable th) {
                    }
                    threadStates[4] = 1;
                    // wait up to 1.5 s for the other threads to stop
                    boolean waiting = true;
                    long startTime = System.currentTimeMillis();
                    while (waiting && System.currentTimeMillis() - startTime < 1500) {
                        waiting = false;
                        i = 0;
                        while (i < 5) {
                            waiting = waiting || threadStates[i] != 1;
                            i++;
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e2) {
                        }
                    }
                } catch (Throwable th2) {
                }
                midlet.notifyDestroyed();
            } else if (taskId == 0) {
                long lastTick = System.currentTimeMillis();
                while (threadStates[taskId] == 2) {
                    try {
                        if (RMIDlet.exitScreenShown || RMIDlet.moreGamesScreenShown) {
                            canvas.repaint();
                            canvas.serviceRepaints();
                            continue;
                        }
                    } catch (Exception e3) {
                    }
                    if (gameState == 2 || gameState == 7) {
                        if (currentScene != null) {
                            long dt = System.currentTimeMillis() - lastTick;
                            if (dt > 500) {
                                dt = 500;
                            }
                            lastTick = System.currentTimeMillis();
                            currentScene.tick((int) dt);
                            System.gc();
                            canvas.renderFrame();
                        } else {
                            lastTick = System.currentTimeMillis();
                        }
                    } else {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e4) {
                        }
                    }
                    if (currentScene != nextScene) {
                        currentScene = nextScene;
                    }
                    Thread.yield();
                }
            } else if (taskId == 1) {
                while (threadStates[taskId] == 2) {
                    while (gameState != 2 && gameState != 7) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e5) {
                        }
                    }
                    if (!commandQueue.isEmpty()) {
                        Object[] queuedCmd = (Object[]) commandQueue.firstElement();
                        commandQueue.removeElementAt(0);
                        try {
                            engine.handleEvent(((Integer) queuedCmd[0]).intValue(), queuedCmd[2]);
                        } catch (Throwable th3) {
                        }
                        lastCommandId = ((Integer) queuedCmd[1]).intValue();
                    }
                    Thread.yield();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            // the game and dispatch threads restart after a failure
            if (threadStates[taskId] == 2 && (taskId == 0 || taskId == 1)) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e6) {
                }
                new GameLoop(taskId);
                return;
            }
        }
        synchronized (threadStates) {
            threadStates[taskId] = 1;
        }
    }

    static void paintScene(Graphics g) {
        try {
            if (gameState == 4) {
                g.setClip(0, 0, Scene.screenWidth, Scene.screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, Scene.screenWidth, Scene.screenHeight);
                g.setColor(16777215);
                g.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", Scene.screenWidth >> 1, Scene.screenHeight - 20, Graphics.HCENTER | Graphics.BOTTOM);
                return;
            }
            Scene scene = currentScene;
            if (scene != null) {
                g.setClip(0, 0, Scene.screenWidth, Scene.screenHeight);
                scene.paint(g);
                g.setFont(labelFont);
                g.setClip(0, 0, Scene.screenWidth, Scene.screenHeight);
                String label = scene.labels[0];
                String rightLabel = scene.labels[1];
                int y = Scene.screenHeight - 2;
                int x = 2;
                int anchor = Graphics.LEFT | Graphics.BOTTOM;
                // outlined labels: left one first, then the right one
                for (int i = 0; i < 2; i++) {
                    if (label != null && label.length() > 0) {
                        g.setColor(0);
                        g.drawString(label, x, y - 1, anchor);
                        g.drawString(label, x + 1, y, anchor);
                        g.drawString(label, x - 1, y, anchor);
                        g.drawString(label, x, y + 1, anchor);
                        g.setColor(16777215);
                        g.drawString(label, x, y, anchor);
                    }
                    x = Scene.screenWidth - 2;
                    anchor = Graphics.RIGHT | Graphics.BOTTOM;
                    label = rightLabel;
                }
            }
        } catch (Throwable th) {
        }
    }

    static void handleKey(int key, int action) {
        try {
            if (gameState == 4) {
                gameState = 5;
                try {
                    engine.performAction(3);
                } catch (Throwable th) {
                }
                gameState = 2;
                return;
            }
            Scene scene = currentScene;
            if (scene == null) return;
            long now;
            if (action == 1) {
                if (key != -1) {
                    keyBits |= 1 << key;
                }
                if (scene.mode == 3 && key >= 10 && key <= 21) {
                    now = System.currentTimeMillis();
                    if (now - lastKeyTime >= 700 || key != lastKey) {
                        repeatCount = 0;
                    } else {
                        repeatCount++;
                    }
                    if (key == 21) {
                        scene.onAction(103, key, '\u0000');
                        return;
                    }
                    int idx = key - 10;
                    lastKeyTime = now;
                    lastKey = key;
                    if (idx < MainCanvas.keyLetters.length && MainCanvas.keyLetters[idx].length > 0) {
                        int i = repeatCount > 0 ? 101 : 100;
                        scene.onAction(i, key, MainCanvas.keyLetters[idx][repeatCount % MainCanvas.keyLetters[idx].length]);
                        return;
                    }
                    return;
                } else if (scene.mode == 2) {
                    if (key == 15) {
                        key = 7;
                    } else if (key == 12) {
                        key = 1;
                    } else if (key == 14) {
                        key = 3;
                    } else if (key == 18) {
                        key = 2;
                    } else if (key == 16) {
                        key = 4;
                    }
                    scene.onKeyDown(key);
                    return;
                } else {
                    scene.onKeyDown(key);
                    return;
                }
            } else if (action != 2) {
                return;
            } else {
                if (key != -1) {
                    keyBits &= ~(1 << key);
                }
                if (scene.mode == 3 && key >= 10 && key <= 19) {
                    now = System.currentTimeMillis();
                    if (now - lastKeyTime > 1200) {
                        scene.onAction(102, key, MainCanvas.keyLetters[key - 10][MainCanvas.keyLetters[key - 10].length - 1]);
                        repeatCount = 0;
                        lastKeyTime = 0;
                        return;
                    }
                    return;
                } else if (scene.mode == 2) {
                    if (key == 15) {
                        key = 7;
                    } else if (key == 12) {
                        key = 1;
                    } else if (key == 14) {
                        key = 3;
                    } else if (key == 18) {
                        key = 2;
                    } else if (key == 16) {
                        key = 4;
                    }
                    scene.onKeyUp(key);
                    return;
                } else {
                    scene.onKeyUp(key);
                    return;
                }
            }
        } catch (Throwable th2) {
        }
    }

    public static byte[] readRecord(String name) throws RecordStoreException {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            if (rs == null || rs.getNumRecords() < 1) {
                throw new NullPointerException();
            }
            return rs.getRecord(1);
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    public static void writeRecord(byte[] data, String name) throws RecordStoreException {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() < 1) {
                rs.addRecord(null, 0, 0);
            }
            rs.setRecord(1, data, 0, data.length);
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    public static boolean clipToRect(Graphics g, int x, int y, int w, int h, int[] originalClip) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        originalClip[0] = cx;
        originalClip[1] = cy;
        originalClip[2] = cw;
        originalClip[3] = ch;
        if (x < cx) {
            w -= cx - x;
            x = cx;
        }
        if (y < cy) {
            h -= cy - y;
            y = cy;
        }
        if (x + w > cx + cw) {
            w = (cx + cw) - x;
        }
        if (y + h > cy + ch) {
            h = (cy + ch) - y;
        }
        if (w <= 0 || h <= 0) {
            return false;
        }
        g.setClip(x, y, w, h);
        return true;
    }

    // maps a resource name to the encoded file name stored in the jar
    private static String toResourcePath(String path) {
        boolean isPng = false;
        boolean isMidi = false;
        if (path.endsWith(".png")) {
            isPng = true;
            path = path.substring(0, path.length() - 4);
        } else if (path.endsWith(".mid")) {
            isMidi = true;
            path = path.substring(0, path.length() - 4);
        }
        StringBuffer sb = new StringBuffer();
        char[] chars = path.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '.') {
                sb.append(29);
            } else {
                sb.append(0);
                sb.append(chars[i] - 97);
            }
        }
        if (isPng) {
            sb.append(30);
        } else if (isMidi) {
            sb.append(31);
        }
        return sb.toString();
    }

    private static void swapNibbles(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ((data[i] & 15) << 4 | (data[i] & 240) >> 4);
        }
    }

    public static InputStream openResource(String path) {
        try {
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            DataInputStream dis = new DataInputStream(midlet.getClass().getResourceAsStream(new StringBuffer().append("/").append(toResourcePath(path)).toString()));
            // the stored length is offset by 1203
            byte[] buffer = new byte[(dis.readInt() - 1203)];
            int bytesRead = 0;
            int offset = 0;
            while (true) {
                int bytesRead2 = dis.read(buffer, offset, buffer.length - offset);
                if (bytesRead2 <= -1) {
                    break;
                }
                bytesRead += bytesRead2;
                offset = bytesRead;
                if (bytesRead >= buffer.length) {
                    break;
                }
            }
            dis.close();
            swapNibbles(buffer);
            return new ByteArrayInputStream(buffer);
        } catch (Throwable th) {
            return null;
        }
    }

    public static Image loadImage(String path) throws IOException {
        InputStream is = openResource(path);
        if (is == null) {
            return null;
        }
        return Image.createImage(is);
    }
}
