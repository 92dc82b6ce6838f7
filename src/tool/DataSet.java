import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Writes the game's placeholder data set into the folder given as the only argument: the index
 * "/a" with every object the game reads (level table, car geometry, tracks, sprite sheets with
 * blank images, a silent MIDI, the list records), and the images read by path. Stored files are
 * written in the form GameLoop.openResource reads; the plain PNGs are written as they are.
 */
public final class DataSet {
    private static final int OBJECTS = 94;
    private static final int ENTRIES = 145;
    private static final int FRAMES = 950;
    /** images[] slot of object 53, the holder of every frame. */
    private static final int FRAME_IMAGE = 26;

    private static File out;
    private static final List<String> paths = new ArrayList<>();
    private static final List<Integer> sizes = new ArrayList<>();
    private static final Set<String> stored = new HashSet<>();

    public static void main(String[] args) throws IOException {
        out = new File(args[0]);
        out.mkdirs();

        int empty = entry(new byte[0]);
        int blank = entry(png(16, 16, false));
        int midi = entry(hex("4d546864 00000006 0000 0001 0060 4d54726b 0000000c 00ff5103 07a120 8360 ff2f00"));

        short[][] objects = new short[OBJECTS][];
        objects[0] = raw(entry(levelTable()));
        objects[1] = raw(entry(partRows()));
        objects[2] = raw(entry(hex("000000")));
        objects[3] = raw(entry(hex("000000")));
        objects[4] = raw(entry(boundRows()));
        objects[5] = raw(entry(boundRows()));
        for (int level = 0; level < 12; level++) {
            // channel mode 0, layout 18, forward, theme level/2; one plain row flag; four orders
            objects[6 + level] = raw(entry(hex("000000" + hex2(level >> 1) + "01 00000000 0000 04 00000000")));
        }
        for (int layout = 18; layout <= 26; layout++) {
            // four straight, flat segments of 100 rows
            objects[layout] = raw(entry(hex("640000 640000 640000 640000")));
        }
        for (int id = 27; id <= 73; id++) {
            if (id == 53) {
                objects[id] = new short[] {-4, (short) entry(frameHolder()), (short) blank};
            } else if (id != 70) {
                int slot = id < 70 ? id - 27 : id - 28;
                objects[id] = new short[] {-4, (short) entry(hex("01" + hex4(slot) + "0000 0000 0000 0000")), (short) blank};
            }
        }
        objects[70] = raw(empty);
        objects[74] = raw(empty);
        for (int id = 75; id <= 80; id++) {
            objects[id] = new short[] {-6, (short) empty, (short) midi};
        }
        for (int id = 81; id <= 93; id++) {
            objects[id] = raw(entry(list(id)));
        }
        while (paths.size() < ENTRIES) {
            // SpriteCache forces the size of entries 134, 140, 142 and 144; padding covers them
            paths.add("z");
            sizes.add(0);
        }

        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(index);
        d.writeShort(paths.size());
        for (int i = 0; i < paths.size(); i++) {
            d.writeUTF(paths.get(i));
            d.writeInt(0);
            d.writeInt(sizes.get(i));
        }
        d.writeShort(OBJECTS);
        for (short[] object : objects) {
            d.writeByte(object[0]);
            d.writeByte(object.length - 2);
            for (int i = 1; i < object.length; i++) {
                d.writeShort(object[i]);
            }
        }
        d.writeShort(0);
        store("a", index.toByteArray());

        plainPng("lb.png", 240, 320);
        plainPng("last.png", 240, 320);
        plainPng("splogo.png", 240, 320);
        store("da.png", png(18, 10, false));
        store("db.png", png(240, 44, false));
        store("dc.png", png(145, 161, false));
        store("dd.png", png(145, 23, false));
        store("ma.png", png(240, 320, false));
        store("mb.png", png(49, 88, false));
        store("mc.png", png(32, 26, false));
        store("md.png", png(154, 21, false));
        store("me.png", png(242, 17, false));
    }

