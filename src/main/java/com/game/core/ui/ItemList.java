/*
 * Builds and runs a scrollable, selectable list scene from a binary record held by SpriteCache.
 * loadList parses the record into an ItemList of TextWidget rows plus up to two soft keys,
 * restores the last selection for that list id, and hands the list to Engine.buildMenu when a host
 * is set. Key presses are buffered by onKeyDown and consumed on the next tick, which moves the
 * selection, scrolls, or fires a soft key by enqueuing a GameLoop command or swapping in another
 * loaded list. paint draws the title, bars, scroll arrows and rows, with a fixed image-based
 * layout for list id 0. Style and attribute values live in sparse int arrays with a presence mask
 * and packed bit fields, read through readValue with static defaults as fallback.
 */
package com.game.core.ui;

import com.RMIDlet;
import com.game.core.GameLoop;
import com.game.core.Scene;
import com.game.core.SpriteCache;
import com.game.render.Engine;
import com.game.render.GameState;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemList extends Scene {
    /**
     * Masks for style indices 0 to 9, which share the packed word at slot 1; a style index of 10
     * or more is stored whole at slot index minus 8.
     */
    private static final int[] styleMasks = {3, 12, 16, 32, 64, 384, 512, 3072, 4096, 8192};
    /**
     * Fallback style array in the same layout (presence mask, packed word, then slots for indices
     * 10 to 19); readValue reads it whenever the requested presence bit is clear.
     */
    private static int[] defaultStyles = {-1, 10274, -1, 1, 16777215, 0, 0, 16776960, 3623790, 12632256, 10272511, 0};
    /**
     * Masks for attribute indices 0 to 6, packed into slot 1; attribute indices of 7 or more sit
     * at slot index minus 5, so getAttribute(14) reads slot 9.
     */
    private static final int[] attrMasks = {1, 2, 4, 8, 48, 64, 384};
    /**
     * Fallback attribute array; its 17 slots cover indices up to 21, the highest attribute
     * setFlagValue can store.
     */
    private static int[] defaultAttributes = {-1, 229, 2, 2, 6, 6, 0, -6, -3, 1, 0, 0, 0, 10526880, 16777215, 0, 0};
    /**
     * Four images for the list id 0 layout, loaded once by paint and shared by every instance.
     */
    private static Image[] arrows;
    /**
     * Scratch rectangle handed to GameLoop.clipToRect for each painted row.
     */
    private static final int[] tmpBounds = new int[4];

    private static final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    /**
     * Index into selectionMemory and scrollMemory; only 0 to 13 are remembered, and 0 switches
     * paint to the image-based layout.
     */
    public int listId = -1;

    public static Engine host = null;

    /**
     * Last selection index per list id, written by setSelected and read back by loadList; all
     * entries start at 0, so a list's first load tries its first row.
     */
    private static int[] selectionMemory = new int[14];
    /**
     * Scroll offset per list id, recorded by setSelected after it has moved the selected row into
     * view.
     */
    private static int[] scrollMemory = new int[14];

    private Vector items = new Vector();
    /**
     * Index of the selected row, or -1; setSelected only stores rows whose isSelectable is true.
     */
    private int selected = -1;
    /**
     * Pixels of content hidden above the viewport; scrolling keeps it between 0 and totalHeight
     * minus visibleHeight.
     */
    private int scrollOffset = 0;

    /**
     * Sparse style array in the readFlags layout, filled by loadList and setStyle.
     */
    public int[] styleFlags = null;
    /**
     * Sparse attribute array read by getAttribute; null means every attribute comes from
     * defaultAttributes.
     */
    private int[] attributes = null;

    private TextLayout title = null;
    private int iconId = -1;
    /**
     * Marquee state for an over-wide title: scrollTicks counts delta since the last turn,
     * titleScroll is the pixel shift and scrollDirection is 1 or -1.
     */
    private int scrollTicks = 0;
    private int titleScroll = 0;
    private int scrollDirection = 1;
    /**
     * One word per soft key 0 and 1: 0x10000 marks the key as defined, 0x100000 as shown, 0x20000
     * holds setSoftKey's flag, 0x40000 selects a command and 0x80000 a list to load, and the low
     * 16 bits keep the command or list id as a short.
     */
    private int[] itemFlags = new int[2];
    private String[] itemLabels = new String[2];
    private boolean dirtyFlag = false;
    /**
     * Key buffered by onKeyDown until the next tick, or -1; repeatCount counts how often that same
     * key arrived meanwhile.
     */
    private int pendingKey = -1;
    private int repeatCount = 0;
    /**
     * Handle returned by the last GameLoop.enqueueCommand; while GameLoop does not report it done,
     * tick discards buffered keys.
     */
    private int pendingAction = -1;
    /**
     * Set by every setSelected call; loadList clears it before Engine.buildMenu and restores the
     * saved selection only if it is still false, so a selection chosen by buildMenu wins.
     */
    private boolean layoutValid;

    private Scene overlay = null;
    /**
     * True while the last list loaded was record 81; tick uses it to divert one row to the More
     * Games screen.
     */
    private static boolean selectorListShown = false;

    public ItemList() {
        switchMode(2);
    }

    public final void addItem(TextWidget item) {
        this.insertItem(item, this.items.size());
    }

    /**
     * Auto-selects the new row only while nothing is selected and the row lies fully in the
     * viewport; setSelected then still rejects it if it is not selectable.
     */
    public final void insertItem(TextWidget item, int index) {
        this.items.insertElementAt(item, index);
        item.style = this;
        if (this.selected == -1 && this.isItemVisible(index)) {
            this.setSelected(index);
        }

    }

    /**
     * When the selected row is removed, selection falls back to the previous selectable row, else
     * the next one. Indices above the removed row shift down by one, e.g. removing row 1 while row
     * 4 is selected leaves row 3 selected, which is the same widget.
     */
    public final void removeItem(int index) {
        int sel = this.selected;
        if (this.selected == index) {
            sel = this.findPrevSelectable(this.selected);
            if (sel == -1) {
                sel = this.findNextSelectable(this.selected);
            }
        }

        if (sel != -1 && sel > index) {
            --sel;
        }

        // Clearing first defeats setSelected's early return for an unchanged index, so the scroll
        // position is recomputed against the new offsets.
        this.setSelected(-1);
        TextWidget item = (TextWidget) this.items.elementAt(index);
        this.items.removeElementAt(index);
        // Drops the widget's link back to this list, set in insertItem.
        item.style = null;
        this.setSelected(sel);
    }

    public final void clearItems() {
        // Resets scroll and selection directly without touching selectionMemory; soft key labels
        // are refreshed because a -2 key depends on a selected row.
        this.items.removeAllElements();
        this.scrollOffset = 0;
        this.selected = -1;
        this.refreshSoftKeys();
    }

    public final int itemCount() {
        return this.items.size();
    }

    public final TextWidget getItem(int index) {
        return (TextWidget) this.items.elementAt(index);
    }

    /**
     * True only when the whole row fits between scrollOffset and scrollOffset plus visibleHeight;
     * a partly shown row counts as hidden.
     */
    private boolean isItemVisible(int index) {
        TextWidget item = (TextWidget) this.items.elementAt(index);
        int off;
        if ((off = this.itemOffset(index)) >= this.scrollOffset &&
                off + item.getHeight() <= this.scrollOffset + this.visibleHeight()) {
            return true;
        }
        return false;
    }

    public final int getSelectedIndex() {
        return this.selected;
    }

    public final void setSelected(int index) {
        // Marks that a selection was made; loadList tests this after Engine.buildMenu.
        this.layoutValid = true;
        // Out-of-range indices clamp to the last row, which is -1 on an empty list.
        if (index >= this.items.size()) {
            index = this.items.size() - 1;
        }
        // No scroll, memory or soft key update happens when the index is unchanged.
        if (index == this.selected) return;
        if (this.selected != -1) {
            TextWidget prev = (TextWidget) this.items.elementAt(this.selected);
        }
        if (index != -1) {
            TextWidget item;
            // A non-selectable target leaves the old selection in place, yet selectionMemory below
            // still records the requested index.
            if ((item = (TextWidget) this.items.elementAt(index)).isSelectable()) {
                this.selected = index;
            }
        } else {
            this.selected = -1;
        }
        if (this.selected != -1) {
            int off = this.itemOffset(this.selected);
            int bottom = off + ((TextWidget) this.items.elementAt(this.selected)).getHeight();
            int vh = this.visibleHeight();
            // Scrolls the least amount that shows the whole row: with scrollOffset 0 and viewport
            // 100, a row at 90 of height 30 ends at 120, so scrollOffset becomes 20; a row above
            // the viewport is aligned to its top.
            if (off < this.scrollOffset) {
                this.scrollOffset = off;
            } else if (bottom > this.scrollOffset + vh) {
                this.scrollOffset = bottom - vh;
            }
            if (this.listId >= 0 && this.listId < 14) {
                scrollMemory[this.listId] = this.scrollOffset;
            }
        }
        if (this.listId >= 0 && this.listId < 14) {
            selectionMemory[this.listId] = index;
        }
        this.refreshSoftKeys();
    }

    private TextWidget selectedItem() {
        TextWidget item;
        // Returns null when nothing is selected or the selected widget is flagged not visible, so
        // -2 soft keys stay hidden and do nothing for such rows.
        if ((item = this.selected != -1 ? (TextWidget) this.items.elementAt(this.selected) : null) != null && item.visible) {
            return item;
        }
        return null;
    }

    public final void setTitle(String text, int iconId) {
        int flags = 0;
        int part;
        // The layout flags are the raw masked bits of attributes 5 and 6, combined without
        // shifting.
        flags = (part = flags | this.getAttribute(5)) | this.getAttribute(6);
        this.title = text != null ? new TextLayout(text, Integer.MAX_VALUE, flags) : null;
        // Attribute 19 is the colour paint passes to the title layout; setting it here marks it
        // present, so it overrides the record's value.
        this.setAttribute(19, 0x7FB2FF);
        this.iconId = iconId;
        // Restarts the marquee position; scrollTicks and scrollDirection keep their values.
        this.titleScroll = 0;
    }

    /**
     * Builds the key word from scratch, so an earlier setting for this key is replaced. action -3
     * means arg is a list id to load; any other action, including -2 for acting on the selected
     * row, is stored as a command id.
     */
    public final void setSoftKey(int index, String label, int action, int arg, boolean flag) {
        this.itemFlags[index] = 0x110000;
        if (action == -3) {
            this.itemFlags[index] |= 0x80000;
            // Only the low 16 bits are kept; tick reads them back with a short cast, so negative
            // ids such as -2 survive the round trip.
            this.itemFlags[index] |= (short) arg & 65535;
        } else {
            this.itemFlags[index] |= 0x40000;
            this.itemFlags[index] |= (short) action & 65535;
        }
        if (flag) {
            this.itemFlags[index] |= 0x20000;
        }
        this.itemLabels[index] = label;
        this.refreshSoftKeys();
    }

    /**
     * Hides both keys by clearing their shown bit; labels change only at the next refreshSoftKeys,
     * which runs on selection changes or setSoftKey.
     */
    public final void clearKeyFlags(boolean enabled) {
        for (int i = 0; i < 2; ++i) {
            this.itemFlags[i] &= ~0x100000;
        }
    }

    private void refreshSoftKeys() {
        for (int i = 0; i < 2; ++i) {
            this.setLabel((String) null, i + 0);
            TextWidget item;
            // A label is shown when the key is defined and shown and, for a command key with id
            // -2, only while a visible row is selected.
            if ((this.itemFlags[i] & 0x10000) != 0 && (this.itemFlags[i] & 0x100000) != 0 &&
                    ((this.itemFlags[i] & 0x40000) == 0 || (short) this.itemFlags[i] != -2 ||
                            (item = this.selectedItem()) != null)) {
                this.setLabel(this.itemLabels[i], i + 0);
            }
        }
    }

    /**
     * Sums each earlier row's height plus the gap of attribute 14, so rows of 20 and 30 with a gap
     * of 4 put row 2 at 58. Cost grows with the index, and callers run it inside loops.
     */
    private int itemOffset(int index) {
        int off = 0;
        for (int i = 0; i < index; ++i) {
            off += ((TextWidget) this.items.elementAt(i)).getHeight() + this.getAttribute(14);
        }
        return off;
    }

    private int findPrevSelectable(int from) {
        for (int i = from - 1; i >= 0; --i) {
            if (((TextWidget) this.items.elementAt(i)).isSelectable()) {
                return i;
            }
        }
        return -1;
    }

    private int findNextSelectable(int from) {
        for (int i = from + 1; i < this.items.size(); ++i) {
            if (((TextWidget) this.items.elementAt(i)).isSelectable()) {
                return i;
            }
        }
        return -1;
    }

    public final int contentWidth() {
        int w;
        // A positive attribute 12 is a fixed width; zero or less is added to the screen width left
        // after the attribute 10 margin, so 240 minus 8 with -4 gives 228.
        if ((w = this.getAttribute(12)) > 0) {
            return w;
        }
        return screenWidth - this.getAttribute(10) + w;
    }

    public final int contentHeight() {
        int h;
        // Same rule for height: the automatic height is what remains below the title, above the
        // bar of font height plus 4 and after the attribute 11 gap, plus the non-positive
        // attribute 13.
        if ((h = this.getAttribute(13)) <= 0) {
            return screenHeight - this.titleHeight() - (font.getHeight() + 4) - this.getAttribute(11) + h;
        }
        return h;
    }

    public final int totalHeight() {
        if (this.items.size() > 0) {
            // The last row's bottom; no gap is added after it.
            return this.itemOffset(this.items.size() - 1) + ((TextWidget) this.items.lastElement()).getHeight();
        }
        return 0;
    }

    public final int visibleHeight() {
        int h = this.contentHeight();
        if (this.totalHeight() > h) {
            // When content overflows, room is reserved for the two arrow sprites drawn by
            // paintItems, each taking SpriteCache value 1 of its sprite plus one pixel.
            return h - (1 + SpriteCache.readValue(668, 1)) - (1 + SpriteCache.readValue(666, 1));
        }
        return h;
    }

    public final int titleHeight() {
        // The title band exists only when attribute 2 has its masked value 4; its height is the
        // taller of text and icon plus attribute 7 above and below, e.g. text 16, icon 20 and
        // margin 3 give 26.
        if (this.getAttribute(2) == 4) {
            int h = this.title != null ? this.title.totalHeight : 0;
            if (this.iconId != -1) {
                h = Math.max(h, SpriteCache.readValue(this.iconId, 1));
            }
            return h + (this.getAttribute(7) << 1);
        }
        return 0;
    }

    public final int getScrollOffset() {
        return this.scrollOffset;
    }

    // ── SECTION: Navigation and scrolling ──────────────────────
    public final void scrollUp() {
        // With nothing selected, targets the lowest selectable row that starts above the viewport
        // and whose bottom lies within 20 pixels of its top.
        if (this.items.size() == 0) return;
        int target;
        int iH2;
        if (this.selected == -1) {
            target = -1;
            for (int i = 0; i < this.items.size(); ++i) {
                TextWidget item = (TextWidget) this.items.elementAt(i);
                int itemOff;
                int bottom = (itemOff = this.itemOffset(i)) + item.getHeight();
                if (itemOff >= this.scrollOffset) break;
                if (item.isSelectable() && bottom > this.scrollOffset - 20) {
                    target = i;
                }
            }
        } else if ((target = this.findPrevSelectable(this.selected)) != -1 &&
                (iH2 = this.itemOffset(target) + ((TextWidget) this.items.elementAt(target)).getHeight()) < this.scrollOffset - 20) {
            // A previous selectable row ending more than 20 pixels above the top is too far to
            // jump to, so the view scrolls instead: at scrollOffset 100 a row ending at 70 is
            // skipped and the offset drops to 80.
            target = -1;
        }

        if (target == -1) {
            this.scrollOffset -= 20;
            if (this.scrollOffset < 0) this.scrollOffset = 0;
            // A selection that no longer fits fully in view is dropped.
            if (this.selected != -1 && !this.isItemVisible(this.selected))
                this.setSelected(-1);
        } else {
            this.setSelected(target);
        }
    }

    public final void scrollDown() {
        // Mirror of scrollUp, scanning from the bottom: with nothing selected it targets the
        // highest selectable row ending within 20 pixels below the viewport.
        if (this.items.size() == 0) return;
        int total = this.totalHeight();
        int visible = this.visibleHeight();
        int target;
        int iH;
        if (this.selected == -1) {
            target = -1;
            for (int i = this.items.size() - 1; i >= 0; --i) {
                TextWidget item = (TextWidget) this.items.elementAt(i);
                int itemOff;
                int bottom;
                if ((bottom = (itemOff = this.itemOffset(i)) + item.getHeight()) < this.scrollOffset + visible)
                    break;
                if (item.isSelectable() && bottom <= this.scrollOffset + visible + 20)
                    target = i;
            }
        } else if ((target = this.findNextSelectable(this.selected)) != -1 &&
                (iH = this.itemOffset(target)) > this.scrollOffset + visible + 20) {
            // Here the test uses the next row's top, not its bottom: a row starting more than 20
            // pixels below the viewport is left for later scrolls.
            target = -1;
        }

        if (target == -1) {
            this.scrollOffset += 20;
            // When everything fits the offset returns to 0, else it stops at totalHeight minus
            // visibleHeight.
            if (total <= visible) {
                this.scrollOffset = 0;
            } else if (this.scrollOffset > total - visible) {
                this.scrollOffset = total - visible;
            }
            if (this.selected != -1 && !this.isItemVisible(this.selected))
                this.setSelected(-1);
        } else {
            this.setSelected(target);
        }
    }

    /**
     * Jumps to the top and selects the first selectable row reached before the first row that does
     * not fully fit; reaching such a row clears the selection, and a list whose rows all fit with
     * none selectable keeps its current selection.
     */
    public final void selectFirstVisible() {
        this.scrollOffset = 0;
        for (int i = 0; i < this.items.size(); ++i) {
            TextWidget item = (TextWidget) this.items.elementAt(i);
            if (!this.isItemVisible(i)) {
                this.setSelected(-1);
                return;
            }
            if (item.isSelectable()) {
                this.setSelected(i);
                return;
            }
        }
    }

    /**
     * Only the first key since the last tick is kept; further presses of the same key raise
     * repeatCount, other keys are dropped.
     */
    public final void onKeyDown(int key) {
        if (this.pendingKey == -1) {
            this.pendingKey = key;
            this.repeatCount = 1;
            return;
        }
        if (this.pendingKey == key) {
            ++this.repeatCount;
        }
    }

    public final void onAction(int keyCode, int type, char ch) {
        TextWidget item = this.selectedItem();
    }

    // ── SECTION: Update ────────────────────────────────────────
    public final void tick(int delta) {
        // The title scrolls only when its text is wider than the screen less twice the attribute 8
        // margin and the icon with its margin; overflow holds that remaining width.
        if (this.title != null) {
            int iconWidth = this.iconId != -1 ?
                    SpriteCache.readValue(this.iconId, 0) + this.getAttribute(8) : 0;
            int areaW;
            int overflow;
            if ((overflow = (areaW = screenWidth - (this.getAttribute(8) << 1)) - iconWidth)
                    < this.title.contentWidth) {
                // Each leg waits 3000 ticks, then moves 20 pixels per 1000: with a title 300 wide
                // and overflow 200, titleScroll is 40 at 5000 ticks and reaches 100 at 8000, where
                // the direction flips and ticks restart.
                if (this.scrollTicks >= 3000) {
                    if (this.scrollDirection > 0) {
                        this.titleScroll = (this.scrollTicks - 3000) * 20 / 1000;
                        if (this.titleScroll > this.title.contentWidth - overflow) {
                            this.titleScroll = this.title.contentWidth - overflow;
                            this.scrollTicks = 0;
                            this.scrollDirection = -1;
                        }
                    } else {
                        this.titleScroll = this.title.contentWidth - overflow -
                                (this.scrollTicks - 3000) * 20 / 1000;
                        if (this.titleScroll <= 0) {
                            this.titleScroll = 0;
                            this.scrollTicks = 0;
                            this.scrollDirection = 1;
                        }
                    }
                }
                this.scrollTicks += delta;
            }
        }
        // Keys arriving while the previous command is still running are discarded.
        if (!GameLoop.isCommandDone(this.pendingAction)) {
            this.pendingKey = -1;
        }
        if (this.pendingKey != -1) {
            TextWidget item = this.selectedItem();
            int idx = -1;
            keys:
            {
                // Keys 1 and 2 move once per buffered repeat; 6 fires key 1; 24 fires key 1 only
                // if its flag bit is set; 5, and 7 with key 0's flag, fall out of the switch to
                // the key 0 handling below; every other key does nothing.
                switch (this.pendingKey) {
                    case 1:
                        for (int i = 0; i < this.repeatCount; ++i)
                            this.scrollUp();
                        break keys;
                    case 2:
                        for (int i = 0; i < this.repeatCount; ++i)
                            this.scrollDown();
                        break keys;
                    case 5:
                        break;
                    case 6:
                        idx = 1;
                        break keys;
                    case 7:
                        if ((this.itemFlags[0] & 0x20000) != 0) break;
                        break keys;
                    case 24:
                        if ((this.itemFlags[1] & 0x20000) != 0) idx = 1;
                        break keys;
                    default:
                        break keys;
                }
                // In the selector list the entry at Engine.menuCount shows the More Games screen instead of the left key
                if (this.selected == Engine.menuCount && this.items.size() >= 6 && selectorListShown) {
                    RMIDlet.moreGamesScreenShown = true;
                } else {
                    idx = 0;
                }
            }

            // Only defined keys act. A -2 command runs against the selected row: rows read with
            // kind 2 enqueue their selectedIndex as a command, kind 3 rows open the list in
            // focusIndex. Other command ids are enqueued with this list, and list keys swap in the
            // loaded list.
            if (idx != -1 && (this.itemFlags[idx] & 0x10000) != 0) {
                short s = (short) this.itemFlags[idx];
                if ((this.itemFlags[idx] & 0x40000) != 0) {
                    if (s == -2) {
                        if (item != null) {
                            TextWidget chosen = item;
                            int action;
                            if (item.selectedIndex != -1) {
                                action = GameLoop.enqueueCommand(chosen.selectedIndex, chosen);
                            } else {
                                if (chosen.focusIndex != -1) {
                                    GameLoop.setScene(loadList(chosen.focusIndex), false);
                                }

                                // Opening a list enqueues nothing, so pendingAction becomes -1.
                                action = -1;
                            }
                            this.pendingAction = action;
                        }
                    } else {
                        this.pendingAction = GameLoop.enqueueCommand((int) s, this);
                    }
                } else if ((this.itemFlags[idx] & 0x80000) != 0) {
                    GameLoop.setScene(loadList((int) s), false);
                }
            }
            // The key is consumed even when no handler matched.
            this.pendingKey = -1;
        }
    }

    public final void paint(Graphics graphics) {
        // Layout is recomputed every frame from attributes: background when attribute 0 is 1,
        // title band, then a bottom bar of font height plus 4 when attribute 1 is 2.
        int titleH = this.titleHeight();
        int bottomH = font.getHeight() + 4;
        int pad = this.getAttribute(10);
        int listY = titleH + this.getAttribute(11);
        int contentH = this.contentHeight();
        if (this.getAttribute(0) == 1) {
            graphics.setColor(this.getAttribute(17));
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (host != null) {
            // With a host set, Engine draws its menu content first; the full-screen clip is
            // restored afterwards.
            Engine.paintMenuItems(graphics, this, contentH);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (titleH > 0) {
            int titleMargin = this.getAttribute(8);
            int titleTop = this.getAttribute(7);

            int iconW;
            int titleW;
            int iconWO;
            int x;
            if (this.iconId != -1) {
                iconW = SpriteCache.readValue(this.iconId, 0) + this.getAttribute(8);
            } else {
                iconW = 0;
            }
            titleW = this.title != null ? this.title.contentWidth : 0;
            int availW;
            iconWO = (availW = screenWidth - (titleMargin << 1)) - iconW;
            // Attribute 3 selects a filled title band in the colour of attribute 15.
            if (this.getAttribute(3) == 8) {
                graphics.setColor(this.getAttribute(15));
                graphics.fillRect(0, 0, screenWidth, titleH);
            }

            x = titleMargin;
            if (this.getAttribute(4) == 32) {
                // Centres icon plus visible text; the shift applies to the whole difference, so
                // availW 220, icon 20 and text 100 move x by 50.
                x += availW - iconW - Math.min(titleW, iconWO) >> 1;
            }

            if (this.iconId != -1) {
                SpriteCache.drawObject(x + SpriteCache.readValue(this.iconId, 2),
                        titleTop + 0 + SpriteCache.readValue(this.iconId, 3), this.iconId, graphics);
            }

            if (this.title != null) {
                // Clips to the text area with a one-pixel margin so the marquee shift stays inside
                // it.
                graphics.setClip(x + iconW - 1, -1, iconWO + 2, titleH + 2);
                this.title.paint(graphics, x + iconW - this.titleScroll,
                        titleTop + 0,
                        this.getAttribute(19),
                        this.getAttribute(20));
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (this.getAttribute(1) == 2) {
            graphics.setColor(this.getAttribute(16));
            graphics.fillRect(0, screenHeight - bottomH, screenWidth, bottomH);
        }

        // List id 0 uses a fixed layout of images at set coordinates and skips paintItems
        // entirely.
        if (this.listId == 0) {
            // Load arrows on demand
            if (arrows == null) {
                arrows = new Image[4];
                // A failed load is ignored, leaving that image null.
                try {
                    arrows[0] = GameLoop.loadImage("/da.png");
                    arrows[1] = GameLoop.loadImage("/db.png");
                    arrows[2] = GameLoop.loadImage("/dc.png");
                    arrows[3] = GameLoop.loadImage("/dd.png");
                } catch (Exception e) {
                }
            }

            int extra = 0;

            graphics.drawImage(arrows[1], 120, 276, Graphics.HCENTER | Graphics.TOP);

            // extra is 1 once every level in Engine.levelIds is won or all three screen fields are
            // 0.
            if (GameState.levelsWon >= Engine.levelIds.length
                    || GameState.currentScreen == 0 && GameState.nextScreen == 0 && GameState.previousScreen == 0)
                extra = 1;

            int shift = 0;

            // Shifting by 9 inside the 9-pixel clip shows the image's second column instead of its
            // first; the upper arrow uses it on row 0, the lower one on any row but the last and
            // also keeps it from row 0.
            if (selected == 0) {
                shift = 9;
            }

            graphics.setClip(60, 285, 9, 5);
            graphics.drawImage(arrows[0], 60 - shift, 285, Graphics.LEFT | Graphics.TOP);

            if (selected < items.size() - 1)
                shift = 9;

            graphics.setClip(60, 296, 9, 5);
            graphics.drawImage(arrows[0], 60 - shift, 291, Graphics.LEFT | Graphics.TOP);

            // The strip image moves up 23 pixels per item. extra adds one row, items past
            // Engine.menuCount use one row less, and the special entry has its own image.
            graphics.setClip(80, 280, 145, 23);
            // For example, with Engine.menuCount 4, row 2 with extra 1 draws the strip at 280 - 3
            // * 23 = 211, and row 5 with extra 0 draws it at 280 - 4 * 23 = 188.
            if (selected == Engine.menuCount)
                graphics.drawImage(arrows[3], 80, 280, Graphics.LEFT | Graphics.TOP);
            else if (selected < Engine.menuCount)
                graphics.drawImage(arrows[2], 80, 280 - (selected + extra) * 23, Graphics.LEFT | Graphics.TOP);
            else
                graphics.drawImage(arrows[2], 80, 280 - (selected + extra - 1) * 23, Graphics.LEFT | Graphics.TOP);

            graphics.setClip(0, 0, screenWidth, screenHeight);
            return;
        }
        this.paintItems(graphics, pad, listY);
    }

    /**
     * Draws the rows between x, y and the content size: arrow sprite 668 above when scrolled down,
     * sprite 666 below when more remains, and each row at least partly in view, shifted by
     * scrollOffset.
     */
    public final void paintItems(Graphics graphics, int x, int y) {
        int width = this.contentWidth();
        int visH = this.visibleHeight();
        int total = this.totalHeight();
        graphics.setClip(x, y, width, this.contentHeight());
        if (this.scrollOffset > 0) {
            SpriteCache.drawObject(
                    x + SpriteCache.readValue(668, 2) + (width - SpriteCache.readValue(668, 0) >> 1),
                    y + SpriteCache.readValue(668, 3), 668, graphics);
        }

        if (visH < total) {
            // When scrolling is possible the rows start below the up arrow's reserved space,
            // matching visibleHeight.
            y += 1 + SpriteCache.readValue(668, 1);
        }

        if (this.scrollOffset < total - visH) {
            SpriteCache.drawObject(
                    x + SpriteCache.readValue(666, 2) + (width - SpriteCache.readValue(666, 0) >> 1),
                    y + visH + 1 + SpriteCache.readValue(666, 3), 666, graphics);
        }

        for (int i = 0; i < this.items.size(); ++i) {
            TextWidget item = (TextWidget) this.items.elementAt(i);
            int itemOff;
            // Rows are in offset order, so the first row starting below the viewport ends the
            // loop.
            if ((itemOff = this.itemOffset(i)) > this.scrollOffset + visH) break;
            int itemH = item.getHeight();
            int itemW = item.getWidth();
            int itemBottom;
            if ((itemBottom = itemOff + itemH) >= this.scrollOffset) {
                int rowY = y + itemOff - this.scrollOffset;
                int rowX = x;
                int align;
                // Item attribute 7 aligns the row: 1024 to the right edge, 2048 centred, otherwise
                // left.
                if ((align = item.getAttr(7)) == 1024) {
                    rowX += width - itemW;
                } else if (align == 2048) {
                    rowX += width - itemW >> 1;
                }
                if (i == this.selected) {
                    // The highlight is drawn under a full-screen clip, before the row clip is set,
                    // when the item's attribute 8 is 4096.
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    if (item.getAttr(8) == 4096) {
                        graphics.setColor(item.getAttr(18));
                        graphics.fillRect(rowX, rowY, itemW, itemH);
                        graphics.setColor(item.getAttr(19));
                        graphics.drawRect(rowX, rowY, itemW - 1, itemH - 1);
                    }
                }

                // Row content is clipped to the visible list area intersected with the row
                // rectangle.
                graphics.setClip(x, y, width, visH);
                GameLoop.clipToRect(graphics, rowX, rowY, itemW, itemH, tmpBounds);
                int focus = (i == this.selected) ? 1 : 0;
                int textY = rowY;
                int textX = rowX;
                int padding = item.getAttr(11);
                TextLayout layout;
                if ((layout = item.layout) != null) {
                    // With item attribute 6 at 512, text shifts left by half of overflowX minus
                    // contentWidth.
                    if (item.getAttr(6) == 512) {
                        textX -= layout.overflowX - layout.contentWidth >> 1;
                    }

                    // Plain text takes colour 12, 15 when focused, 16 when the item is not visible
                    // and 17 for both; attribute 13 is the second colour.
                    if (item.keys == null) {
                        layout.paint(graphics, textX + padding, textY + padding,
                                item.getAttr((item.visible) ?
                                        ((focus != 0) ? 15 : 12) :
                                        ((focus != 0) ? 17 : 16)),
                                item.getAttr(13));
                    } else {
                        // Keyed text is painted range by range, each with its own font when the
                        // item has fonts; only the first range passes true.
                        if (item.hasFonts) {
                            layout.font = Font.getFont(item.fontFaces[0], item.fontStyles[0], item.fontSizes[0]);
                        }

                        layout.paintRange(graphics, textX + padding, textY + padding, item.keys[0], item.values[0], 0, 1, true);

                        for (int k = 1; k < item.keys.length; ++k) {
                            if (item.hasFonts) {
                                layout.font = Font.getFont(item.fontFaces[k], item.fontStyles[k], item.fontSizes[k]);
                            }

                            layout.paintRange(graphics, textX + padding, textY + padding, item.keys[k], item.values[k], k, k + 1, false);
                        }
                    }

                }
            }
        }

    }

    /**
     * Parses list record id: byte list id, shorts for title text, title icon, row count and key
     * count, list styles and attributes; per row two shorts, styles, a kind byte and a short when
     * kind is 2 or 3; per key a key index byte, label short, flag boolean, kind byte and a short
     * when kind is 2 or 3. An IOException yields null.
     */
    public static ItemList loadList(int id) {
        // Record 81 is the selector list
        if (id == 81)
            selectorListShown = true;
        else
            selectorListShown = false;

        // Uses the cached bytes if present; otherwise loads them here and releases them when done,
        // leaving an already cached record cached.
        byte[] bs = (byte[]) ((byte[]) SpriteCache.peekObject(id));
        int loadedNow = 0;
        if (bs == null) {
            SpriteCache.getObject(id);
            bs = (byte[]) ((byte[]) SpriteCache.peekObject(id));
            loadedNow = 1;
        }

        try {
            DataInputStream stream;
            byte listIdByte = (stream = new DataInputStream(new ByteArrayInputStream(bs))).readByte();
            short textId = stream.readShort();
            short titleIconId = stream.readShort();
            short itemTotal = stream.readShort();
            short keyTotal = stream.readShort();
            // The record's list id must lie in 0 to 13, the size of selectionMemory.
            int savedSelection = selectionMemory[listIdByte];

            String text = "";
            if (textId >= 0) {
                text = SpriteCache.getText(textId);
            }

            ItemList list;
            (list = new ItemList()).listId = listIdByte;
            list.styleFlags = readFlags(stream, styleMasks, 12, 19);
            list.attributes = readFlags(stream, attrMasks, 15, 21);
            // setTitle runs after the attributes are read because it reads attributes 5 and 6 and
            // overrides 19.
            list.setTitle(text, titleIconId);

            int n;
            for (n = 0; n < itemTotal; ++n) {
                TextWidget item;
                (item = new TextWidget()).style = list;
                short itemTextId = stream.readShort();
                short itemTextArg = stream.readShort();
                // Rows use the style layout for their attributes.
                item.attributes = readFlags(stream, styleMasks, 12, 19);
                byte kind = stream.readByte();
                short arg = -1;
                if (kind == 2 || kind == 3) {
                    arg = stream.readShort();
                }

                if (kind == 2) {
                    // Kind 2 rows carry a command id, kind 3 rows a list id; tick uses them when a
                    // -2 key fires.
                    item.selectedIndex = arg;
                } else if (kind == 3) {
                    item.focusIndex = arg;
                }

                item.setText(itemTextId >= 0 ? SpriteCache.getText(itemTextId) : null, itemTextArg);
                // Appending through insertItem may auto-select an early row; that choice is
                // replaced later unless buildMenu picks one.
                list.insertItem(item, list.items.size());
            }

            // Selector list: move item 5 to index 3
            if (id == 81) {
                // The selector record needs at least six rows for this move.
                TextWidget item = list.getItem(5);
                list.removeItem(5);
                list.insertItem(item, 3);
            }

            n = 0;
            while (n < keyTotal) {
                byte kind = stream.readByte();
                short labelId = stream.readShort();
                boolean flag = stream.readBoolean();
                short arg = -1;
                byte keyKind;
                if ((keyKind = stream.readByte()) == 2 || keyKind == 3) {
                    arg = stream.readShort();
                }

                String label;
                if ((label = labelId >= 0 ? SpriteCache.getText(labelId) : "") == null) {
                    label = "";
                }

                // Key kind 1 acts on the selected row (-2), kind 2 enqueues arg as a command, kind
                // 3 loads list arg; other kinds leave the key undefined. The key index byte must
                // be 0 or 1.
                if (keyKind == 1) {
                    list.setSoftKey(kind, label, -2, -1, flag);
                } else if (keyKind == 2) {
                    list.setSoftKey(kind, label, arg, -1, flag);
                } else if (keyKind == 3) {
                    list.setSoftKey(kind, label, -3, arg, flag);
                }
                ++n;
            }

            list.layoutValid = false;
            if (host != null) {
                Engine.buildMenu(list, listIdByte);
            }

            if (!list.layoutValid) {
                // A saved index beyond the current rows clamps to the last row; an empty list gets
                // -1.
                if (savedSelection >= list.items.size()) {
                    savedSelection = list.items.size() - 1;
                }
                if (list.items.size() == 0) {
                    savedSelection = -1;
                }
                list.setSelected(savedSelection);
            }

            if (loadedNow != 0) {
                SpriteCache.release(id);
            }
            return list;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Attribute lookups fall back to defaultAttributes per index.
     */
    public final int getAttribute(int index) {
        return readValue(index, this.attributes, 2);
    }

    /**
     * setStyle and setAttribute create or grow the array as needed and mark the index present.
     */
    public final void setStyle(int index, int value) {
        this.styleFlags = setFlagValue(index, value, this.styleFlags, 1);
    }

    public final void setAttribute(int index, int value) {
        this.attributes = setFlagValue(index, value, this.attributes, 2);
    }

    /**
     * Reads one sparse array: an int presence mask (0 returns null), a packed int only when any of
     * the low masks.length bits is set, then one short per set bit from masks.length upward. With
     * 7 masks and bits 0 and 9 set, n is 3, slots 2 to 4 hold indices 7 to 9, and only slot 4 is
     * read.
     */
    private static int[] readFlags(DataInputStream stream, int[] masks, int from, int to) throws IOException {
        int readInt = stream.readInt();
        int length = masks.length;
        int[] flags;
        int n;
        if (readInt == 0) {
            return null;
        } else {
            n = 0;

            for (int bit = length; readInt >>> bit - 1 != 0; ++bit) {
                n = bit - length;
            }

            flags = new int[n + 2];
            flags[0] = readInt;
            flags[1] = 0;
            if ((readInt & -1 >>> 32 - length) != 0) {
                flags[1] = stream.readInt();
            }

            for (int k = 0; k < n; ++k) {
                if ((flags[0] & 1 << k + length) != 0) {
                    flags[k + 2] = stream.readShort();
                }
            }

            // Colour entries are stored as 15-bit RGB and widened to 24-bit
            for (int k = from + 2 - length; k <= to + 2 - length && k < flags.length; ++k) {
                // Each 5-bit field moves to the top of its 8-bit channel, so 0x7FFF becomes
                // 0xF8F8F8; indices from to to map to slots, and slots past the array end are
                // skipped.
                flags[k] = (flags[k] & 0x7c00) << 9 | (flags[k] & 0x3e0) << 6 | (flags[k] & 0x1f) << 3;
            }
            return flags;
        }
    }

    /**
     * Packed indices return the masked bits unshifted, so callers compare against the mask's own
     * scale: getAttribute(4) == 32 means the upper of the two bits under mask 48. Other indices
     * return their slot. A missing presence bit switches to the whole default table.
     */
    public static int readValue(int index, int[] flags, int group) {
        int[] table;
        int[] masks;
        if (group == 1) {
            table = defaultStyles;
            masks = styleMasks;
        } else {
            table = defaultAttributes;
            masks = attrMasks;
        }

        int length = masks.length;
        if (!isFlagSet(index, flags)) {
            flags = table;
        }

        if (index < length) {
            return flags[1] & masks[index];
        } else {
            return flags[index + 2 - length];
        }
    }

    /**
     * Null flags count as all absent.
     */
    public static boolean isFlagSet(int index, int[] flags) {
        if (flags != null && (flags[0] & 1 << index) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Updates in place and returns the array, which may be new. A value for a packed index must
     * already sit at its mask position, as bits outside the mask are discarded; other indices
     * store the full value. Setting one index never marks others present, so they keep reading
     * defaults.
     */
    public static int[] setFlagValue(int index, int value, int[] flags, int group) {
        int count;
        int[] masks;
        if (group == 1) {
            count = 12;
            masks = styleMasks;
        } else {
            count = 17;
            masks = attrMasks;
        }

        if (flags == null) {
            flags = new int[count];
        } else if (flags.length < count) {
            int[] grown = new int[count];
            System.arraycopy(flags, 0, grown, 0, flags.length);
            flags = grown;
        }

        flags[0] |= 1 << index;
        if (index < masks.length) {
            flags[1] &= ~masks[index];
            flags[1] |= value & masks[index];
        } else {
            flags[index + 2 - masks.length] = value;
        }

        return flags;
    }
}
