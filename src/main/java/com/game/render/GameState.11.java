package com.game.render;

import com.game.core.GameLoop;
import com.game.core.Scene;
import com.game.core.SpriteCache;
import com.game.core.ui.ItemList;
import com.game.core.ui.TextLayout;
import com.game.core.ui.TextWidget;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Core gameplay scene: menus, upgrade screen, race HUD and particles.
 */
public final class GameState extends Scene {
    private static int tick = 0;
    public static byte screenMode = 0;
    public static byte subMode = 0;
    public static byte difficulty = 0;
    public static int[] referenceTimes = new int[2];
    private static int stepCounter;
    private static boolean loaded = false;
    public static int selection = 0;
    private static int[] workInts = new int[512];
    /**
     * Parallel arrays: one index describes one object in all of them.
     */
    private static int[] objectX = new int[124];
    private static int[] objectY = new int[124];
    private static int[] objectSpeedX = new int[124];
    private static int[] objectSpeedY = new int[124];
    private static short[] objectFrames = new short[124];
    private static short[] objectTimers = new short[124];
    private static byte[] objectKinds = new byte[124];
    private static boolean objectsEnabled = false;
    private static short[] workShorts = new short[512];
    /**
     * The nine steps fall from 128 to 25 and rise back symmetrically.
     */
    private static final int[] fadeCurve = {128, 89, 64, 38, 25, 38, 64, 89, 128};
    public static int currentLap;
    private static int speedRatio;
    private static int maxSpeed;
    private static final int[][] gridTable;
    private static int raceTime;
    public static int[] bestTimes;
    private static int hitCount;
    private static final short[] smallDigitSprites;
    private static final short[] digitSprites;
    private static short[] edgeSprites;
    private static final int[] powersOfTen;
    private static int finalLap;
    public static int currentTrack;
    private static short[] highlightFrame;
    private static short[] selectedFrame;
    private static short[] activeIcons;
    private static short[] icons;
    private static int credits;
    private static byte[] upgradeLevels;
    private static boolean[] canUpgrade;
    private static final int[][] upgradeCosts;
    private static final short[][] messageDefs;
    private static byte selectedUpgrade;
    private static byte dialogState;
    private static byte[] rowStyles;
    private static int maxListHeight;
    private static int panelHeight;
    private static int barWidth;
    private static int contentTop;
    private static int padding;
    private static TextLayout titleText;
    private static TextLayout[] hintTexts;
    private static TextLayout[] softKeyLabels;
    private static ItemList[] menuLists;
    private static short[] queueValues;
    private static short[] queueDurations;
    private static short[] queueIds;
    private static byte queueSize;
    public static int[] timeParts;
    private static int compareTimer;
    private static Image[] hudImages;
    private static boolean blinkToggle;
    /**
     * Parallel arrays indexed by slot. A slot is in use while its type is nonzero.
     */
    private static byte[] particleTypes;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleDepth;
    private static int[] particleSpeedX;
    private static int[] particleSpeedY;
    private static int[] particleLife;
    private static byte[] particleOrder;
    private static int particleCount;
    private static final int[] particleLifetimes;
    private static int phaseDirty;
    private static int phaseTimer;
    private static int phaseTicks;
    private static int phaseSeconds;
    private static byte phase;