    /** Adds an entry with its own stored file and returns its index. */
    private static int entry(byte[] payload) throws IOException {
        int n = paths.size();
        if (payload.length == 0) {
            paths.add("z");
        } else {
            // three letters a..j, one digit each, so every stored name is distinct
            String path = "" + (char) ('a' + n / 100) + (char) ('a' + n / 10 % 10) + (char) ('a' + n % 10);
            store(path, payload);
            paths.add(path);
        }
        sizes.add(payload.length);
        return n;
    }

    private static short[] raw(int entry) {
        return new short[] {0, (short) entry};
    }

    /** 12 levels, each with as many rivals as the results screen lists (levelResultRows). */
    private static byte[] levelTable() {
        int[] rivals = {1, 2, 3, 1, 1, 2, 3, 1, 1, 2, 3, 1};
        StringBuilder s = new StringBuilder("0c");
        for (int level = 0; level < 12; level++) {
            s.append("00").append(hex2(rivals[level]));
            for (int k = 0; k < rivals[level]; k++) {
                // accel 80, span 64, grip 16, palette k
                s.append("504010").append(hex2(k));
            }
        }
        return hex(s.toString());
    }

    /** Frame scale 1, part rows 0..5: only group 2 has a (zero) part. */
    private static byte[] partRows() {
        return hex("01 00 00 01 000000000000000000000000 00 00 00");
    }

    /** Three bound rows of three zero bounds each. */
    private static byte[] boundRows() {
        StringBuilder s = new StringBuilder("00");
        for (int row = 0; row < 3; row++) {
            s.append("03000000000000000000000000");
        }
        return hex(s.toString());
    }

