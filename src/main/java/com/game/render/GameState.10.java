package com.game.render;

import com.game.core.GameLoop;
import com.game.core.Scene;
import com.game.core.SpriteCache;
import com.game.core.ui.ItemList;
import com.game.core.ui.TextLayout;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// This file holds one part of a larger class that runs the game's screens. This part sets up
// a screen, builds its menus, moves the focus, and draws the panels, labels and grid behind them.
// Members this part uses that are declared in other parts:
//   private static int computeListHeight(boolean z)
//   public static int getFooterY()
//   private static void enqueue(int i, int i1)
//   public static boolean loadState()
//   public static void splitMillis(int i)
//   private static int nextRandom()
public final class GameState
extends Scene
{
    public static byte byteFlagA = 0;
    public static byte mode2 = 0;
    public static byte difficulty = 0;
    public static int[] bonusSlots = new int[2];
    public static int currentSong = 0;
    private static int[] sineTable = new int[512];
    private static int[] anchorX2 = new int[124];
    private static int[] depthIndices = new int[124];
    private static int[] heights = new int[124];
    private static short[] itemFrames = new short[124];
    private static short[] baseY2 = new short[124];
    private static byte[] itemFlags = new byte[124];
    private static final int[] curve = {128, 89, 64, 38, 25, 38, 64, 89, 128};
    public static int bonusCount;
    private static int basePrice;
    private static long lastTime;
    private static int[] angleSteps;
    public static int selectedIndex;
    public static int frameCounter;
    private static short[] iconIds;
    private static final short[] labelKeys;
    private static short[][] iconGrid;
    private static short[] idleIcons;
    private static short[] priceFactors;
    private static byte[] byteBufferL;
    public static boolean soundOn;
    public static boolean completed;
    private static int blinkCounter;
    private static int bulletIndex;
    private static byte[][] alternateShapes;
    private static byte[] attempts;
    private static boolean[] dirtyFlags;
    private static final short[] shortTableF;
    private static final int[][] costs;
    private static final short[] menuKeys;
    private static byte[][] byteGridT;
    private static final short[][] eventTable;
    private static short[] eventIds;
    private static byte[] byteBufferO;
    private static short[][] eventCodes;
    private static byte[][] byteGridU;
    private static final short[] shortTableH;
    private static final byte[] byteTable;
    private static int[] cellCounts;
    public static byte currentPage;
    private static byte currentOrder;
    private static byte selectedSlot;
    private static boolean[] checkedFlags;
    private static byte confirmStep;
    private static byte[] byteBufferP;
    private static int bulletSpeed;
    private static int bulletTimer;
    private static int explodeTimer;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int headerHeight;
    private static int comboCount;
    private static int bestCombo;
    private static boolean needsRedraw;
    private static byte levelByte;
    private static int bonusTimer;
    private static int padding;
    private static TextLayout currentPiece;
    private static TextLayout[] infoLabels;
    private static TextLayout[] buttonLabels;
    private static ItemList[] frames;
    private static int gridPhase;
    private static boolean gridAlt;
    public static int[] timeParts;
    private static int y2;
    private static int bestBonus;

    public final void setupScreen() {
        blinkCounter = 0;
        String title;
        if (byteFlagA == 6) {
            // Four consecutive indices share one title. Example: selectedIndex 5 uses entry 1.
            title = SpriteCache.getText(shortTableH[selectedIndex >> 2]);
        } else if (byteFlagA == 8) {
            title = SpriteCache.getText(Engine.levelIds[selectedIndex]);
        } else {
            // menuKeys, like byteTable below, is indexed by byteFlagA - 2, so this path needs
            // byteFlagA of at least 2.
            title = SpriteCache.getText(menuKeys[byteFlagA - 2]);
        }
        currentPiece = new TextLayout(title, byteFlagA == 2 ? 180 : 232);
        currentPiece.font = Font.getFont(64, 1, 8);
        padding = 1;
        padding = 20;
        // The panel starts one pixel below the title text. explodeTimer and bestCombo both hold
        // that top edge.
        explodeTimer = bestCombo = 1 + currentPiece.totalHeight;
        headerHeight = Math.abs(-72) + 92;
        bulletTimer = 0;
        comboCount = 240;
        for (int index = 0; index < 2; index++) {
            frames[index].reset();
        }
        frames[0].setAttribute(11, bestCombo);
        levelByte = 0;
        infoLabels = null;
        buttonLabels = null;
        byteBufferP = null;
        // This is the space left between the title and the footer after padding on both sides.
        bulletSpeed = getFooterY() - bestCombo - (padding << 1);
        buttonLabels = new TextLayout[2];
        infoLabels = new TextLayout[byteTable[byteFlagA - 2]];
        for (int index = 0; index < infoLabels.length; index++) {
            infoLabels[index] = null;
        }
        for (int index = 0; index < buttonLabels.length; index++) {
            buttonLabels[index] = null;
        }
        confirmStep = 0;
        frames[1].setAttribute(12, 210);
        switch (byteFlagA) {
        case 2: {
            GameLoop.enqueueCommand(27, this);
        }
        // falls through
        case 3: {
            frames[0].setAttribute(12, 210);
            if (difficulty == 1) {
                enqueue(163, 12);
            } else if (byteFlagA == 3) {
                // select the first page that has an icon
                currentPage = -1;
                do {
                    currentPage++;
                } while (iconIds[currentPage] < 0);
                if (difficulty == 2) {
                    loadState();
                    for (int index = 0; index < attempts.length; index++) {
                        alternateShapes[currentPage][index] = attempts[index];
                    }
                    if (bonusSlots[0] == -1) {
                        enqueue(160, 12);
                    } else {
                        enqueue(161, 12);
                    }
                }
            } else if (byteFlagA == 2) {
                switch (selectedIndex) {
                    case 0: {
                        enqueue(85, 12);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            break;
        }
        case 4: 
        case 5: {
            frames[0].setAttribute(14, padding << 1);
            // With padding 20 this gives a width of 200, centred by the offset of 40.
            frames[0].setAttribute(12, 240 - (padding << 1));
            if (byteFlagA == 4) {
                if (difficulty == 0) {
                    if (selectedIndex == 0) {
                        enqueue(168, 12);
                    } else if (selectedIndex == 3) {
                        enqueue(166, 12);
                    }
                }
                String[] lines = new String[byteGridT[selectedIndex].length];
                short[] icons = new short[byteGridT[selectedIndex].length];
                int[] fonts = new int[]{64, 64};
                int[] styles = new int[]{1, 0};
                int[] sizes = new int[]{8, 8};
                byteBufferP = new byte[lines.length];
                for (int row = 0; row < lines.length; row++) {
                    // Each line is split by "#" into two parts, matching the two entries in fonts,
                    // styles and sizes.
                    lines[row] = new StringBuffer().append("").append(row + 1).append(". ").append(SpriteCache.getText(eventTable[byteGridT[selectedIndex][row]][0])).toString();
                    lines[row] = new StringBuffer().append(lines[row]).append("#").append(SpriteCache.getText(eventTable[byteGridT[selectedIndex][row]][1])).toString();
                    icons[row] = eventTable[byteGridT[selectedIndex][row]][2];
                    byteBufferP[row] = 1;
                }
                buildMenu(0, lines, icons, false, null, true, fonts, styles, sizes, 0);
                break;
            }
            Engine.pageLoaded = false;
            String[] lines;
            int[] times;
            if (difficulty != 2) {
                if (bonusCount == 0) {
                    enqueue(157, 12);
                } else {
                    enqueue(95, 12);
                }
                lines = new String[byteGridT[selectedIndex].length + 1];
                times = new int[byteGridT[selectedIndex].length];
                for (int index = 0; index < times.length; index++) {
                    times[index] = cellCounts[index];
                }
            } else {
                // In difficulty 2 the first result fills slot 0 and shows one line. Any later
                // result goes into slot 1, and both are shown.
                if (bonusSlots[0] == -1) {
                    bonusSlots[0] = basePrice;
                    lines = new String[1];
                    enqueue(162, 12);
                } else {
                    bonusSlots[1] = basePrice;
                    lines = new String[2];
                }
                times = new int[lines.length];
                for (int index = 0; index < lines.length; index++) {
                    times[index] = bonusSlots[index];
                }
            }
            int[] sorted = insertSorted(times);
            short[] icons = new short[lines.length];
            int[][] colors = new int[lines.length][];
            int[] fonts = new int[]{64, 64, 64};
            int[] styles = new int[]{1, 2, 1};
            int[] sizes = new int[]{8, 8, 8};
            byteBufferP = new byte[lines.length];
            if (difficulty != 2) {
                // spread the other entries so that no two times lie within 100 of each other
                int start = 1;
                int end = bonusCount;
                for (int pass = 0; pass < 2; pass++) {
                    for (int slot = start; slot < end; slot++) {
                        // Two passes keep every shown time at least 100 apart. Pass 0 covers slots
                        // 1 to bonusCount-1, the entries ranked above the player. Pass 1 covers
                        // bonusCount to lines.length-2, the entries after the player, which must
                        // also lie more than 100 above basePrice.
                        if (slot >= bonusCount && sorted[slot] <= basePrice + 100 || slot > 0 && sorted[slot] <= sorted[slot - 1] + 100) {
                            int newTime;
                            if (pass == 0 && slot < bonusCount) {
                                // An entry above the player is pushed 100 past the previous one,
                                // plus a random share of the room left before basePrice-100, and
                                // is capped there. Example: basePrice 5000, previous 1000,
                                // bonusCount 3, slot 1 gives the divisor (5000-100-1000)/2 = 1950,
                                // so the new time is 1100 plus 0..255.
                                if ((newTime = sorted[slot - 1] + 100 + (nextRandom() & 255) % ((basePrice - 100 - sorted[slot - 1]) / (bonusCount - slot))) >= basePrice - 100) {
                                    newTime = basePrice - 100;
                                }
                            } else if (slot == bonusCount) {
                                // The first entry after the player lands 100 to 355 above
                                // basePrice, since the random part is masked to 0..255 before the
                                // modulo.
                                newTime = basePrice + 100 + (nextRandom() & 255) % 1000;
                            } else {
                                newTime = sorted[slot - 1] + 100 + (nextRandom() & 255) % 1000;
                            }
                            // Only the first entry in times that equals the old value is
                            // rewritten, so times keeps the same multiset as sorted even with
                            // duplicates.
                            for (int index = 0; index < times.length; index++) {
                                if (times[index] == sorted[slot]) {
                                    times[index] = newTime;
                                    break;
                                }
                            }
                            sorted[slot] = newTime;
                        }
                    }
                    start = bonusCount;
                    end = lines.length - 1;
                }
                // When the player's row is the last line, basePrice is raised above the slowest
                // other time so that the row order still matches the times.
                if (bonusCount == lines.length - 1 && basePrice < sorted[lines.length - 2]) {
                    basePrice = sorted[lines.length - 2] + 100 + (nextRandom() & 255) % 1000;
                }
            }
            int sortedPos = 0;
            int found = -1;
            for (int row = 0; row < lines.length; row++) {
                int time;
                String name;
                // Outside difficulty 2, row bonusCount is the player's own row and shows
                // basePrice. Every other row takes the next value from sorted.
                if (difficulty == 2 || bonusCount != row) {
                    for (int index = 0; index < times.length; index++) {
                        if (sorted[sortedPos] == times[index]) {
                            found = index;
                            break;
                        }
                    }
                    time = times[found];
                    // Marking the used time as -1 makes a duplicate time match its next index on a
                    // later row instead of the same one again.
                    times[found] = -1;
                    if (difficulty != 2) {
                        name = SpriteCache.getText(eventTable[byteGridT[selectedIndex][found]][0]);
                        byteBufferP[row] = 1;
                        icons[row] = eventTable[byteGridT[selectedIndex][found]][2];
                    } else {
                        if (found == 0) {
                            name = SpriteCache.getText(102);
                        } else {
                            name = SpriteCache.getText(103);
                        }
                        icons[row] = 820;
                    }
                    colors[row] = new int[]{0xFFFFFF, 0xFFFFFF, 0xFFFF00};
                    ++sortedPos;
                } else {
                    time = basePrice;
                    name = SpriteCache.getText(104);
                    byteBufferP[row] = 2;
                    icons[row] = 820;
                    colors[row] = new int[]{0xFFFFFF, 0xFFFFFF, 0xFFFF00};
                }
                splitMillis(time);
                // Each part of the time is zero-padded to two digits. Example: parts 1, 5 and 30
                // print as "01:05:30".
                lines[row] = new StringBuffer().append("").append(row + 1).append(". ").append(name).append("#").append(timeParts[0] < 10 ? "0" : "").append(timeParts[0]).append(":").append(timeParts[1] < 10 ? "0" : "").append(timeParts[1]).append(":").append(timeParts[2] < 10 ? "0" : "").append(timeParts[2]).toString();
                short factor;
                // The reward is the level factor scaled by a per-row percentage. Example: factor
                // 500 and byteBufferL[row] 40 give 500 * 40 / 100 = 200.
                int reward = (factor = priceFactors[selectedIndex / 4]) * byteBufferL[row] / 100;
                // The last row never pays.
                if (row == lines.length - 1) {
                    reward = 0;
                } else if (bonusCount == row) {
                    int unusedCounter = 0;
                    // The player's row adds y2 to the factor and 5 per level of attempts[3] to the
                    // percentage.
                    reward = (factor + y2) * (byteBufferL[bonusCount] + 5 * attempts[3]) / 100;
                    if (y2 > bestBonus) {
                        bestBonus = y2;
                    }
                }
                if (difficulty == 0) {
                    // First place on the final level pays a fixed 1000000 instead.
                    if (row == 0 && frameCounter == Engine.levelIds.length - 1) {
                        reward = 1000000;
                    }
                    lines[row] = new StringBuffer().append(lines[row]).append("# + $").append(reward).toString();
                } else if (difficulty == 1) {
                    // Difficulty 1 pays half, rounded down. Difficulty 2 shows no reward column.
                    reward >>= 1;
                    lines[row] = new StringBuffer().append(lines[row]).append("# + $").append(reward).toString();
                }
                // Only the player's own row is credited to bulletIndex, and the credit also marks
                // every slot in dirtyFlags.
                if (difficulty != 2 && bonusCount == row) {
                    bulletIndex += reward;
                    for (int index = 0; index < dirtyFlags.length; index++) {
                        dirtyFlags[index] = true;
                    }
                }
            }
            buildMenu(0, lines, icons, false, colors, true, fonts, styles, sizes, 0);
            if (difficulty == 0 && bonusCount == 0) {
                // frameCounter advances only on a first place in difficulty 0. Reaching the level
                // count sets completed and copies attempts into the current page's shapes.
                if (++frameCounter == Engine.levelIds.length) {
                    checkedFlags[3] = true;
                    completed = true;
                    for (int index = 0; index < attempts.length; index++) {
                        alternateShapes[currentPage][index] = attempts[index];
                    }
                }
                selectedIndex = frameCounter;
            }
            GameLoop.enqueueCommand(27, this);
            break;
        }
        case 6: {
            for (int index = 0; index < eventCodes[selectedIndex].length; index++) {
                if (eventCodes[selectedIndex][index] > -1) {
                    enqueue(eventCodes[selectedIndex][index], byteGridU[selectedIndex][index]);
                }
            }
            break;
        }
        case 7: {
            for (int index = 0; index < eventIds.length; index++) {
                if (eventIds[index] > -1) {
                    enqueue(eventIds[index], byteBufferO[index]);
                }
            }
            break;
        }
        default: {
            break;
        }
        }
        // A step of 0 keeps the focus where it is but rebuilds the info label and panel height.
        moveFocus(0);
        soundOn = false;
    }

    // Returns the values in ascending order; -1 marks a free slot while filling.
    private static int[] insertSorted(int[] values) {
        int value;
        int pos;
        int[] result = new int[values.length];
        for (value = 0; value < result.length; ++value) {
            result[value] = -1;
        }
        for (int index = 0; index < values.length; ++index) {
            value = values[index];
            pos = 0;
            while (pos < result.length) {
                if (result[pos] == -1) {
                    result[pos] = value;
                    break;
                }
                if (value < result[pos]) {
                    int shift = result.length - 1;
                    while (shift > pos) {
                        result[shift] = result[shift - 1];
                        --shift;
                    }
                    result[pos] = value;
                    break;
                }
                ++pos;
            }
        }
        return result;
    }

    private void moveFocus(int step) {
        int top;
        String label;
        needsRedraw = false;
        if (byteFlagA == 2) {
            // The slot wraps at both ends of idleIcons.
            if ((selectedSlot += step) > idleIcons.length - 1) {
                selectedSlot = 0;
            } else if (selectedSlot < 0) {
                selectedSlot = (byte)(idleIcons.length - 1);
            }
            // The second pass runs only after headerHeight has been cut so that the panel ends at
            // the footer.
            for (int pass = 0; pass < 2; pass++) {
                String cost = null;
                // Four or more attempts show text 159 instead of a price. Below that the price
                // comes from costs, which needs at least four entries per slot.
                if (attempts[selectedSlot] < 4) {
                    cost = new StringBuffer().append("").append(costs[selectedSlot][attempts[selectedSlot]]).toString();
                }
                infoLabels[0] = new TextLayout(new StringBuffer().append(SpriteCache.getText(shortTableF[selectedSlot])).append(attempts[selectedSlot] >= 4 ? new StringBuffer().append("#").append(SpriteCache.getText(159)).toString() : new StringBuffer().append(" ").append(cost).append("$.").append(dirtyFlags[selectedSlot] ? "" : new StringBuffer().append("#").append(SpriteCache.getText(159)).toString()).toString()).toString(), 226);
                top = bestCombo + computeListHeight(true);
                int footer = getFooterY();
                if (top + headerHeight <= footer) break;
                headerHeight = footer - top;
                if (top + headerHeight > footer) {
                    needsRedraw = false;
                }
            }
        } else if (byteFlagA == 3) {
            if (difficulty == 2 && currentOrder == -1) {
                currentOrder = currentPage;
            }
            // step to the next page that has an icon, wrapping around
            do {
                // Pages run from 0 to 3 and wrap. Pages with a negative icon id are skipped, so at
                // least one page must have an icon.
                if ((currentPage += step) < 0) {
                    currentPage = 3;
                } else if (currentPage > 3) {
                    currentPage = 0;
                }
            } while (iconIds[currentPage] < 0);
            angleSteps[2] = currentPage;
            if (checkedFlags[currentPage]) {
                label = SpriteCache.getText(labelKeys[currentPage]);
            } else {
                label = SpriteCache.getText(158);
            }
            TextLayout.plainFont.stringWidth(label);
            infoLabels[0] = new TextLayout(label, 226);
            if (bestCombo + headerHeight + computeListHeight(false) > getFooterY()) {
                headerHeight = getFooterY() - bestCombo - computeListHeight(false);
            }
        }
        // A panel shorter than 118 lifts the icon in drawInfoPanel by the difference. bonusTimer
        // is left unchanged otherwise.
        if (118 > headerHeight) {
            bonusTimer = 118 - headerHeight;
        }
    }

    // Limits the clip rectangle to the area saved by drawPanel.
    private static void clipToView(Graphics graphics, int x, int y, int width, int height) {
        if (x < clipX) {
            width -= clipX - x;
            x = clipX;
        }
        if (x + width > clipX + clipWidth) {
            width -= x + width - clipX - clipWidth;
        }
        if (y < clipY) {
            height -= clipY - y;
            y = clipY;
        }
        if (y + height > clipY + clipHeight) {
            height -= y + height - clipY - clipHeight;
        }
        graphics.setClip(x, y, width, height);
    }

    public static void drawGridBackground(int x, int y, int width, int height, Graphics graphics) {
        gridAlt = false;
        graphics.setClip(x, y, width, height);
        // Shifting the origin by gridPhase from 0 to 15 scrolls the pattern by one pixel per call.
        // The extra 16 in width and height keeps the shifted edge covered.
        x -= gridPhase;
        y -= gridPhase;
        int gridWidth = width + 16;
        height += 16;
        graphics.setColor(0x1C2438);
        int line = x;
        while (line < x + gridWidth) {
            graphics.drawLine(line, y, line, y + height);
            line += 16;
        }
        line = y;
        while (line < y + height) {
            graphics.drawLine(x, line, x + gridWidth, line);
            line += 16;
        }
        line = y;
        // Rows alternate their start between 0 and 16 and fill every other 16-pixel cell, which
        // gives a checkerboard.
        while (line < y + height) {
            gridAlt = !gridAlt;
            int cell = x + (gridAlt ? 0 : 16);
            while (cell < x + gridWidth) {
                graphics.fillRect(cell, line, 16, 16);
                cell += 32;
            }
            line += 16;
        }
        ++gridPhase;
        if (gridPhase == 16) {
            gridPhase = 0;
        }
    }

    private static void drawPanel(int x, int y, int width, int height, byte borders, boolean flag, int extraA, int extraB, boolean drawCorners, short[] sprites, Graphics graphics) {
        // The caller's clip is saved here, both for clipToView and to be restored after the border
        // lines.
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipWidth = graphics.getClipWidth();
        clipHeight = graphics.getClipHeight();
        // A panel wholly outside the clip draws nothing, not even its fill.
        if (clipX > x + width || clipX + clipWidth < x || clipY > y + height || clipY + clipHeight < y) {
            return;
        }
        graphics.setColor(0xA2FF00);
        clipToView(graphics, x + 1, y, width, 1);
        // The borders bits are: 1 top, 2 bottom, 4 left, 8 right, 16 corners.
        if ((borders & 1) != 0) {
            graphics.fillRect(x + 1, y, width - 2, 1);
        }
        clipToView(graphics, x + 1, y + height - 1, width, 2);
        if ((borders & 2) != 0) {
            graphics.fillRect(x + 1, y + height - 1, width - 2, 1);
        }
        clipToView(graphics, x, y + 1, 1, height - 2);
        if ((borders & 4) != 0) {
            graphics.fillRect(x, y + 1, 1, height - 2);
        }
        clipToView(graphics, x + width - 1, y + 1, 2, height - 1);
        if ((borders & 8) != 0) {
            graphics.fillRect(x + width - 1, y + 1, 1, height - 2);
        }
        // The full clip is restored before the corners so that the sprites are not cut to a
        // one-pixel strip.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        if ((borders & 16) != 0) {
            if (drawCorners) {
                SpriteCache.drawObject(x + width - 1, y + height - 1, 887, graphics);
                SpriteCache.drawObject(x + width - 1, y, 886, graphics);
                SpriteCache.drawObject(x, y + height - 1, 884, graphics);
                SpriteCache.drawObject(x + width - 1, y + height - 1, 885, graphics);
            }
            graphics.fillRect(x, y, 1, 1);
            graphics.fillRect(x + width - 1, y, 1, 1);
            graphics.fillRect(x, y + height - 1, 1, 1);
            graphics.fillRect(x + width - 1, y + height - 1, 1, 1);
        }
        // The inside is filled last, so it stays one pixel inside the borders.
        graphics.setColor(0);
        graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
    }

    private static void drawArrows(Graphics graphics) {
        int x = 0 + (comboCount >> 1);
        int top = bestCombo;
        if (byteFlagA == 3) {
            // In page mode the arrows are centred in the area right of bulletTimer. Example:
            // bulletTimer 40 gives 40 + 100 = 140.
            x = bulletTimer + (240 - bulletTimer >> 1);
        }
        SpriteCache.drawObject(x, bestCombo, 668, graphics);
        // One sprite sits on the panel's top edge and the other on its bottom edge.
        SpriteCache.drawObject(x, top + headerHeight, 666, graphics);
    }

    private static void drawInfoPanel(Graphics graphics) {
        graphics.setClip(bulletTimer, explodeTimer, 240 - bulletTimer, headerHeight);
        graphics.setColor(0);
        graphics.fillRect(bulletTimer, explodeTimer, 240 - bulletTimer, headerHeight);
        drawGridBackground(bulletTimer, explodeTimer, 240 - bulletTimer, headerHeight, graphics);
        graphics.setClip(0, 0, 240, 320);
        int savedX = bulletTimer;
        int iconY = explodeTimer - bonusTimer - 10;
        // bulletTimer is borrowed as the icon x, 25 pixels in, and is restored below.
        bulletTimer += 25;
        if (checkedFlags[currentPage]) {
            if (iconGrid != null) {
                SpriteCache.drawObject(bulletTimer, iconY, iconGrid[currentPage][1], graphics);
                SpriteCache.drawObject(bulletTimer, iconY, iconGrid[currentPage][2], graphics);
                int first = 3;
                int second = 4;
                // From three levels of attempts[2] upward, the second pair of layers is drawn
                // instead of the first.
                if (attempts[2] >= 3) {
                    first = 5;
                    second = 6;
                }
                SpriteCache.drawObject(bulletTimer, iconY, iconGrid[currentPage][first], graphics);
                SpriteCache.drawObject(bulletTimer, iconY, iconGrid[currentPage][second], graphics);
                // The icon is drawn one pixel lower when attempts[1] is at least 1.
                if (attempts[1] >= 1) {
                    ++iconY;
                }
            }
            SpriteCache.drawObject(bulletTimer, iconY, iconIds[currentPage], graphics);
        } else {
            // Pages not yet checked show sprite 278 instead of their icon.
            SpriteCache.drawObject(bulletTimer, iconY, 278, graphics);
        }
        bulletTimer = savedX;
        graphics.setClip(0, 0, 240, 320);
    }

    public static void drawLabel(Graphics graphics, boolean highlighted, boolean selected, int x, int y) {
        drawOverlay(graphics, selected, x, y, false);
    }

}