    public static void drawSoftKeys(Graphics graphics, boolean showArrow, int leftLabel, int rightLabel,
            boolean skipBackground) {
        graphics.setClip(0, 0, 240, 320);
        // The bar is filled, and its divider drawn below, only when at least one label is shown.
        if (!skipBackground && (rightLabel > -1 || leftLabel > -1)) {
            int barTop = getSoftKeyBarTop();
            graphics.setColor(0);
            graphics.fillRect(0, barTop, 240, 320 - barTop);
        }
        if (softKeyLabels == null) {
            softKeyLabels = new TextLayout[2];
        }
        int rightWidth;
        int rightHeight;
        if (rightLabel > -1) {
            String s = SpriteCache.getText(rightLabel);
            softKeyLabels[1] = new TextLayout(s, TextLayout.defaultFont.stringWidth(s) + 1);
            rightWidth = softKeyLabels[1].width + 6;
            rightHeight = softKeyLabels[1].height + 6;
        } else {
            // Without a right label the corner keeps a 12 by 9 box for the arrow sprite.
            rightWidth = 12;
            rightHeight = 9;
        }
        int leftHeight;
        if (leftLabel > -1) {
            String s = SpriteCache.getText(leftLabel);
            softKeyLabels[0] = new TextLayout(s, TextLayout.defaultFont.stringWidth(s) + 1);
            leftHeight = softKeyLabels[0].height + 6;
        } else {
            leftHeight = 9;
        }
        int leftY = 320 - leftHeight;
        int rightY = 320 - rightHeight;
        int rightX = 240 - rightWidth;
        // Each label is drawn twice: a black shadow one pixel off, then the white text
        if ((!showArrow || leftLabel >= 0) && leftLabel > -1) {
            softKeyLabels[0].paint(graphics, 4, leftY + 3 + 1, 0, 0);
            softKeyLabels[0].paint(graphics, 3, leftY + 3, 16777215, 16777215);
        }
        if (rightLabel > -1) {
            softKeyLabels[1].paint(graphics, rightX + 3 + 1, rightY + 3 + 1, 0, 0);
            softKeyLabels[1].paint(graphics, rightX + 3, rightY + 3, 16777215, 16777215);
        } else if (showArrow && leftLabel > -1) {
            SpriteCache.drawObject(rightX, rightY, 667, graphics);
        } else if (showArrow && rightLabel < 0) {
            SpriteCache.drawObject(rightX, rightY, 667, graphics);
        }
        if (!skipBackground && (rightLabel > -1 || leftLabel > -1)) {
            int barTop = getSoftKeyBarTop();
            graphics.setColor(10682112);
            graphics.drawLine(0, barTop, 240, barTop);
        }
    }

    private static int getHintHeight(boolean withIcon) {
        int height = hintTexts[0].height;
        int minHeight = -1;
        // With an icon the hint is at least 34 px tall, plus 5 px below it.
        if (withIcon) {
            minHeight = 34;
        }
        if (minHeight > height) {
            height = minHeight;
        }
        return height + 5;
    }

    public static int getSoftKeyBarTop() {
        if (softKeyLabels != null) {
            // A missing right label is created here from text 11, or from text 7 when no labels
            // exist yet, so the bar height is always known.
            if (softKeyLabels[1] == null) {
                String s = SpriteCache.getText(11);
                softKeyLabels[1] = new TextLayout(s, TextLayout.defaultFont.stringWidth(s) + 1);
            }
        } else {
            softKeyLabels = new TextLayout[2];
            String s = SpriteCache.getText(7);
            softKeyLabels[1] = new TextLayout(s, TextLayout.defaultFont.stringWidth(s) + 1);
        }
        // For example a 14-px label gives 20, so the bar top is 299. Labels shorter than 9 px use
        // 310.
        int labelHeight = softKeyLabels[1].height + 6;
        int top = 320 - labelHeight;
        int result;
        if (9 > labelHeight) {
            result = 310;
        } else {
            result = top - 1;
        }
        return result;
    }

    private static void buildList(int listIndex, String[] labels, short[] iconIds, boolean indentItems,
            int[][] itemData, boolean flag, int[] data1, int[] data2, int[] data3, int extra) {
        menuLists[listIndex].clear();
        for (int n = 0; n < labels.length; n++) {
            // iconIds and, when given, itemData need at least as many entries as labels.
            short icon = iconIds[n];
            TextWidget item = new TextWidget(labels[n], icon, menuLists[listIndex],
                    itemData != null ? itemData[n] : null, itemData != null ? itemData[n] : null, flag, data1, data2,
                    data3, extra);
            menuLists[listIndex].add(item);
            // From the third item on, rows are indented. From the fourth item on, they also get
            // colour style 12.
            if (indentItems) {
                if (n > 1) {
                    item.indent = 16;
                }
                if (n > 2) {
                    menuLists[listIndex].getItem(n).setStyle(12, 10272511);
                }
            }
        }
        int listHeight;
        // Lists taller than maxListHeight are capped and scroll instead.
        if ((listHeight = menuLists[listIndex].getContentHeight()) > maxListHeight) {
            listHeight = maxListHeight;
        }
        menuLists[listIndex].setBound(13, listHeight);
        menuLists[listIndex].setStyle(12, 8368895);
        menuLists[listIndex].layout();
    }

