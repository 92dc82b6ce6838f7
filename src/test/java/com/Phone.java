package com;

import com.game.core.GameLoop;
import com.game.core.ui.ItemList;
import com.game.render.GameState;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Test helper: runs com.RMIDlet in MicroEmulator's headless host, presses keys as a player does
 * and reads the game's state. Each test class gets its own JVM (see pom.xml), so one start each.
 */
public final class Phone {
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;

    private Phone() {
    }

    /** Starts the MIDlet and answers the sound question with the left (yes) or right (no) key. */
    public static void start(boolean sound) throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "game.jad", "com.RMIDlet"});
        until("the splash", () -> display().getCurrent() instanceof com.ui.SplashCanvas);
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        until("the main menu", () -> listId() == 0);
    }

    /** From the main menu: a new career, up to car select. */
    public static void startCareer() throws Exception {
        choose(30);
        until("the career list", () -> listId() == 2);
        choose(36);
        if (listId() == 6) {
            // a career is saved already: yes to starting over
            press(LEFT_SOFT);
        }
        until("car select", () -> GameLoop.getScene() instanceof GameState && GameState.currentScreen == 3);
    }

    /** From car select: the garage, with its notes read. */
    public static void toGarage() throws Exception {
        press(LEFT_SOFT);
        until("the garage", () -> GameState.currentScreen == 2);
        while (((Byte) state("confirmStep")) != 0) {
            press(LEFT_SOFT);
        }
    }

    /** From the main menu: a new career, car select, the garage and its notes, then the race. */
    public static void startCareerRace() throws Exception {
        startCareer();
        toGarage();
        press(LEFT_SOFT);
        until("the level screen", () -> GameState.currentScreen == 8);
        press(LEFT_SOFT);
        until("the race", () -> GameState.currentScreen == 1 && GameLoop.getScene() instanceof GameState);
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * Presses and releases a key on the current screen, gives the game a few ticks and waits for
     * the commands queued so far to finish, as a player waits for the screen to react.
     */
    public static void press(int keyCode) throws Exception {
        settle();
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        Thread.sleep(150);
        settle();
    }

    private static void settle() throws Exception {
        Field counter = GameLoop.class.getDeclaredField("commandCounter");
        counter.setAccessible(true);
        final int last = counter.getInt(null);
        until("the commands to finish", () -> GameLoop.isCommandDone(last));
    }

    /** The key code of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE). */
    public static int action(int gameAction) {
        return GameLoop.canvas.getKeyCode(gameAction);
    }

    public static void down(int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(action(Canvas.DOWN));
        }
    }

    public static void hold(int keyCode, long millis) throws Exception {
        display().keyPressed(keyCode);
        Thread.sleep(millis);
        display().keyReleased(keyCode);
    }

    public static ItemList list() {
        return GameLoop.getScene() instanceof ItemList ? (ItemList) GameLoop.getScene() : null;
    }

    /** The list id of the list on screen, or -1 when the screen is no list. */
    public static int listId() {
        ItemList list = list();
        return list == null ? -1 : list.listId;
    }

    /** Selects the row whose text is TextTable entry text and runs it with the left key. */
    public static void choose(int text) throws Exception {
        ItemList list = list();
        String label = com.game.core.SpriteCache.getText(text);
        for (int i = 0; i < list.itemCount(); i++) {
            if (list.getItem(i).layout.lines.length > 0 && list.getItem(i).layout.lines[0].equals(label)) {
                list.setSelected(i);
                press(LEFT_SOFT);
                return;
            }
        }
        fail("no row " + label + " in list " + list.listId);
    }

    public static void until(String what, Callable<Boolean> condition) throws Exception {
        until(what, 20000, condition);
    }

    public static void until(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    /** A GameState field, private ones included. */
    public static Object state(String name) throws Exception {
        return field(GameState.class, null, name);
    }

    /** A field of a class, private ones included; owner is null for a static one. */
    public static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The text of row i of a list. */
    public static String row(ItemList list, int i) {
        return String.join("", list.getItem(i).layout.lines);
    }

    public static void setState(String name, Object value) throws Exception {
        Field field = GameState.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Record 1 of a record store, or null when the store does not exist. */
    public static byte[] record(String store) throws Exception {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            try {
                return rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
        } catch (javax.microedition.rms.RecordStoreNotFoundException e) {
            return null;
        }
    }
}