    /** Object 53: every frame id, each an image frame on the blank image. */
    private static byte[] frameHolder() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(1);
        d.writeShort(FRAME_IMAGE);
        d.writeShort(FRAMES);
        d.writeShort(FRAMES * 15);
        d.writeShort(0);
        d.writeShort(0);
        for (int id = 0; id < FRAMES; id++) {
            d.writeShort(id);
            d.writeShort(id * 15);
        }
        for (int id = 0; id < FRAMES; id++) {
            int[] m = {16, 16, 0, 0};
            if (id <= 1) {
                m = new int[] {16, 27, 0, 0};
            } else if (id == 666 || id == 668) {
                m = new int[] {12, 7, 0, 0};
            } else if (id == 667) {
                m = new int[] {12, 9, 0, 0};
            } else if (id >= 251 && id <= 256) {
                m = new int[] {240, 48, 0, 48};
            } else if (id >= 700 && id <= 710) {
                m = new int[] {12, 16, 0, 0};
            } else if (id >= 689 && id <= 699) {
                m = new int[] {8, 12, 0, 0};
            }
            d.writeByte(4);
            for (int v : m) {
                d.writeShort(v);
            }
            d.writeShort(0);
            d.writeShort(0);
            d.writeShort(FRAME_IMAGE);
        }
        return b.toByteArray();
    }

    // soft keys: select, and back/yes/no/ok to a list or a command
    private static final String SELECT = "00 0004 01 01";

    private static String back(int list) {
        return "01 0006 00 03 " + hex4(list);
    }

    private static String item(int text, int kind, int arg) {
        return hex4(text) + " ffff 00000000 " + hex2(kind) + (kind == 2 || kind == 3 ? hex4(arg) : "");
    }

    private static String head(int listId, int title, int items, int keys) {
        return hex2(listId) + hex4(title) + "ffff" + hex4(items) + hex4(keys) + "00000000 00000000";
    }

    /** A yes/no question: yes runs a command, no opens a list. */
    private static String question(int listId, int title, int text, int yes, int no) {
        return head(listId, title, 1, 2) + item(text, 0, 0) + "00 0008 01 02" + hex4(yes) + "01 0009 00 03" + hex4(no);
    }

    private static byte[] list(int id) {
        switch (id) {
            case 81: // main menu; item 5 (more games) is moved to index 3
                return hex(head(0, -1, 8, 2) + item(25, 2, 12) + item(30, 2, 23) + item(40, 2, 19) + item(37, 2, 26)
                        + item(41, 3, 85) + item(55, 3, 92) + item(42, 3, 88) + item(43, 3, 89)
                        + SELECT + "01 0005 00 03 0052");
            case 82: // exit?
                return hex(head(1, 45, 0, 2) + "00 0008 01 02 0007 01 0009 00 03 0051");
            case 83: // career: continue, new
                return hex(head(2, 30, 5, 2) + item(52, 2, 21) + item(-1, 0, 0) + item(-1, 0, 0) + item(36, 2, 24)
                        + item(-1, 0, 0) + SELECT + back(81));
            case 84: // clear career?
                return hex(question(5, 26, 33, 11, 85));
            case 85: // options: items 0-2 are removed by Engine.buildMenu
                return hex(head(4, 41, 7, 2) + item(-1, 0, 0) + item(-1, 0, 0) + item(-1, 0, 0) + item(48, 2, 0)
                        + item(46, 3, 87) + item(26, 3, 84) + item(55, 3, 92) + SELECT + back(81));
            case 86: // new career over a saved one?
                return hex(question(6, 36, 33, 20, 83));
            case 87: // clear records?
                return hex(question(7, 46, 47, 22, 85));
            case 88: // help
                return hex(head(9, 42, 1, 2) + item(58, 0, 0) + "00 0007 01 02 0001" + back(81));
            case 89: // about
                return hex(head(10, 43, 1, 2) + item(59, 0, 0) + "00 0007 01 02 000e" + back(81));
            case 90: { // level select
                StringBuilder s = new StringBuilder(head(12, 32, 12, 2));
                for (int level = 0; level < 12; level++) {
                    s.append(item(13 + level, 2, 9));
                }
                return hex(s + SELECT + back(93));
            }
            case 91: // best times; Engine.buildMenu adds the rows
                return hex(head(13, 37, 0, 1) + back(81));
            case 92: // more games
                return hex(head(11, 55, 2, 1) + item(55, 0, 0) + item(55, 0, 0) + back(81));
            default: // 93, practice and time trial
                return hex(head(2, 40, 5, 2) + item(52, 2, 21) + item(32, 2, 13) + item(32, 2, 13) + item(54, 2, 18)
                        + item(-1, 0, 0) + SELECT + back(81));
        }
    }

    private static byte[] png(int width, int height, boolean opaque) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        if (opaque) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    image.setRGB(x, y, 0xff000000);
                }
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(image, "png", b);
        return b.toByteArray();
    }

    private static void plainPng(String name, int width, int height) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(png(width, height, true));
        }
    }

    /** The name GameLoop.toResourcePath gives a path. */
    private static String storedName(String path) {
        String suffix = "";
        if (path.endsWith(".png")) {
            suffix = "30";
            path = path.substring(0, path.length() - 4);
        }
        StringBuilder s = new StringBuilder();
        for (char c : path.toCharArray()) {
            s.append(c == '.' ? "29" : "0" + (c - 97));
        }
        return s + suffix;
    }

    /** Header of payload length + 1203, then the payload with the nibbles of each byte swapped. */
    private static void store(String path, byte[] payload) throws IOException {
        String name = storedName(path);
        if (!stored.add(name)) {
            throw new IllegalStateException("stored name taken twice: " + name);
        }
        try (DataOutputStream f = new DataOutputStream(new FileOutputStream(new File(out, name)))) {
            f.writeInt(payload.length + 1203);
            for (byte b : payload) {
                f.writeByte((b & 15) << 4 | (b & 240) >> 4);
            }
        }
    }

    private static String hex2(int v) {
        return String.format("%02x", v & 0xff);
    }

    private static String hex4(int v) {
        return String.format("%04x", v & 0xffff);
    }

    private static byte[] hex(String s) {
        s = s.replace(" ", "");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