    private void confirmUpgrade() {
        // Only option index 2 of the dialog buys the upgrade, but any confirm closes the dialog.
        if (dialogState == 2 && menuLists[1].getSelectedIndex() == 2) {
            // The cost is looked up at the current level, before it is raised.
            credits -= upgradeCosts[selectedUpgrade][upgradeLevels[selectedUpgrade]];
            upgradeLevels[selectedUpgrade]++;
            // The same upgrade cannot be bought again until canUpgrade is set again.
            canUpgrade[selectedUpgrade] = false;
            GameLoop.postEvent(27, this);
            rebuildMenu(0);
        }
        dialogState = 0;
    }

    private static void drawList(int listIndex, Graphics graphics) {
        // List 0 is hidden while a dialog is open, and list 1 is drawn only while one is open.
        if (listIndex == 0 && dialogState != 0 || listIndex == 1 && dialogState == 0) {
            return;
        }
        int height = menuLists[listIndex].getHeight();
        int width = menuLists[listIndex].getWidth();
        int contentHeight = menuLists[listIndex].getContentHeight();
        int viewHeight = menuLists[listIndex].getViewHeight();
        int scroll = menuLists[listIndex].getScrollOffset();
        int x = 0 + (240 - width >> 1);
        int y = contentTop + padding + (maxListHeight - height >> 1);
        if (listIndex == 0) {
            y = contentTop + padding;
        }
        // Screen mode 1 draws the list at a fixed y with no clip or background frames.
        if (screenMode == 1) {
            y = 94 + padding;
        } else {
            int overflow;
            // overflow is the part of the list that does not fit in the view.
            if ((overflow = height - viewHeight) < 0) {
                overflow = 0;
            }
            int clipY = y - padding;
            int fullHeight = height + (padding << 1);
            int clipHeight;
            // The clip trims the padding and half the overflow only on the sides with more content
            // beyond them. At the top only the bottom is trimmed, at the end only the top, and in
            // between both.
            if (overflow > 0) {
                if (scroll == 0) {
                    clipHeight = fullHeight - (padding + (overflow >> 1));
                } else if (scroll == contentHeight - viewHeight) {
                    clipY += padding + (overflow >> 1);
                    clipHeight = fullHeight - (padding + (overflow >> 1));
                } else {
                    clipY += padding + (overflow >> 1);
                    clipHeight = fullHeight - ((padding << 1) + overflow);
                }
            } else {
                clipHeight = fullHeight + padding;
            }
            graphics.setClip(0, clipY, 240, clipHeight);
            if (listIndex == 0) {
                int rowY = contentTop - scroll + (overflow >> 1);
                for (int n = 0; n < menuLists[listIndex].size(); n++) {
                    int rowHeight = menuLists[listIndex].getItem(n).getHeight();
                    // Style 1 rows use highlightFrame and style 2 rows use selectedFrame. Other
                    // rows get no frame.
                    if (rowStyles[n] == 1) {
                        drawFrame(0, rowY, 240, rowHeight + (padding << 1), (byte) 31, false, 100, 0, false,
                                highlightFrame, graphics);
                    } else if (rowStyles[n] == 2) {
                        drawFrame(0, rowY, 240, rowHeight + (padding << 1), (byte) 31, false, 100, 0, false,
                                selectedFrame, graphics);
                    }
                    rowY += rowHeight + menuLists[listIndex].getAttribute(14);
                }
                x = 0 + padding;
                y = contentTop + padding;
            } else if (menuLists[listIndex].size() > 0) {
                drawFrame(x - padding, y - padding - scroll + (overflow >> 1), width + (padding << 1),
                        contentHeight + (padding << 1), (byte) 31, false, 100, 0, true, highlightFrame, graphics);
            } else {
                graphics.setColor(10682112);
                graphics.fillRect(x - padding, y - padding - scroll + (overflow >> 1), width + (padding << 1),
                        contentHeight + (padding << 1));
                graphics.setColor(1315369);
                graphics.fillRect(x - padding + 1, y - padding - scroll + (overflow >> 1) + 1,
                        width + (padding << 1) - 2, contentHeight + (padding << 1) - 2);
            }
        }
        graphics.setClip(0, 0, 240, 320);
        menuLists[listIndex].paint(graphics, x, y);
    }

