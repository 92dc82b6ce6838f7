package com;

import com.game.core.GameLoop;
import com.game.core.SpriteCache;
import com.game.core.ui.ItemList;
import com.game.core.ui.TextLayout;
import com.game.render.Engine;

import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** SpriteCache's index and object loading, and ItemList's record parsing and keys. */
public class ResourcesTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start(false);
    }

    private static int[] keys(ItemList list) throws Exception {
        return (int[]) Phone.field(ItemList.class, list, "itemFlags");
    }

    @Test
    public void storedFilesAreReadThroughTheirStoredNameAndTransform() throws Exception {
        InputStream index = GameLoop.openResource("/a");
        // the entry count, 145, comes back from the nibble-swapped payload
        assertEquals(0, index.read());
        assertEquals(145, index.read());
        assertNull("a missing file gives null", GameLoop.openResource("/nothing"));
        assertNotNull(GameLoop.loadImage("/mb.png"));
    }

    @Test
    public void objectsLoadOnDemandAndReleaseFreesTheirImages() throws Exception {
        // object 56, a sprite sheet with image slot 29, is only used by the level 8 screen
        assertNull(SpriteCache.peekObject(56));
        byte[] sheet = (byte[]) SpriteCache.getObject(56);
        assertArrayEquals(new byte[] {0, 29, 0, 30, 0, 0, 0, 0}, sheet);
        assertNotNull(SpriteCache.images[29]);
        SpriteCache.release(56);
        assertNull(SpriteCache.peekObject(56));
        assertNull(SpriteCache.images[29]);
        assertNotNull("a released object loads again", SpriteCache.getObject(56));
        SpriteCache.release(56);
        assertNull(SpriteCache.getObject(-1));

        // a raw object is its bytes: the level table starts with its level count
        assertEquals(12, ((byte[]) SpriteCache.getObject(0))[0]);
        SpriteCache.release(0);
        // frames keep the metrics of their record: width, height, anchor x and y
        assertEquals(240, SpriteCache.readValue(251, 0));
        assertEquals(48, SpriteCache.readValue(251, 1));
        assertEquals(48, SpriteCache.readValue(251, 3));
    }

    @Test
    public void aListRecordGivesItsIdTitleItemsAndKeys() throws Exception {
        ItemList options = ItemList.loadList(85);
        assertNull("the record is released after parsing", SpriteCache.peekObject(85));
        assertEquals(4, options.listId);
        TextLayout title = (TextLayout) Phone.field(ItemList.class, options, "title");
        assertEquals(SpriteCache.getText(41), title.lines[0]);
        // Engine.buildMenu drops the first three rows: sound, clear records, clear career, more
        assertEquals(4, options.itemCount());
        assertEquals(0, options.getItem(0).selectedIndex);
        assertEquals(87, options.getItem(1).focusIndex);
        int[] keys = keys(options);
        assertEquals("left acts on the row", -2, (short) keys[0]);
        assertEquals(0x40000, keys[0] & 0x40000);
        assertEquals("fire is the left key too", 0x20000, keys[0] & 0x20000);
        assertEquals("right opens list 81", 81, (short) keys[1]);
        assertEquals(0x80000, keys[1] & 0x80000);

        // record 81 moves its sixth row, more games, to index 3; with no game row 0 is dropped
        ItemList main = ItemList.loadList(81);
        assertEquals(SpriteCache.getText(55), Phone.row(main, 2));
        assertEquals(2, Engine.menuCount);
        assertEquals(SpriteCache.getText(37), Phone.row(main, 3));
    }

    @Test
    public void keysMoveTheSelectionAndOpenLists() throws Exception {
        ItemList options = ItemList.loadList(85);
        options.onKeyDown(2);
        options.onKeyDown(2);
        options.tick(10);
        assertEquals("a repeated key counts twice", 2, options.getSelectedIndex());
        options.onKeyDown(1);
        options.tick(10);
        assertEquals(1, options.getSelectedIndex());

        options.onKeyDown(24);
        options.tick(10);
        assertEquals("the right key has no fire flag", 0, Phone.listId());
        options.onKeyDown(7);
        options.tick(10);
        Phone.until("fire opens the row's list", () -> Phone.listId() == 7);
        Phone.list().onKeyDown(6);
        Phone.list().tick(10);
        Phone.until("the right key opens options", () -> Phone.listId() == 4);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("the main menu", () -> Phone.listId() == 0);
    }
}
