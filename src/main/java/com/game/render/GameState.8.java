package com.game.render;

import com.game.core.Scene;
import com.game.core.SpriteCache;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Scene {
    public static byte byteFlagA = 0;
    public static byte mode2 = 0;
    public static byte difficulty = 0;
    public static int[] bonusSlots = new int[2];
    private static int elapsed;
    public static int currentSong = 0;
    private static int distance;
    private static int[] sineTable = new int[512];
    private static int[] heights = new int[124];
    private static short[] baseY2 = new short[124];
    private static int baseWidth;
    private static int baseHeight;
    private static byte[] effectTypes = new byte[512];
    private static int[] mapOffsets = new int[512];
    private static int cameraDepth;
    private static int lastCameraPos;
    public static int bonusCount;
    private static int cameraY;
    private static int cameraLateral;
    private static int energy;
    private static int bonusCountdown;
    private static int contactFlags;
    private static int offsetA;
    private static int accelX;
    private static int accelY;
    private static int offsetD;
    private static int decayTimer;
    private static int boost;
    private static int endY;
    private static int phase;
    private static final int[][] costTable;
    private static int offset;
    private static int baseSpeed;
    private static boolean dirtyFlag;
    private static int basePrice;
    public static int[] bestTimes;
    private static boolean dragging;
    private static int dragStep;
    private static int maxLevel;
    private static int displayIndex;
    private static int cellX;
    private static int cellY;
    private static int anchorY;
    private static int cellW;
    private static int ammo;
    private static int cellD;
    private static int hitCount;
    private static int finishTimer;
    private static int alphaLevel;
    private static int friction;
    private static int scrollOffset;
    private static boolean bossActive;
    private static long seed;
    private static byte[] byteBufferC;
    private static int[] objectX;
    private static int[] hitPoints;
    private static boolean[] particleFlip;
    private static int[] objectVelocity;
    private static int[] particleSpan;
    private static int[] slotAccel;
    private static int[] slotTimer;
    private static int[] slotDamping;
    private static int[] slotHold;
    private static byte[] byteBufferD;
    private static int bonus;
    private static int focusIndex;
    private static int bonusSlot;
    private static int[] segmentLengths;
    private static final short[] angleTable;
    private static int[] angleSteps;
    private static int[] angleOffsets;
    private static Image[] frameImages;
    private static byte frameCount;
    private static int frameGroups;
    private static byte frameScale;
    private static int baseY;
    private static int angle;
    private static short leftFrame;
    private static short rightFrame;
    private static int fadeLevel;
    private static int fadeTarget;
    private static int blendWeight;
    private static int blendBase;
    private static Image backgroundImage;
    private static int backgroundX;
    private static int backgroundY;
    private static int lastKey;
    private static int[] anchorX;
    private static int heldKeys;
    private static boolean firstPass;
    private static byte flipMode;
    private static byte[][] byteGridA;
    private static byte[][] byteGridB;
    private static byte[][] byteGridC;
    private static byte[][] byteGridD;
    public static int[] paletteTable;
    private static byte[] byteBufferE;
    private static int currentPalette;
    private static int paletteA;
    private static int lastType;
    private static byte[][] byteGridE;
    private static byte[][] byteGridF;
    private static byte[][] byteGridG;
    private static byte[][] byteGridH;
    private static byte[][] byteGridI;
    private static byte[][] byteGridJ;
    private static byte[][] bottomShadeRows;
    private static byte[][] byteGridL;
    private static byte[][] byteGridM;
    private static byte[][] byteGridN;
    private static byte[][] byteGridO;
    private static byte[][] byteGridP;
    private static byte[] byteBufferF;
    private static int cursorA;
    private static int cursorB;
    private static int hudTimeout;
    private static boolean fireFlag;
    public static int selectedIndex;
    private static int channelCount;
    private static boolean[] bossLevels;
    private static byte[] byteBufferK;
    private static byte[][] byteGridQ;
    private static byte[] attempts;
    private static int[] cellCounts;
    public static byte currentPage;
    private static final short[] horizonSprites;
    public static int lastTouchX;
    private static int seedA;
    private static int seedB;
    private static byte[] byteBufferQ;
    private static int frameX;
    private static int frameWidth;
    private static int elapsedTime;
    private static int bonus2;
    private static int frameSpeed;
    private static byte currentState;
    private static int[] intBufferJ;
    private static int bestBonus;
    private static int loopCount;

    public static void resetTiles() {
        for (int i = 0; i < bestTimes.length; i++)
            bestTimes[i] = 0;
        bestBonus = 0;
        loopCount = 0;
    }

    public static void initLevel(int level) {
        baseWidth = 2200;
        baseHeight = 16;
        segmentLengths = new int[]{2764, 2150, 1843, 1536, 1843, 2150, 2764};
        if (channelCount == 1) {
            // With one channel, sizes grow by 20% and segments shrink by 20%. For example 2200
            // becomes 2640, 16 becomes 19, and 2764 becomes 2211.
            baseWidth = baseWidth * 120 / 100;
            baseHeight = baseHeight * 120 / 100;
            for (int j = 0; j < segmentLengths.length; j++)
                segmentLengths[j] = segmentLengths[j] * 80 / 100;
        }
        dirtyFlag = false;
        distance = 0;
        basePrice = 0;
        cameraDepth = 0;
        lastCameraPos = 0;
        contactFlags = 0;
        cameraY = 0;
        cameraLateral = 0;
        energy = 0;
        endY = 0;
        offset = 0;
        bonusCountdown = 0;
        maxLevel = 100;
        displayIndex = 3;
        hitCount = 0;
        scrollOffset = 0;
        finishTimer = 2000;
        decayTimer = 0;
        alphaLevel = 0;
        friction = accelX | offsetA | offsetD;
        cellX = 0;
        cellY = 0;
        anchorY = 0;
        cellW = 0;
        ammo = 3;
        cellD = 0;
        for (int j = 0; j < cellCounts.length; j++)
            cellCounts[j] = 0;
        boost = costTable[0][attempts[0]];
        baseSpeed = costTable[1][attempts[1]];
        phase = costTable[2][attempts[2]];
        if (currentPage == 3) {
            boost += 80;
            baseSpeed -= 300;
            phase -= 9;
            // The page-3 penalties are floored at 1 so both values stay positive.
            if (baseSpeed < 1)
                baseSpeed = 1;
            if (phase < 1)
                phase = 1;
        }
        currentSong = 0;
        bossActive = false;
        dragging = false;
        dragStep = 0;
        int levelIndex = level;
        for (int s = 0; s < 16; s++) {
            byteBufferC[s] = 0;
            objectVelocity[s] = 0;
            objectX[s] = 0;
            particleFlip[s] = false;
            slotDamping[s] = 0;
            slotHold[s] = 0;
            particleSpan[s] = 1500;
        }
        // Identity order; sortSlots reorders it by hitPoints.
        for (int s = 0; s < 16; s++)
            byteBufferD[s] = (byte) s;
        int count = byteBufferK[levelIndex];
        // Difficulty 2 drops the level's own objects. Only the extra type-7 entry below can
        // appear.
        if (difficulty == 2)
            count = 0;
        // Level objects take types slot + 3. Each uses a 4-byte record in byteGridQ: byte 0 gives
        // accel (0..4080), byte 1 gives span (64 maps to 1000, 255 to 3984), and byte 3 gives the
        // palette id.
        for (int slot = 0; slot < count; slot++) {
            byteBufferC[slot] = (byte) (slot + 3);
            // angleTable holds pairs: the even entry is the start x and the odd entry is
            // hitPoints.
            objectX[slot] = angleTable[slot << 1];
            hitPoints[slot] = angleTable[(slot << 1) + 1];
            slotAccel[slot] = (byteGridQ[levelIndex][slot << 2] & 0xff) << 4;
            slotTimer[slot] = 2500;
            particleSpan[slot] = (byteGridQ[levelIndex][(slot << 2) + 1] & 0xff) * 1000 >> 6;
            slotDamping[slot] = 2000;
        }
        if (difficulty == 2 && bonusSlots[0] > -1) {
            byteBufferC[count] = 7;
            particleSpan[count] = 1;
            count++;
        }
        // bonus is taken before the type-8 entry is added, so bonusCount never includes it. The
        // count of objects plus the extras plus the focus entry must fit in the 16 slots.
        bonus = count;
        if (selectedIndex >= 8) {
            byteBufferC[count] = 8;
            particleSpan[count] = 1;
            hitPoints[count] = 22448;
            bonusSlot = count;
            count++;
        } else
            bonusSlot = -1;
        focusIndex = count;
        byteBufferC[count] = 2;
        bonusCount = bonus;
        fireFlag = false;
        hudTimeout = -1;
        cursorA = 0;
        cursorB = 0;
        // byteBufferF is read as 3-byte records. The first byte of each record advances
        // offsetIndex for the next of the three passes.
        for (int offsetIndex = 0, rowBase = 0, pass = 0; pass < 3; pass++) {
            decodeRow(offsetIndex, rowBase);
            offsetIndex += byteBufferF[rowBase];
            rowBase += 3;
        }
        if (difficulty == 2 && bonusSlots[0] > -1) {
            int sum = 0;
            for (int j = 0; j < byteBufferF.length; j += 3)
                sum += byteBufferF[j];
            // Needs at least two records. For example, first bytes 4, 5, 6, 7 give 2*22 - 7 - 6 =
            // 31.
            elapsed = (sum << 1) - byteBufferF[byteBufferF.length - 3] - byteBufferF[byteBufferF.length - 6];
        }
        // Filled in order from the shared seed, so adding nextRandom() calls before this changes
        // the whole table.
        for (int j = 0; j < 512; j++)
            mapOffsets[j] = nextRandom();
        seedA = SpriteCache.readValue(horizonSprites[lastTouchX], 0);
        seedB = SpriteCache.readValue(horizonSprites[lastTouchX], 1);
        for (int j = 0; j < 128; j++)
            byteBufferQ[j] = 0;
        frameX = 0;
        elapsedTime = 0;
        bonus2 = 0;
        frameWidth = 1;
        frameSpeed = 0;
        currentState = 3;
        for (int j = 0; j < 2; j++)
            intBufferJ[j] = -1;
        // loadResources does nothing unless this flag is 1, so initLevel must run first.
        byteFlagA = 1;
    }

    // 48-bit linear congruential generator; returns the upper 32 bits of the state.
    private static int nextRandom() {
        // + binds before &, so the mask cuts the whole product-plus-11 to 48 bits. The int cast
        // keeps the sign bit, so results can be negative.
        return (int) ((seed = seed * 25214903917L + 11L & 281474976710655L) >>> 16);
    }

    private static final void setSlotDirection(int index, int slot) {
        // Only the focus entry changes the friction mask (accelY in place of offsetD) and
        // alphaLevel.
        if (index == focusIndex) {
            friction = accelX | offsetA | accelY;
            alphaLevel = 400;
        }
        int objX = objectX[slot];
        int half = particleSpan[slot] >> 1;
        // The velocity sign depends on the band: -6144..-1 and above 6144 move negative, 0..6144
        // and below -6144 move positive. A span of 1 halves to 0 and gives no motion.
        if (objX >= -6144) {
            if (objX > 6144) {
                objectVelocity[slot] = -half;
                return;
            } else if (objX < 0) {
                objectVelocity[slot] = -half;
                return;
            }
        }
        objectVelocity[slot] = half;
    }

    private static final void spawnSlot(boolean flag, int strength) {
        int search = 0;
        int found;
        while (true) {
            // Takes the first slot whose type is 0. If all 16 are taken, nothing spawns.
            if (search >= 16) {
                found = -1;
                break;
            } else if (byteBufferC[search] == 0) {
                found = search;
                break;
            } else {
                search += 1;
            }
        }
        int slot = found;
        if (found < 0) {
            return;
        } else {
            // >>> 1 makes the random value non-negative before %. Strength 0 gives a speed in
            // 16836..28016. Strength 255 pins it at 16836.
            int speed = 16836 + (nextRandom() >>> 1) % (((255 - strength) * 11224 >> 8) + 1);
            // + comes before >> and & here, so the index wraps into 0..511 to match sineTable.
            int phaseIndex = cameraDepth + speed >> 8 & 0x1ff;
            int sample = sineTable[phaseIndex] >> 6;

            // A spawn happens only where the scaled sine sample is within ±10. Otherwise the slot
            // stays free, with byteBufferC at 0.
            if (sample >= -10 && sample <= 10) {
                hitPoints[slot] = speed;
                byteBufferC[slot] = 1;
                particleFlip[slot] = flag;
                slotTimer[slot] = 5000;
                if (flag) {
                    slotAccel[slot] = -480;
                    // nextRandom() may be negative, so x lands in -8191..-1 here and in 1..8191 in
                    // the other branch.
                    objectX[slot] = nextRandom() % 4096 - 4096;
                    return;
                } else {
                    slotAccel[slot] = 1120;
                    objectX[slot] = nextRandom() % 4096 + 4096;
                    return;
                }
            } else {
                return;
            }
        }
    }

    private static void drawSpriteGroup(Graphics graphics, short[] parts, int group, int ref, int fade) {
        // A positive fade is raised by 15 and capped at 90. The x position is then pulled toward
        // the ref group by fade/90, so 30 becomes 45, which is halfway.
        if (fade > 0) {
            fade += 15;
            if (fade > 90)
                fade = 90;
        }
        // Two-part groups use the second half of the 6 * frameScale rows.
        if (parts.length == 2)
            group += 3 * frameScale;
        // The clip is reset to the full 240x320 area because drawFrameParts leaves a narrow clip
        // behind.
        graphics.setClip(0, 0, 240, 320);
        for (int p = 0; p < parts.length; p++) {
            // Linear blend from C toward A: blendWeight 0 gives C, and blendWeight equal to
            // fadeLevel gives A. fadeLevel must be nonzero, which is why frameScale must not be 0.
            int x = byteGridC[group][p] + blendWeight * (byteGridA[group][p] - byteGridC[group][p]) / fadeLevel;
            int y = byteGridD[group][p] + blendWeight * (byteGridB[group][p] - byteGridD[group][p]) / fadeLevel;
            if (ref > -1) {
                x += (byteGridC[ref][p] + blendWeight * (byteGridA[ref][p] - byteGridC[ref][p]) / fadeLevel - x) * fade / 90;
            }
            SpriteCache.drawObject(backgroundX + x, backgroundY + y, parts[p], graphics);
        }
    }

    private static void drawFrameParts(Graphics graphics, byte side, int frame, int ref, boolean flag) {
        heldKeys = -1;
        if (byteGridE == null)
            return;
        if (byteGridE[frame] == null)
            return;
        int clipW = 0;
        int offX = 0;
        if (byteGridE[frame].length == 0)
            return;
        // anchorX is sized from the part count of the first frame drawn and is kept afterwards. On
        // that first pass anchors are only recorded, never applied.
        if (anchorX == null) {
            firstPass = true;
            anchorX = new int[byteGridE[frame].length];
        }
        for (int part = 0; part < byteGridE[frame].length; part++) {
            int shift = 0;
            int frameIndex = frame;
            if (part == 0 && frameGroups > 1 && flipMode != 0) {
                if (currentPalette != paletteA && baseY == 0) {
                    if (flipMode == 2)
                        frameIndex = leftFrame;
                    else
                        frameIndex = rightFrame;
                }
                // A tilt offset that shrinks linearly as blendBase rises to 11224. With blendBase
                // 0 and angle 90 this gives -4 px.
                shift = (-angle << 2) * (11224 - blendBase) / 11224 / 90;
            }
            int drawX = (byteGridG[frameIndex][part] & 0xff) + blendWeight * ((byteGridE[frameIndex][part] & 0xff) - (byteGridG[frameIndex][part] & 0xff)) / fadeLevel;
            int drawY = (byteGridH[frameIndex][part] & 0xff) + blendWeight * ((byteGridF[frameIndex][part] & 0xff) - (byteGridH[frameIndex][part] & 0xff)) / fadeLevel;
            clipW = (bottomShadeRows[frameIndex][part] & 0xff) + blendWeight * ((byteGridI[frameIndex][part] & 0xff) - (bottomShadeRows[frameIndex][part] & 0xff)) / fadeLevel;
            int partH = (byteGridL[frameIndex][part] & 0xff) + blendWeight * ((byteGridJ[frameIndex][part] & 0xff) - (byteGridL[frameIndex][part] & 0xff)) / fadeLevel;
            offX = byteGridO[frameIndex][part] + blendWeight * (byteGridM[frameIndex][part] - byteGridO[frameIndex][part]) / fadeLevel;
            int partBase = byteGridP[frameIndex][part] + blendWeight * (byteGridN[frameIndex][part] - byteGridP[frameIndex][part]) / fadeLevel;
            if (firstPass) {
                if (flag)
                    anchorX[part] = backgroundX - offX + clipW;
                else
                    anchorX[part] = backgroundX - offX;
            } else if (flag) {
                // Keeps this part's left edge at the stored anchor by moving the clip and the
                // image by the same delta. The anchor then moves to the new right edge.
                int delta = backgroundX - offX - anchorX[part];
                clipW += delta;
                offX += delta;
                anchorX[part] = backgroundX - offX + clipW;
                drawX -= delta - fadeTarget;
            } else {
                // Sets the right edge of the clip to one pixel past the anchor recorded by the
                // previous call. The left edge stays at backgroundX - offX.
                clipW -= backgroundX - offX + clipW - anchorX[part] - 1;
                anchorX[part] = backgroundX - offX;
            }
            if (shift == 0 && flipMode != 0) {
                clipW += lastKey;
                if (flipMode == 2)
                    drawX -= lastKey;
                else
                    drawX += lastKey;
            }
            if (heldKeys > 0) {
                int delta = backgroundY - partBase - heldKeys;
                partH += delta;
                partBase += delta;
                drawY -= delta;
            }
            // A nonzero ref draws the part squeezed to |ref|/90 of its width, using frameGroups
            // vertical strips. Each strip advances stepB on screen but stepA in the source. For
            // example, span 60, clipW 60, ref 45 and 3 groups give strips of 10 px, each sampling
            // the next 20 px. A negative ref keeps the right edge fixed instead of the left.
            if (ref != 0) {
                int delta = backgroundX - offX;
                int dy = backgroundY - partBase;
                byte span = byteGridI[frame][part];
                int scaledW = clipW * Math.abs(ref) / 90;
                int stepA;
                if ((stepA = span / frameGroups) < 1)
                    stepA = 1;
                int srcX = delta;
                int tailX = backgroundX - offX;
                int stepB;
                if ((stepB = scaledW / frameGroups) < 1)
                    stepB = 1;
                if (ref < 0) {
                    srcX += clipW - clipW * Math.abs(ref) / 90;
                    int innerEnd;
                    tailX = (innerEnd = backgroundX - offX + (span - scaledW)) - (stepA - stepB);
                }
                int endX = scaledW + srcX;
                int tile = 1;
                while (tile < frameGroups) {
                    tile += 1;
                    graphics.setClip(srcX, dy, stepB, partH);
                    // Anchor 20 is Graphics.TOP | LEFT.
                    graphics.drawImage(backgroundImage, tailX - drawX, dy - drawY, 20);
                    srcX += stepB;
                    tailX -= stepA - stepB;
                }
                graphics.setClip(srcX, dy, endX - srcX, partH);
                graphics.drawImage(backgroundImage, tailX - drawX, dy - drawY, 20);
            } else {
                int delta = backgroundX - offX;
                int dy = backgroundY - partBase;
                int clipX = delta;
                if (shift != 0) {
                    delta -= shift;
                    if (shift < 0) {
                        clipX -= shift;
                        clipW += shift;
                    } else {
                        clipW -= shift;
                    }
                }
                graphics.setClip(clipX, dy, clipW, partH);
                graphics.drawImage(backgroundImage, delta - drawX + (flipMode == 2 ? fadeTarget : 0), dy - drawY, 20);
            }
            heldKeys = backgroundY - partBase + partH;
        }
        if (firstPass) {
            firstPass = false;
        }
        if (side == 4) {
            fadeTarget = offX - clipW;
        } else if (side == 5)
            fadeTarget = -clipW;
    }

    public static void resetSlots() {
        for (int j = 0; j < angleSteps.length; j++) {
            angleSteps[j] = -1;
            angleOffsets[j] = -1;
        }
        for (int j = 0; j < byteBufferE.length; j++)
            byteBufferE[j] = -1;
    }

    public static void loadResources() {
        // Also skipped when selectedIndex is past Engine.levelIds.
        if (selectedIndex < Engine.levelIds.length && byteFlagA == 1) {
            frameCount = 0;
            boolean[] used = new boolean[paletteTable.length];
            for (int k = 0; k < used.length; k++)
                used[k] = false;
            for (byte slot = 0; slot < byteBufferK[selectedIndex]; slot++) {
                byte id;
                if ((id = byteGridQ[selectedIndex][(slot << 2) + 3]) > -1 && id < used.length) {
                    // angleSteps indices mirror the slot types set in initLevel: 1 is the boss,
                    // slot + 3 the level objects, 7 the difficulty-2 extra and 8 the selectedIndex
                    // >= 8 entry.
                    angleSteps[slot + 3] = id;
                    used[id] = true;
                }
            }
            if (bossLevels[selectedIndex]) {
                angleSteps[1] = paletteA;
                used[paletteA] = true;
            }
            if (difficulty == 2 && bonusSlots[0] > -1) {
                angleSteps[7] = lastType;
                used[lastType] = true;
            }
            if (selectedIndex >= 8) {
                angleSteps[8] = 0;
                used[0] = true;
            }
            for (byte k = 0; k < used.length; k++) {
                if (used[k])
                    frameCount += 1;
            }
            frameImages = new Image[frameCount];
            byte next = 0;
            for (int i = 0; i < used.length; i++) {
                if (used[i]) {
                    byte[] bs;
                    // The first two bytes of the object form the index into SpriteCache.images,
                    // high byte first.
                    int id = (bs = (byte[]) SpriteCache.getObject(paletteTable[i]))[0] << 8 | bs[1];
                    frameImages[next] = SpriteCache.images[id];
                    // byteBufferE maps a palette index to its frameImages index. Unused entries
                    // keep their old value; resetSlots sets them to -1.
                    byteBufferE[i] = (byte) (next++);
                    SpriteCache.release(paletteTable[i]);
                }
            }
            SpriteCache.getObject(1);
            byte[] bs = (byte[]) SpriteCache.peekObject(1);
            int pos = 0;
            pos++;
            frameScale = (byte) bs[0];
            // For example, frameScale 4 gives fadeLevel 2806.
            fadeLevel = 11224 / frameScale;
            int count = 8 * frameScale;
            // Two extra rows follow the 8 * frameScale groups, holding the left and right frames.
            // With frameScale 4 that is 34 rows, with left at 32 and right at 33.
            count += 2;
            leftFrame = (short) (count - 2);
            rightFrame = (short) (count - 1);
            byteGridE = new byte[count][];
            byteGridF = new byte[count][];
            byteGridI = new byte[count][];
            byteGridJ = new byte[count][];
            byteGridM = new byte[count][];
            byteGridN = new byte[count][];
            byteGridG = new byte[count][];
            byteGridH = new byte[count][];
            bottomShadeRows = new byte[count][];
            byteGridL = new byte[count][];
            byteGridO = new byte[count][];
            byteGridP = new byte[count][];
            // Object 1 fills groups 0..5, object 2 fills groups 6..7 and object 3 fills the two
            // extra rows. Each starts reading at byte 1; in object 1, byte 0 is frameScale.
            for (byte g = 0; g < 6; g++) {
                pos = readPartRange(pos, bs, g * frameScale, (g + 1) * frameScale);
            }
            SpriteCache.release(1);
            SpriteCache.getObject(2);
            byte[] bs2 = (byte[]) SpriteCache.peekObject(2);

            int pos2 = 1;
            for (byte g2 = 6; g2 < 8; g2++) {
                pos2 = readPartRange(pos2, bs2, g2 * frameScale, (g2 + 1) * frameScale);
            }

            SpriteCache.release(2);
            byte[] bs3;
            SpriteCache.getObject(3);
            bs3 = (byte[]) SpriteCache.peekObject(3);
            int start;
            int end = (start = 8 * frameScale) + 2;
            readPartRange(1, bs3, start, end);
            SpriteCache.release(3);
            byte[] bs4;
            SpriteCache.getObject(4);
            bs4 = (byte[]) SpriteCache.peekObject(4);

            int total;
            byteGridA = new byte[total = 6 * frameScale][];
            byteGridB = new byte[total][];
            byteGridC = new byte[total][];
            byteGridD = new byte[total][];
            // Object 4 fills the first 3 * frameScale bound rows and object 5 fills the rest.
            readFrameBounds(0, 3 * frameScale - 1, 1, bs4);
            SpriteCache.release(4);
            byte[] bs5;
            SpriteCache.getObject(5);
            bs5 = (byte[]) SpriteCache.peekObject(5);

            readFrameBounds(3 * frameScale, total - 1, 1, bs5);
            SpriteCache.release(5);
            for (int k = 0; k < used.length; k++) {
                if (used[k])
                    SpriteCache.getObject(paletteTable[k]);
            }
        } else
            return;
    }

    /**
     * Each row is a count byte followed by 4 bytes per cell, in A, B, C, D order. Returns the
     * position after the last row.
     */
    private static int readFrameBounds(int first, int last, int pos, byte[] bs) {
        for (int frame = first; frame <= last; frame++) {
            int count = bs[pos++] & 0xff;
            byteGridA[frame] = new byte[count];
            byteGridB[frame] = new byte[count];
            byteGridC[frame] = new byte[count];
            byteGridD[frame] = new byte[count];
            for (int cell = 0; cell < count; cell++) {
                byteGridA[frame][cell] = bs[pos++];
                byteGridB[frame][cell] = bs[pos++];
                byteGridC[frame][cell] = bs[pos++];
                byteGridD[frame][cell] = bs[pos++];
            }
        }
        return pos;
    }

    /**
     * Each row is a count byte followed by 12 bytes per cell in field order. A count of 0 leaves
     * all twelve rows null, which makes drawFrameParts return early for that frame.
     */
    private static int readPartRange(int pos, byte[] bs, int from, int to) {
        for (int part = from; part < to; part++) {
            int n;
            if ((n = bs[pos++] & 0xff) == 0) {
                byteGridE[part] = byteGridF[part] = byteGridI[part] = byteGridJ[part] = byteGridM[part] = byteGridN[part] = null;
                byteGridG[part] = byteGridH[part] = bottomShadeRows[part] = byteGridL[part] = byteGridO[part] = byteGridP[part] = null;
            } else {
                byteGridE[part] = new byte[n];
                byteGridF[part] = new byte[n];
                byteGridI[part] = new byte[n];
                byteGridJ[part] = new byte[n];
                byteGridM[part] = new byte[n];
                byteGridN[part] = new byte[n];
                byteGridG[part] = new byte[n];
                byteGridH[part] = new byte[n];
                bottomShadeRows[part] = new byte[n];
                byteGridL[part] = new byte[n];
                byteGridO[part] = new byte[n];
                byteGridP[part] = new byte[n];
                for (int cell = 0; cell < n; cell++) {
                    byteGridE[part][cell] = bs[pos++];
                    byteGridF[part][cell] = bs[pos++];
                    byteGridI[part][cell] = bs[pos++];
                    byteGridJ[part][cell] = bs[pos++];
                    byteGridM[part][cell] = bs[pos++];
                    byteGridN[part][cell] = bs[pos++];
                    byteGridG[part][cell] = bs[pos++];
                    byteGridH[part][cell] = bs[pos++];
                    bottomShadeRows[part][cell] = bs[pos++];
                    byteGridL[part][cell] = bs[pos++];
                    byteGridO[part][cell] = bs[pos++];
                    byteGridP[part][cell] = bs[pos++];
                }
            }
        }
        return pos;
    }

    // Quicksorts the slot order in byteBufferD by hitPoints, largest first.
    private static final void sortSlots(int lo, int hi) {
        // lo is inclusive and hi exclusive, so ranges of one entry or none return at once.
        if (hi > lo + 1) {
            int pivot = hitPoints[byteBufferD[lo]];
            int left = lo + 1;
            int right = hi;
            while (left < right) {
                // Entries at least as large as the pivot collect on the left. The pivot is then
                // swapped into place just before them.
                if (hitPoints[byteBufferD[left]] >= pivot)
                    left++;
                else
                    swapSlotOrder(left, --right);
            }
            swapSlotOrder(--left, lo);
            sortSlots(lo, left);
            sortSlots(right, hi);
        }
    }

    private static final void swapSlotOrder(int first, int second) {
        byte tmp = byteBufferD[first];
        byteBufferD[first] = byteBufferD[second];
        byteBufferD[second] = tmp;
    }
}