    private static void clearScreen(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(1315369);
        graphics.fillRect(0, 0, 240, 320);
    }

    private static void drawTitleBar(Graphics graphics) {
        graphics.setColor(10682112);
        graphics.drawLine(0, titleText.height, 240, titleText.height);
        titleText.paint(graphics, 4, 0, 8368895, 16777215);
        // Screen modes 2, 3, 7 and 8 are drawn without the content panel.
        if (screenMode != 2 && screenMode != 3 && screenMode != 7 && screenMode != 8) {
            fillPanel(0, contentTop, 240, getSoftKeyBarTop() - contentTop, graphics);
        }
    }

    private static void drawUpgradeBars(Graphics graphics, byte[] levels, boolean highlightSelected) {
        int textY = 0 + (titleText.height - 12 >> 1);
        if (screenMode == 2) {
            // Credits are shown right-aligned in the title bar
            int remaining = Math.abs(credits);
            int digitCount;
            if (remaining < 10) {
                digitCount = 1;
            } else {
                digitCount = 0;
                for (; remaining > 0; remaining /= 10) {
                    digitCount++;
                }
            }
            // Each digit is 12 px wide, and the credits icon sits 13 px left of the first digit.
            int digitX = 240 - digitCount * 12 - 13;
            SpriteCache.drawObject(digitX - 13, textY - 2, 711, graphics);
            // Digits come from credits itself, not the absolute value, so credits must be
            // non-negative to index digitSprites 0..9. powersOfTen needs at least digitCount
            // entries.
            int value = credits;
            int digitWidth = SpriteCache.getFrameSize(digitSprites[0], 0);
            for (int place = digitCount - 1; place >= 0; place--) {
                int power = powersOfTen[place];
                int digit = value / power;
                value -= digit * power;
                SpriteCache.drawObject(digitX, textY, digitSprites[digit], graphics);
                digitX += digitWidth;
            }
        }
        int totalWidth = barWidth;
        int barY = contentTop + panelHeight - 35;
        graphics.setColor(2307175);
        graphics.fillRect(0, barY, totalWidth, 15);
        // The icons sit in four columns, each a quarter of barWidth wide, starting at x = 14.
        int columnWidth = totalWidth >> 2;
        int iconX = 14;
        for (byte n = 0; n < upgradeLevels.length; n++) {
            if (highlightSelected && n == selectedUpgrade) {
                if (activeIcons != null) {
                    SpriteCache.drawObject(iconX, barY + 7, activeIcons[n], graphics);
                } else {
                    SpriteCache.drawObject(iconX, barY + 7, icons[n], graphics);
                }
            } else {
                SpriteCache.drawObject(iconX, barY + 7, icons[n], graphics);
            }
            int meterX = iconX + 19 + 4;
            byte level = levels[n];
            int meterY = barY + 3 - 2;
            // Five level steps, drawn from the bottom up
            for (int step = 0; step < 5; step++) {
                // Level 0 lights one step and level 4 lights all five. Step lines are two pixels
                // apart, from meterY+10 at the bottom up to meterY+2.
                if (step < level + 1) {
                    if (screenMode != 3 && !canUpgrade[n]) {
                        graphics.setColor(10272511);
                    } else {
                        graphics.setColor(10272511);
                    }
                } else {
                    graphics.setColor(1645349);
                }
                int lineY = meterY + (5 - step << 1);
                graphics.drawLine(meterX + 1, lineY, meterX + 1 + 17, lineY);
            }
            iconX += columnWidth;
        }
    }

    private static void drawHint(Graphics graphics, int value, boolean flag) {
        int y = contentTop + panelHeight;
        graphics.setColor(10682112);
        graphics.drawLine(0, y, 240, y);
        y++;
        int x = 120 - (hintTexts[0].width >> 1);
        // Warns when the selected upgrade is blocked or already at level 4.
        if (screenMode == 2 && (!canUpgrade[selectedUpgrade] || upgradeLevels[selectedUpgrade] >= 4)) {
            // The last part of the hint is shown in a warning colour
            hintTexts[0].paintRange(graphics, x, y, 8368895, 16777215, 0, hintTexts[0].parts.length - 1, false);
            hintTexts[0].paintRange(graphics, x, y, 14227994, 14227994, hintTexts[0].parts.length - 1,
                    hintTexts[0].parts.length, false);
            return;
        }
        hintTexts[0].paint(graphics, x, y, 8368895, 16777215);
    }

    public static void clearMessages() {
        while (queueSize > 0) {
            dequeueMessage();
        }
    }

    private static void dequeueMessage() {
        if (queueSize > 0) {
            // Shifts every entry down one so that index 0 stays the oldest message.
            for (int n = 1; n < queueSize; n++) {
                queueValues[n - 1] = queueValues[n];
                queueDurations[n - 1] = queueDurations[n];
                queueIds[n - 1] = queueIds[n];
            }
            queueSize--;
        }
    }

    private static void enqueueMessage(int value, int id) {
        // The value is truncated to a short. The display duration comes from messageDefs[id][2].
        queueValues[queueSize] = (short) value;
        queueDurations[queueSize] = messageDefs[id][2];
        queueIds[queueSize] = (short) id;
        // When full, the last slot is overwritten
        if (queueSize < queueValues.length - 1) {
            queueSize++;
        }
    }

    private static final void drawStack(int x, int y, int width, int rowHeight, int shade, int spriteIndex,
            Graphics graphics) {
        // x is widened by 8 bits so that width is 8.8 fixed point
        int step = width >> 2;
        int left = x << 8;
        graphics.setColor(blendColor(shade, 4665361));
        graphics.fillRect(left >> 8, y, width >> 8, rowHeight);
        SpriteCache.drawObject((left >> 8) + (width >> 8), y, edgeSprites[spriteIndex], graphics);
        int rowY = y + rowHeight;
        int rowLeft = left - step;
        int rowWidth = width + (step << 1);
        graphics.setColor(blendColor(shade, 3745029));
        graphics.fillRect(rowLeft >> 8, rowY, rowWidth >> 8, rowHeight);
        int lastY = rowY + rowHeight;
        int lastLeft = rowLeft - step;
        int lastWidth = rowWidth + (step << 1);
        graphics.setColor(blendColor(shade, 2694150));
        graphics.fillRect(lastLeft >> 8, lastY, lastWidth >> 8, rowHeight);
    }

    /** Splits milliseconds into minutes, seconds and hundredths. */
    public static void splitTime(int millis) {
        int[] parts = timeParts;
        // Thousandths are dropped. For example 83456 gives 1 minute, 23 seconds and 45 hundredths.
        parts[0] = millis / 60000;
        int rest = millis - parts[0] * 60000;
        parts[1] = rest / 1000;
        parts[2] = (rest - parts[1] * 1000) / 10;
    }

    private static void drawTime(int right, int y, int millis, short[] glyphs, Graphics graphics) {
        int digitWidth = SpriteCache.getFrameSize(glyphs[0], 0);
        int separatorWidth = SpriteCache.getFrameSize(glyphs[10], 0);
        int x = right - ((digitWidth << 1) + digitWidth + separatorWidth);
        splitTime(millis);
        // Packs minutes, seconds and hundredths into six decimal digits. For example 83456 ms
        // gives 1, 23, 45 and the value 12345, drawn as 01:23:45. Each digit stays in 0..9 only
        // while minutes are below 100.
        int value = timeParts[0] * 10000 + timeParts[1] * 100 + timeParts[2];
        int divisor = 100000;
        int halfDigit = digitWidth >> 1;
        for (int n = 0; n < 6; n++) {
            // glyphs[10] is the separator, inserted before the third and fifth digits.
            if (n == 2 || n == 4) {
                int separatorX = x + (separatorWidth >> 1);
                drawSprite(separatorX, y, glyphs[10], graphics);
                x = separatorX + halfDigit;
            }
            int digit = value / divisor;
            value -= digit * divisor;
            divisor /= 10;
            int digitX = x + halfDigit;
            drawSprite(digitX, y, glyphs[digit], graphics);
            x = digitX + halfDigit;
        }
    }

    private static final void drawHud(Graphics graphics) {
        // The array is created before loading, so an image that fails to load stays null and is
        // not retried.
        if (hudImages == null) {
            hudImages = new Image[5];
            try {
                hudImages[0] = GameLoop.loadImage("/ma.png");
                hudImages[1] = GameLoop.loadImage("/mb.png");
                hudImages[2] = GameLoop.loadImage("/mc.png");
                hudImages[3] = GameLoop.loadImage("/md.png");
                hudImages[4] = GameLoop.loadImage("/me.png");
            } catch (Exception e) {}
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(hudImages[0], 0, 0, 0);
        blinkToggle = !blinkToggle;
        // speedRatio is a fraction of 256, so 128 gives half of maxSpeed.
        int speed = speedRatio * maxSpeed >> 8;
        int gaugeHeight;
        // For example speed 200 gives 87, capped to 85 so the gauge stays inside its 95-px
        // baseline.
        if ((gaugeHeight = speed * 87 / 200) > 85) {
            gaugeHeight = 85;
        }
        // The gauge top jitters by two pixels every frame
        graphics.setClip(45, 95 - gaugeHeight + (blinkToggle ? 2 : -2), 49, gaugeHeight + (blinkToggle ? -2 : 2));
        graphics.drawImage(hudImages[1], 45, 8, 0);
        graphics.setClip(0, 0, 240, 320);
        // The readout shows twice the internal speed.
        drawDigits(graphics, 37, 33, speed + speed, 3);
        graphics.setClip(0, 0, 240, 320);
        int gear;
        // For example a ratio of 128 gives 128*6 >> 8 = 3, so gear 4. A full 256 gives 7, which is
        // capped to 6.
        if ((gear = (speedRatio * 6 >> 8) + 1) > 6) {
            gear = 6;
        }
        drawDigits(graphics, 12, 33, gear, 1);
        graphics.setClip(0, 0, 240, 320);
        int[][] segments = {{0, 0, 16, 7}, {0, 7, 16, 9}, {0, 16, 16, 10}};
        // Each of the three clipped segments shows the left part of the strip while that hit is
        // still left, and the right part once it is used up.
        int remaining = 3 - hitCount;
        for (int n = 0; n < 3; n++) {
            graphics.setClip(88 + segments[n][0], 1 + segments[n][1], segments[n][2], segments[n][3]);
            if (n < remaining) {
                graphics.drawImage(hudImages[2], 72, 1, 0);
            } else {
                graphics.drawImage(hudImages[2], 88, 1, 0);
            }
        }
        graphics.setClip(0, 0, 240, 320);
        // Laps are stored from 0 and shown from 1.
        drawCounterGlyph(graphics, 150, 5, currentLap + 1);
        drawCounterGlyph(graphics, 172, 5, 10);
        drawCounterGlyph(graphics, 194, 5, finalLap + 1);
        graphics.setClip(0, 0, 240, 320);
        // The time readout is centred in a seven-digit-wide box near the right edge.
        int timeWidth = SpriteCache.getFrameSize(digitSprites[0], 0) * 7;
        int digitHeight = SpriteCache.getFrameSize(digitSprites[0], 1);
        int timeX = 240 - ((timeWidth >> 1) + 4);
        int timeY = 60 - (digitHeight << 1);
        timeY += 2;
        drawTime(timeX, timeY, raceTime, digitSprites, graphics);
        if (compareTimer > 0) {
            int nextY = timeY + ((digitHeight >> 1) + 2);
            nextY -= 3;
            int compareY = nextY + ((digitHeight >> 1) + 2);
            int compareTime = 0;
            // Difficulty 2 compares against referenceTimes[0], or 0 when it is negative. Other
            // difficulties use the track's best time.
            if (difficulty == 2) {
                if (referenceTimes[0] >= 0) {
                    compareTime = referenceTimes[0];
                }
            } else {
                compareTime = bestTimes[currentTrack];
            }
            drawTime(timeX, compareY, compareTime, smallDigitSprites, graphics);
        }
    }

    private static void drawDigits(Graphics graphics, int x, int y, int value, int digits) {
        Image image = hudImages[3];
        int blankLeading = 0;
        int divisor = 1;
        // Only three-digit values start with divisor 100. Any other count uses divisor 1 and draws
        // just the units.
        if (digits == 3) {
            blankLeading = 1;
            divisor = 100;
        }
        for (int n = 0; n < digits; n++) {
            int digit = value / divisor;
            // Leading zeros use frame 10 instead of the zero digit
            if (blankLeading != 0 && digit == 0) {
                digit = 10;
            } else if (digit != 0) {
                blankLeading = 0;
            }
            value %= divisor;
            divisor /= 10;
            graphics.setClip(x, 33, 14, 21);
            // hudImages[3] is a strip of 14-px frames, and the clip shows only one frame. Frame 10
            // is the blank.
            graphics.drawImage(image, x - digit * 14, 33, 0);
            x += 14;
        }
    }

    private static void drawCounterGlyph(Graphics graphics, int x, int y, int frame) {
        Image image = hudImages[4];
        graphics.setClip(x, 5, 22, 17);
        // hudImages[4] is a strip of 22-px frames. Frame 10 is drawn between the lap numbers.
        graphics.drawImage(image, x - frame * 22, 5, 0);
    }

    private static final void spawnParticle(byte type, int x, int y, int depth, int speedX, int speedY) {
        if (particleCount >= 128) {
            return;
        }
        int slot;
        // A slot is free while its type is 0, so spawned particles must use a nonzero type. The
        // count check above guarantees a free slot exists.
        for (slot = 0; slot < 128 && particleTypes[slot] != 0; slot++) {}
        // particleOrder lists occupied slots in draw order; only its first particleCount entries
        // are valid.
        particleOrder[particleCount++] = (byte) slot;
        particleTypes[slot] = type;
        particleX[slot] = x;
        particleY[slot] = y;
        particleDepth[slot] = depth;
        particleSpeedX[slot] = speedX;
        particleSpeedY[slot] = speedY;
        // Each particle lives up to 511 less than its type's base lifetime, so particles of one
        // type do not all expire together.
        particleLife[slot] = particleLifetimes[type] - (nextRandom() & 0x1ff);
    }

    /** Quicksorts the draw order in [from, to) by depth, deepest first. */
    private static final void sortParticles(int from, int to) {
        if (to > from + 1) {
            int pivot = particleDepth[particleOrder[from] & 0xff];
            int low = from + 1;
            int high = to;
            while (low < high) {
                if (particleDepth[particleOrder[low] & 0xff] >= pivot) {
                    low++;
                    continue;
                }
                high--;
                swapParticles(low, high);
            }
            low--;
            swapParticles(low, from);
            sortParticles(from, low);
            sortParticles(high, to);
        }
    }

    private static final void swapParticles(int first, int second) {
        byte slot = particleOrder[first];
        particleOrder[first] = particleOrder[second];
        particleOrder[second] = slot;
    }

    private static void changePhase(byte newPhase) {
        // Difficulty 2 never changes phase.
        if (difficulty == 2) {
            return;
        }
        // Same-phase requests are ignored, and a request for phase 0 is ignored while in phase 2
        // or 3.
        if (newPhase != phase && (newPhase != 0 || phase != 3 && phase != 2)) {
            phaseTicks = 0;
            // A move from 3 to 2 only resets phaseTicks; the phase stays 3.
            if (newPhase != 2 || phase != 3) {
                // Going from 0 to 1 keeps phaseTimer running, unlike other entries into phase 1.
                if (newPhase == 1 && phase == 0) {
                    phaseDirty = 1;
                    phase = newPhase;
                    return;
                }
                phase = newPhase;
                switch (newPhase) {
                    case 1:
                        phaseTimer = 0;
                        phaseDirty = 1;
                        return;
                    case 2:
                        phaseDirty = 1;
                        // Whole seconds only; for example a timer of 12345 gives 12.
                        phaseSeconds = phaseTimer / 1000;
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
