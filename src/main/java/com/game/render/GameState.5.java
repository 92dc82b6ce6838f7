package com.game.render;

import com.game.core.Scene;
import com.game.core.SpriteCache;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scene for the race view and its menus, drawn on a 240x320 screen. Arrays of 124 hold one entry
 * per road row, and arrays of 512 hold one entry per track segment.
 */
public final class GameState extends Scene {
    public static byte byteFlagA = 0;
    public static byte mode2 = 0;
    public static byte difficulty = 0;
    private static int frameTicks;
    private static int[] sineTable = new int[512];
    private static int[] leftEdges = new int[124];
    private static int[] anchorX2 = new int[124];
    private static int[] depthIndices = new int[124];
    private static int[] heights = new int[124];
    private static int[] amplitudes = new int[124];
    private static short[] itemFrames = new short[124];
    private static short[] baseY2 = new short[124];
    private static byte[] itemFlags = new byte[124];
    private static int trailOffset;
    private static int[] mapData = new int[512];
    private static byte[] effectTypes = new byte[512];
    private static int[] mapOffsets = new int[512];
    private static int[] flags2 = new int[512];
    private static byte[] endMarkers = new byte[512];
    private static int[] drawMetrics = new int[10];
    private static int[] bonusTable = new int[4];
    private static int[] comboTable = new int[8];
    private static int[] cooldownTable = new int[8];
    private static int[] delayTable = new int[8];
    private static int cellOffset = 0;
    private static final int[] curve = {128, 89, 64, 38, 25, 38, 64, 89, 128};
    private static final int[] cosTable;
    private static final int[] accentColors;
    private static int cameraDepth;
    public static int bonusCount;
    private static int cameraY;
    private static int cameraLateral;
    private static int effectStart;
    private static int effectEnd;
    private static int stageCounter;
    private static int shakeAmount;
    private static int steerValue;
    private static int steerRange;
    private static int steerMode;
    private static int steerFrame;
    private static int finishTimer;
    private static short[] hazardSprites;
    private static final short[][] objectSprites;
    private static final short[][] carSprites;
    private static final short[] finishBanners;
    private static short[] overlaySprites;
    private static short[][] overlayOffsets;
    private static long lastTime;
    private static byte[] objectTypes;
    private static int[] objectHorizontalOffsets;
    private static int[] itemZOrder;
    private static boolean[] isFacingLeft;
    private static int[] tiltIntensities;
    private static int[] tiltDivisors;
    private static byte[] itemsDrawOrder;
    private static int playerIndex;
    private static int itemCursor;
    private static int[] tilePositions;
    private static Image[] imageCache;
    private static int rowCount;
    private static byte cellCount;
    private static int baseY;
    private static int currentRotation;
    private static int fadeLevel;
    private static int poseOffset;
    private static int blendWeight;
    private static int itemDepth;
    private static Image currentImage;
    private static int backgroundX;
    private static int backgroundY;
    private static int gravity;
    private static int[] frameOffsets;
    private static boolean extendedRendering;
    private static byte rotationSide;
    private static short[][] partFrames;
    private static byte[] shadowIndices;
    private static int rowIndex;
    private static int highlightRow;
    private static int currentRowIndex;
    private static byte[][] farWidths;
    private static byte[][] nearWidths;
    private static int hudTimeout;
    public static int selectedIndex;
    public static int frameCounter;
    private static int channelCount;
    private static short[][] menuSprites;
    private static int blinkCounter;
    private static byte[][] recordBars;
    private static byte[] attempts;
    private static byte[][] defaultBars;
    public static byte carIndex;
    private static boolean[] optionFlags;
    private static byte confirmStep;
    private static int bestCombo;
    private static final int horizonY;
    private static int cameraPitch;
    private static final short[] horizonSprites;
    public static int themeIndex;
    private static int horizonTileWidth;
    private static int skyOffset;
    private static short[] smokeSprites;
    private static short[] roadSprites;
    private static byte[] objectTypeBuffer;
    private static int[] objectRelativeX;
    private static int[] objectRelativeY;
    private static int[] objectDepthBuffer;
    private static int[] objectPrevX;
    private static int[] objectPrevY;
    private static int[] objectTextureIndex;
    private static byte[] objectsDrawOrder;
    private static int particleCount;
    private static int particleCursor;

    /**
     * byteFlagA selects the screen. 1 is the road view, 2 to 8 are menu screens, and any other
     * value paints black.
     */
    public final void render(Graphics g) {
        switch (byteFlagA) {
            case 1: {
                g.setClip(0, 0, 240, 320);
                // Both cursors only advance during the row loop, so they must restart at 0 on
                // every frame, or items and particles drawn earlier would be skipped.
                particleCursor = 0;
                itemCursor = 0;
                int skyHeight;
                // The sky is filled only when it has positive height. For example, horizonY 100
                // and skyOffset 20 give 81 rows.
                if ((skyHeight = horizonY - skyOffset + 1) > 0) {
                    switch (themeIndex) {
                        case 0:
                            g.setColor(11972813);
                            break;
                        case 1:
                            g.setColor(11138815);
                            break;
                        case 2:
                            g.setColor(11969015);
                            break;
                        case 3:
                            g.setColor(1975174);
                            break;
                        case 4:
                            g.setColor(2434204);
                            break;
                        case 5:
                            g.setColor(4016003);
                            break;
                        default:
                            break;
                    }
                    g.fillRect(0, 0, 240, skyHeight);
                }
                if (channelCount != 1) {
                    g.setColor(7832643);
                } else {
                    g.setColor(0);
                }
                // The ground starts at the horizon or at the first row, whichever is higher, so no
                // gap is left under the sky. Rows are then painted over it.
                int groundTop = horizonY;
                if (baseY2[0] < groundTop) {
                    groundTop = baseY2[0];
                }
                g.fillRect(0, groundTop, 240, 320 - groundTop);
                // When the first row is not ahead of the camera, only sky and ground are painted.
                // The horizon, the rows, the foreground, the signs and the label are all skipped.
                if (depthIndices[0] - cameraDepth > 0) {
                    // depthIndices hold 8 fractional bits. Shifting by 8 gives the segment, and &
                    // 0x1ff wraps it into the 512-entry track arrays; 0x12345 gives segment 0x123.
                    int nearFlags = flags2[depthIndices[0] >> 8 & 0x1ff];
                    boolean darkenWall = false;
                    // This reads as tunnel flag, or (flag 2 with selectedIndex outside 4..7),
                    // because && binds tighter than ||.
                    if ((nearFlags & 0x4000000) != 0 || (nearFlags & 2) != 0 && (selectedIndex < 4 || selectedIndex >= 8)) {
                        darkenWall = true;
                    }
                    // horizon strip
                    g.setClip(0, 0, 240, groundTop);
                    // Two extra tiles on each count and a start half a strip left of centre keep
                    // the screen covered while cameraPitch shifts the strip. Width 64 gives 5, so
                    // 7 tiles are drawn from 192 pixels left of centerX.
                    int tileCount = 240 / horizonTileWidth + 2;
                    int centerX = 120 + (cameraPitch >> 8);
                    int tileX = centerX - horizonTileWidth * (tileCount + 1 >> 1);
                    for (int tile = 0; tile < tileCount + 2; tile++) {
                        SpriteCache.drawObject(tileX, horizonY, horizonSprites[themeIndex], g);
                        tileX += horizonTileWidth;
                    }
                    g.setClip(0, 0, 240, 320);
                    // 11224 is the full depth range used by the item scaling below, so the first
                    // row accepts items up to the far end.
                    int prevDepth = 11224;
                    int prevIndex = -1;
                    int gateOpen = 0;
                    int lastRowY = -1;
                    // -1 and -1000 mark that no earlier post exists this frame. Without this
                    // reset, rails would be drawn from last frame's post positions.
                    bonusTable[1] = -1;
                    bonusTable[3] = -1;
                    comboTable[1] = -1;
                    comboTable[3] = -1;
                    comboTable[5] = -1;
                    comboTable[7] = -1;
                    cooldownTable[1] = -1000;
                    cooldownTable[3] = -1000;
                    cooldownTable[5] = -1000;
                    cooldownTable[7] = -1000;
                    // road rows, drawn from the far end towards the camera
                    for (int row = 0; row < 124; row++) {
                        // Road edges are shifted by the camera's lateral position, which has 8
                        // fractional bits.
                        int left = leftEdges[row] - (cameraLateral >> 8);
                        int right = anchorX2[row] - (cameraLateral >> 8);
                        int depth = depthIndices[row] - cameraDepth;
                        int worldIdx = depthIndices[row] >> 8 & 0x1ff;
                        // Collapsed rows draw nothing, but prevIndex and prevDepth still advance
                        // at the end of the loop.
                        if (left < right) {
                            int scale = amplitudes[row];
                            short rowY = baseY2[row];
                            byte frame = itemFlags[row];
                            // The surface fill below is heights>>2 wide, so this is the middle of
                            // the road.
                            int center = left + (heights[row] >> 3);
                            int fog;
                            // Fog grows by one every two rows and is capped at 64. Row 0 gives 16,
                            // and row 96 onward gives 64.
                            if ((fog = row + 32 >> 1) > 64) {
                                fog = 64;
                            }
                            int flags = flags2[worldIdx];
                            // Each entry halves the row scale, with a floor of 1 so later sizes
                            // never reach 0. Scale 300 gives 300, 150, 75, 37, 18, 9, 4, 2, 1, 1.
                            for (int k = 0; k < 10; k++) {
                                drawMetrics[k] = scale >> k;
                                if (drawMetrics[k] < 1) {
                                    drawMetrics[k] = 1;
                                }
                            }
                            // The road surface is painted only when a row lies at least one
                            // scanline below the last painted one. Rows that share a scanline or
                            // fall behind a crest skip the surface but still draw their objects.
                            if (lastRowY < rowY) {
                                lastRowY = rowY + 1 - 1;
                                if ((flags & 1) != 0) {
                                    if ((endMarkers[worldIdx] & 1) != 0) {
                                        g.setColor(tintColor(fog, 1579032));
                                    } else {
                                        g.setColor(tintColor(fog, 2631720));
                                    }
                                    g.fillRect(0, rowY, 240, 1);
                                }
                                if ((flags & 0x40) == 0 && (flags & 0x80) == 0) {
                                    if ((flags & 2) != 0) {
                                        g.setColor(tintColor(fog, accentColors[worldIdx & 0xf]));
                                    } else if (channelCount != 1) {
                                        // worldIdx & 3 below 2 switches the shade every two
                                        // segments. worldIdx & 0xb keeps cosTable indices within 0
                                        // to 11.
                                        if ((worldIdx & 3) < 2) {
                                            g.setColor(tintColor(fog, cosTable[worldIdx & 0xb]));
                                        } else {
                                            g.setColor(tintColor(fog, cosTable[worldIdx & 0xb]));
                                        }
                                    } else if ((worldIdx & 3) < 2) {
                                        g.setColor(tintColor(fog, 4348516));
                                    } else {
                                        g.setColor(tintColor(fog, 3883862));
                                    }
                                } else {
                                    g.setColor(tintColor(fog, cosTable[worldIdx & 0xb]));
                                }
                                g.fillRect(left, rowY, heights[row] >> 2, 1);
                                if ((flags & 0x800000) != 0) {
                                    // checkered line
                                    g.setColor(tintColor(fog, 16777215));
                                    g.fillRect(left, rowY, right - left, 1);
                                    // Y is kept with 8 fractional bits. Two lines of 10 cells
                                    // alternate their starting colour to form the checker.
                                    int checkY = rowY - drawMetrics[4] << 8;
                                    for (int line = 0; line < 2; line++) {
                                        int checkX = left << 8;
                                        for (int cell = 0; cell < 10; cell++) {
                                            if (line == 0 && (cell & 1) == 0 || line == 1 && (cell & 1) == 1) {
                                                g.setColor(tintColor(fog, 16777215));
                                            } else {
                                                g.setColor(0);
                                            }
                                            g.fillRect(checkX >> 8, checkY >> 8, (right - left) / 10, drawMetrics[6] / 2);
                                            // Stepping in fixed point keeps rounding from building
                                            // up across the row. A width of 95 steps 9.5 pixels
                                            // per cell.
                                            checkX += (right - left << 8) / 10;
                                        }
                                        checkY += scale << 1;
                                    }
                                }
                                if (channelCount != 1) {
                                    if ((flags & 4) != 0) {
                                        g.setColor(tintColor(fog, 12309210));
                                        g.fillRect(left, rowY, scale >> 5, 1);
                                    }
                                    if ((flags & 8) != 0) {
                                        g.setColor(tintColor(fog, 12309210));
                                        g.fillRect(right - (scale >> 5), rowY, scale >> 5, 1);
                                    }
                                }
                            }
                            if (channelCount == 1) {
                                // With the single-channel palette, the area beside the road down
                                // to the screen bottom is filled wherever the next nearer row's
                                // edge lies further in.
                                if (left > 0 && (flags & 4) != 0 && row + 1 < 124) {
                                    int nextLeft = leftEdges[row + 1] - (cameraLateral >> 8);
                                    if (left < nextLeft) {
                                        g.setColor(tintColor(fog, 0));
                                        g.fillRect(left, rowY, nextLeft - left, 320 - rowY);
                                    }
                                }
                                if (right < 240 && (flags & 8) != 0 && row + 1 < 124) {
                                    int nextRight = anchorX2[row + 1] - (cameraLateral >> 8);
                                    if (right > nextRight) {
                                        g.setColor(tintColor(fog, 0));
                                        g.fillRect(nextRight, rowY, right - nextRight, 320 - rowY);
                                    }
                                }
                            }
                            byte effect;
                            // Several rows can map to one segment. Per-segment decorations use
                            // prevIndex so they are drawn once, on the farthest row of that
                            // segment. An effect of -1 means none.
                            if (worldIdx != prevIndex && (effect = effectTypes[worldIdx]) != -1) {
                                int effectX = (scale * mapData[worldIdx] >> 11) + center;
                                if (objectSprites[effect] == null) {
                                    switch (effect) {
                                        case 0:
                                            g.setColor(0);
                                            g.fillRect(effectX - drawMetrics[7], rowY, drawMetrics[6], 1);
                                            break;
                                        case 1:
                                            g.setColor(16723984);
                                            g.fillRect(effectX - drawMetrics[7], rowY - drawMetrics[6], drawMetrics[7], drawMetrics[6]);
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    short sprite;
                                    // A negative sprite entry means nothing is drawn for this
                                    // frame.
                                    if ((sprite = objectSprites[effect][frame]) >= 0) {
                                        SpriteCache.drawObject(effectX, rowY, sprite, g);
                                    }
                                }
                            }
                            // Roadside objects are drawn only on a side whose edge is inside the
                            // screen.
                            if (left > 0) {
                                if ((flags & 0x20000000) != 0 && (worldIdx & 0xf) == 9 && prevIndex != worldIdx) {
                                    drawBar(left - drawMetrics[4], rowY - drawMetrics[4], drawMetrics[1], drawMetrics[4] / 3, fog, frame, g);
                                }
                                if ((flags & 0x40000) != 0 && (worldIdx & 7) == 5 && prevIndex != worldIdx) {
                                    int hazardFrame;
                                    // The right side uses 3 minus the value, so it mirrors the
                                    // left, and both are capped at 2. hazardSprites hold 7 entries
                                    // per hazard frame, one for each itemFlags frame.
                                    if ((hazardFrame = mapOffsets[worldIdx] & 3) > 2) {
                                        hazardFrame = 2;
                                    }
                                    SpriteCache.drawObject(left - drawMetrics[5], rowY, hazardSprites[hazardFrame * 7 + frame], g);
                                }
                                if (channelCount != 1) {
                                    if ((flags & 0x8000000) != 0) {
                                        g.setColor(8948042);
                                        drawMarkers(g, row, worldIdx, frame, 3, 134217728, 0, 6);
                                    }
                                    if ((flags & 0x10) != 0) {
                                        g.setColor(11185277);
                                        drawMarkers(g, row, worldIdx, frame, 5, 16, 0, 0);
                                    }
                                }
                                if ((flags & 2) != 0) {
                                    drawColumn(0, row, worldIdx, left, right, flags, fog, darkenWall, g, 2);
                                }
                                if ((flags & 0x4000000) != 0) {
                                    g.setColor(tintColor(fog, 5263440));
                                    fillLevelSpan(g, row, 3, 5, 6, 16, 67108864, 0);
                                }
                            }
                            if (right < 240) {
                                if ((flags & 0x40000000) != 0 && (worldIdx & 0xf) == 9 && prevIndex != worldIdx) {
                                    drawBar(right + drawMetrics[4], rowY - drawMetrics[4], drawMetrics[1], drawMetrics[4] / 3, fog, frame, g);
                                }
                                if ((flags & 0x80000) != 0 && (worldIdx & 7) == 5 && prevIndex != worldIdx) {
                                    int hazardFrame;
                                    if ((hazardFrame = 3 - (mapOffsets[worldIdx] & 3)) > 2) {
                                        hazardFrame = 2;
                                    }
                                    SpriteCache.drawObject(right + drawMetrics[5], rowY, hazardSprites[hazardFrame * 7 + frame], g);
                                }
                                if (channelCount != 1) {
                                    if ((flags & 0x10000000) != 0) {
                                        g.setColor(8948042);
                                        drawMarkers(g, row, worldIdx, frame, 3, 268435456, 1, 9);
                                    }
                                    if ((flags & 0x20) != 0) {
                                        g.setColor(11185277);
                                        drawMarkers(g, row, worldIdx, frame, 5, 32, 1, 3);
                                    }
                                }
                                if ((flags & 2) != 0) {
                                    drawColumn(1, row, worldIdx, left, right, flags, fog, darkenWall, g, 2);
                                }
                                if ((flags & 0x4000000) != 0) {
                                    g.setColor(tintColor(fog, 5263440));
                                    fillLevelSpan(g, row, 3, 5, 6, 16, 67108864, 1);
                                }
                            }
                            if ((flags & 2) != 0) {
                                drawColumn(2, row, worldIdx, left, right, flags, fog, darkenWall, g, 2);
                            }
                            if ((flags & 0x80) != 0 && (worldIdx & 0xf) == 0 && prevIndex != worldIdx) {
                                drawMirroredMarks(left, right, 128, fog, rowY, g);
                            }
                            if ((flags & 0x40) != 0 && (worldIdx & 0xf) == 0 && prevIndex != worldIdx) {
                                drawMirroredMarks(left, right, 64, fog, rowY, g);
                            }
                            if ((flags & 0x200) != 0 && prevIndex != worldIdx) {
                                drawSegmentBars(left, right, 512, fog, rowY, frame, g);
                            }
                            if ((flags & 0x100) != 0 && prevIndex != worldIdx) {
                                drawSegmentBars(left, right, 256, fog, rowY, frame, g);
                            }
                            if (0 != 0) {
                                int drawn = 0;
                                int step;
                                if ((step = (depthIndices[row] >> 8) % 50) % 5 == 0) {
                                    int stage = step / 5;
                                    g.setColor(tintColor(fog, 10575711));
                                    if (stage == 0) {
                                        gateOpen = 1;
                                        fillLevelSpan(g, row, 1, 2, 7, 16, 0, 0);
                                        fillLevelSpan(g, row, 1, 2, 7, 16, 0, 1);
                                    } else if (prevIndex != worldIdx) {
                                        int postWidth = drawMetrics[8];
                                        int postHeight = curve[stage - 1] * drawMetrics[2] >> 8;
                                        g.fillRect(left - postWidth, rowY - postHeight, postWidth, postHeight);
                                        g.fillRect(right, rowY - postHeight, postWidth, postHeight);
                                        delayTable[0] = left - (postWidth >> 1);
                                        delayTable[1] = rowY - postHeight + postWidth;
                                        delayTable[2] = right + (postWidth >> 1);
                                        delayTable[3] = rowY - drawMetrics[8];
                                        drawn = 1;
                                    }
                                } else if (gateOpen == 1) {
                                    int postWidth = drawMetrics[7];
                                    int postHeight = drawMetrics[2];
                                    g.setColor(tintColor(fog, 10575711));
                                    gateOpen = 0;
                                    fillLevelSpan(g, row, 1, 2, 7, 16, 0, 0);
                                    fillLevelSpan(g, row, 1, 2, 7, 16, 0, 1);
                                    int barHeight = drawMetrics[5];
                                    int barY = rowY - postHeight;
                                    g.fillRect(left - postWidth, barY, (postWidth << 1) + (heights[row] >> 2), barHeight);
                                    int nextBarY = barY + (barHeight << 1);
                                    g.fillRect(left - postWidth, nextBarY, (postWidth << 1) + (heights[row] >> 2), barHeight);
                                    g.fillRect(left - postWidth, nextBarY + (barHeight << 1), (postWidth << 1) + (heights[row] >> 2),
                                            barHeight);
                                    delayTable[0] = left - (postWidth >> 1);
                                    delayTable[1] = rowY - postHeight + postWidth;
                                    delayTable[2] = right + (postWidth >> 1);
                                    delayTable[3] = rowY - postWidth;
                                    drawn = 1;
                                }
                                if (drawn == 1) {
                                    if (cooldownTable[1] > -1000) {
                                        g.drawLine(delayTable[0], delayTable[1], cooldownTable[0], cooldownTable[1]);
                                        g.drawLine(delayTable[2], delayTable[1], cooldownTable[2], cooldownTable[1]);
                                        g.drawLine(delayTable[0], delayTable[3], cooldownTable[0], cooldownTable[3]);
                                        g.drawLine(delayTable[2], delayTable[3], cooldownTable[2], cooldownTable[3]);
                                    }
                                    cooldownTable[0] = delayTable[0];
                                    cooldownTable[1] = delayTable[1];
                                    cooldownTable[2] = delayTable[2];
                                    cooldownTable[3] = delayTable[3];
                                }
                            }
                            // fence posts, joined to the previous post by a rail
                            if ((flags & 0x400) != 0 && (worldIdx & 3) == 1 && prevIndex != worldIdx) {
                                int postWidth = drawMetrics[9];
                                int postHeight = drawMetrics[7];
                                if (channelCount == 1 && (worldIdx & 0xf) == 1) {
                                    postHeight = drawMetrics[6] - drawMetrics[8];
                                    postWidth = drawMetrics[8];
                                }
                                if (channelCount == 1) {
                                    g.setColor(tintColor(fog, 8336896));
                                } else {
                                    g.setColor(tintColor(fog, 6316128));
                                }
                                // The farthest-side post is not drawn on the last row, but the
                                // rail still connects.
                                if (row < 123) {
                                    g.fillRect(left - postWidth, rowY - postHeight, postWidth, postHeight);
                                }
                                int railX = left - (postWidth >> 1);
                                int railY = rowY - drawMetrics[7];
                                if (bonusTable[1] >= 0) {
                                    g.drawLine(railX, railY, bonusTable[0], bonusTable[1]);
                                }
                                bonusTable[0] = railX;
                                bonusTable[1] = railY;
                            }
                            if ((flags & 0x800) != 0 && (worldIdx & 3) == 1 && prevIndex != worldIdx) {
                                int postWidth = drawMetrics[9];
                                int postHeight = drawMetrics[7];
                                if (channelCount == 1 && (worldIdx & 0xf) == 1) {
                                    postHeight = drawMetrics[6] - drawMetrics[8];
                                    postWidth = drawMetrics[8];
                                }
                                if (channelCount == 1) {
                                    g.setColor(tintColor(fog, 8336896));
                                } else {
                                    g.setColor(tintColor(fog, 6316128));
                                }
                                g.fillRect(right, rowY - postHeight, postWidth, postHeight);
                                int railX = right + (postWidth >> 1);
                                int railY = rowY - drawMetrics[7];
                                if (bonusTable[3] >= 0) {
                                    g.drawLine(railX, railY, bonusTable[2], bonusTable[3]);
                                }
                                bonusTable[2] = railX;
                                bonusTable[3] = railY;
                            }
                            if ((flags & 0x1000000) != 0 && (worldIdx & 7) == 3 && prevIndex != worldIdx) {
                                drawConnectedBars(left, right, 16777216, fog, rowY, g);
                            }
                            if ((flags & 0x2000000) != 0 && (worldIdx & 7) == 3 && prevIndex != worldIdx) {
                                drawConnectedBars(left, right, 33554432, fog, rowY, g);
                            }
                            // The ceiling band lies 3/32 of the scale above the row and is
                            // scale>>7 thick. When the next row is also tunnel, only the part of
                            // this band below the next row's band is filled.
                            if ((flags & 0x4000000) != 0) {
                                // tunnel ceiling
                                if (darkenWall) {
                                    int wallHeight = amplitudes[row] * 3 >> 5;
                                    g.setColor(0);
                                    g.fillRect(left, rowY - wallHeight, right - left, wallHeight);
                                }
                                g.setColor(tintColor(fog, 6316128));
                                int tunnelFlag = 67108864;
                                int next = row;
                                short ceilingY = baseY2[next];
                                int ceilingScale = amplitudes[next];
                                int ceilingHeight = ceilingScale >> 7;
                                int ceilingTop = ceilingY - (ceilingScale * 3 >> 5);
                                int tunnelEnds;
                                if (++next < 124 && (flags2[depthIndices[next] >> 8 & 0x1ff] & tunnelFlag) != 0) {
                                    int nextScale = amplitudes[next];
                                    short nextY = baseY2[next];
                                    int nextHeight = nextScale >> 7;
                                    int nextTop = nextY - (nextScale * 3 >> 5);
                                    int bottom = ceilingTop + ceilingHeight;
                                    int nextBottom = nextTop + nextHeight;
                                    if (bottom > nextBottom) {
                                        int gap = bottom - nextBottom;
                                        g.fillRect(0, bottom - gap, 240, gap);
                                    }
                                    tunnelEnds = 0;
                                } else {
                                    g.fillRect(0, ceilingTop, 240, ceilingHeight);
                                    tunnelEnds = 1;
                                }
                                // A row whose nearer neighbour is not tunnel is the tunnel mouth.
                                // There the full band is drawn and the sign is added.
                                if (tunnelEnds == 1 && row < 123) {
                                    // striped sign at the tunnel mouth
                                    int signHeight = drawMetrics[6];
                                    int signWidth = drawMetrics[1];
                                    int signX = center + (cellOffset >> 8) * drawMetrics[0] >> 8;
                                    int signY = rowY - (drawMetrics[0] * 3 >> 5) - signHeight;
                                    g.setColor(tintColor(fog, 3158064));
                                    g.fillRect(signX, signY, signWidth, signHeight);
                                    g.setColor(16776960);
                                    int stripeWidth = drawMetrics[7];
                                    int stripeHeight = signHeight - drawMetrics[7];
                                    int spacing = drawMetrics[7];
                                    int stripeY = signY + drawMetrics[8];
                                    int stripeX = signX + (spacing << 1);
                                    // Each of the 5 groups has stripes of width 1, 1, 2, 1, 1
                                    // times stripeWidth, followed by an extra double gap.
                                    for (int n = 0; n < 5; n++) {
                                        g.fillRect(stripeX, stripeY, stripeWidth, stripeHeight);
                                        int secondX = stripeX + (stripeWidth + spacing);
                                        g.fillRect(secondX, stripeY, stripeWidth, stripeHeight);
                                        int thirdX = secondX + (stripeWidth + spacing);
                                        g.fillRect(thirdX, stripeY, stripeWidth << 1, stripeHeight);
                                        int fourthX = thirdX + ((stripeWidth << 1) + spacing);
                                        g.fillRect(fourthX, stripeY, stripeWidth, stripeHeight);
                                        int fifthX = fourthX + (stripeWidth + spacing);
                                        g.fillRect(fifthX, stripeY, stripeWidth, stripeHeight);
                                        stripeX = fifthX + (stripeWidth + spacing) + (spacing << 1);
                                    }
                                }
                            }
                            // cars and other items between this row and the previous one
                            int itemScale = drawMetrics[0];
                            short segmentAngle = itemFrames[row];
                            int cursor;
                            // Items are consumed in list order while rows run from far to near, so
                            // itemsDrawOrder must list items from far to near. An item farther
                            // than prevDepth is passed over and not drawn this frame. The loop
                            // stops at the first item nearer than this row and resumes there on
                            // the next row. Types 0 and 2 are always skipped. The list holds 16
                            // entries.
                            for (cursor = itemCursor; cursor < 16; cursor++) {
                                byte item = itemsDrawOrder[cursor];
                                byte type = objectTypes[item];
                                extendedRendering = false;
                                if (type != 0 && type != 2) {
                                    if (type == 1 && isFacingLeft[item]) {
                                        extendedRendering = true;
                                    }
                                    if ((itemDepth = itemZOrder[item]) <= prevDepth) {
                                        if (itemDepth < depth) {
                                            break;
                                        }
                                        backgroundX = center + (objectHorizontalOffsets[item] * itemScale >> 16);
                                        backgroundY = rowY;
                                        rowIndex = tilePositions[objectTypes[item]];
                                        // baseY is the depth band, 0 to cellCount-1, for itemDepth
                                        // 1 to 11224. For example, cellCount 8 and depth 5612 give
                                        // 8*5611/11224 = 3.
                                        baseY = cellCount * (itemDepth - 1) / 11224;
                                        int partIndex = 7 * (rowIndex + (isFacingLeft[item] ? 1 : 0)) + 7 * (itemDepth - 1) / 11224;
                                        blendWeight = fadeLevel - (itemDepth - 1 - baseY * fadeLevel);
                                        rowCount = 3;
                                        int frontRow = 0;
                                        if (rowIndex == highlightRow && isFacingLeft[item]) {
                                            frontRow = 4;
                                        }
                                        int widthRow = baseY + 2 * cellCount;
                                        int halfWidth = (nearWidths[widthRow][0] & 0xff)
                                                + blendWeight * ((farWidths[widthRow][0] & 0xff) - (nearWidths[widthRow][0] & 0xff)) / fadeLevel << 1;
                                        byte imageIndex;
                                        // The item is drawn only when its extent overlaps the
                                        // screen and its type has a shadow image, that is, a
                                        // non-negative index.
                                        if (backgroundX - halfWidth < 240 && backgroundX + halfWidth > 0 && (imageIndex = shadowIndices[rowIndex]) >= 0) {
                                            currentImage = imageCache[imageIndex];
                                            currentRotation = segmentAngle;
                                            currentRotation = (segmentAngle + tiltIntensities[item] * 90 / tiltDivisors[item]) << 1;
                                            if (itemZOrder[item] < 5612) {
                                                // Items in the nearer half of the depth range lean
                                                // further the more they sit to the side of the
                                                // player car. At depth 0 with a lateral difference
                                                // of 4096 this adds 90. The clamp below keeps the
                                                // result within ±90.
                                                int drift = 90 * (11224 - itemZOrder[item]) * (objectHorizontalOffsets[item] - objectHorizontalOffsets[playerIndex]) / 11224 >> 12;
                                                currentRotation += drift;
                                            }
                                            if (isFacingLeft[item]) {
                                                currentRotation = -currentRotation;
                                            }
                                            if (currentRotation < -90) {
                                                currentRotation = -90;
                                            } else if (currentRotation > 90) {
                                                currentRotation = 90;
                                            }
                                            rotationSide = 0;
                                            poseOffset = 0;
                                            frameOffsets = null;
                                            // Beyond 35 either way the side view is built. gravity
                                            // shrinks and the sideways shift grows with both
                                            // nearness and angle. At itemDepth 1 and angle 90,
                                            // gravity is 0 and the shift is 10. Negative angles
                                            // draw parts 0, 4, 3; positive angles draw parts 1, 5,
                                            // 2.
                                            if (Math.abs(currentRotation) > 35) {
                                                gravity = 5 * (11224 - (itemDepth - 1)) * (90 - Math.abs(currentRotation)) / 90 / 11224;
                                                int shift = 10 * (11224 - (itemDepth - 1)) * Math.abs(currentRotation) / 90 / 11224;
                                                backgroundX += currentRotation > 0 ? -shift : shift;
                                                int side;
                                                // rotationSide is set between the part calls, so the
                                                // last drawFrameParts call and drawSpriteGroup see 2
                                                // or 1, while the first two see 0.
                                                if ((side = currentRotation < 0 ? 0 : 1) == 0) {
                                                    drawFrameParts(g, (byte) side, side * cellCount + baseY, currentRotation, true);
                                                    drawFrameParts(g, (byte) 4, 4 * cellCount + baseY, 0, true);
                                                    rotationSide = 2;
                                                    drawFrameParts(g, (byte) 3, baseY + (frontRow + 3) * cellCount, 0, true);
                                                    // The sprite group is skipped for currentRowIndex.
                                                    if (rowIndex != currentRowIndex) {
                                                        drawSpriteGroup(g, partFrames[partIndex], 1 * cellCount + baseY, 0 * cellCount + baseY,
                                                                Math.abs(currentRotation));
                                                    }
                                                } else {
                                                    drawFrameParts(g, (byte) side, side * cellCount + baseY, currentRotation, false);
                                                    drawFrameParts(g, (byte) 5, 5 * cellCount + baseY, 0, false);
                                                    rotationSide = 1;
                                                    drawFrameParts(g, (byte) 2, baseY + (frontRow + 2) * cellCount, 0, false);
                                                    if (rowIndex != currentRowIndex) {
                                                        drawSpriteGroup(g, partFrames[partIndex], 1 * cellCount + baseY, 2 * cellCount + baseY,
                                                                Math.abs(currentRotation));
                                                    }
                                                }
                                            } else {
                                                drawFrameParts(g, (byte) 2, baseY + 2 * cellCount, 0, true);
                                                drawFrameParts(g, (byte) 3, baseY + 3 * cellCount, 0, true);
                                                if (rowIndex != currentRowIndex) {
                                                    drawSpriteGroup(g, partFrames[partIndex], 1 * cellCount + baseY, -1, 0);
                                                }
                                            }
                                            // The clip is reset to the full screen after each
                                            // drawn item, so later rows and items start unclipped.
                                            g.setClip(0, 0, 240, 320);
                                        }
                                    }
                                }
                            }
                            itemCursor = cursor;
                            // particles between this row and the previous one
                            int particleScale = drawMetrics[0] >> 4;
                            int particle = particleCursor;
                            int sizeStep;
                            // Depth falls into three size steps of 3741, so 8000 gives 2.
                            if ((sizeStep = depth / 3741) > 2) {
                                sizeStep = 2;
                            }
                            int smokeShade;
                            // Shade rises as prevDepth falls and is clamped to 0 to 255. prevDepth
                            // 4000 gives 131, and 0 gives 255.
                            if ((smokeShade = 8192 - prevDepth >> 5) < 0) {
                                smokeShade = 0;
                            }
                            if (smokeShade > 255) {
                                smokeShade = 255;
                            }
                            // Same windowing as the items: objectsDrawOrder must run from far to
                            // near, and a particle is drawn in the first row whose depth is at or
                            // below its own.
                            for (; particle < particleCount; particle++) {
                                int p = objectsDrawOrder[particle] & 0xff;
                                if (objectDepthBuffer[p] <= prevDepth) {
                                    if (objectDepthBuffer[p] < depth) {
                                        break;
                                    }
                                    int px;
                                    int py;
                                    if (objectTypeBuffer[p] == 5) {
                                        int spread;
                                        // Type 5 particles are hidden until the row scale outgrows
                                        // half of trailOffset.
                                        if ((spread = (particleScale << 4) - (trailOffset >> 1)) <= 0) {
                                            continue;
                                        }
                                        int spreadScale = spread >> 3;
                                        px = center + (objectRelativeX[p] * spreadScale >> 12) + ((cameraY >> 3) * particleScale >> 12);
                                        py = rowY + (objectRelativeY[p] * spreadScale >> 12);
                                    } else {
                                        px = center + (objectRelativeX[p] * particleScale >> 12);
                                        py = rowY + (objectRelativeY[p] * particleScale >> 12);
                                    }
                                    switch (objectTypeBuffer[p]) {
                                        case 1:
                                        case 4: {
                                            // objectTextureIndex runs 0 to 4096, which maps to
                                            // fade 0 to 6. The fallback square is grey 96 down to
                                            // 16, with its size shrinking with both fade and
                                            // distance.
                                            int fade = objectTextureIndex[p] * 6 >> 12;
                                            if (smokeSprites != null) {
                                                short sprite;
                                                if ((sprite = smokeSprites[sizeStep + fade]) >= 0) {
                                                    SpriteCache.drawObject(px, py, sprite, g);
                                                }
                                                break;
                                            }
                                            int grey = ((4096 - objectTextureIndex[p]) * 80 >> 12) + 16;
                                            g.setColor(grey, grey, grey);
                                            int size = (7 - fade) * (3 - sizeStep);
                                            g.fillRect(px - (size >> 1), py - (size >> 1), size, size);
                                            break;
                                        }
                                        case 2:
                                        case 3: {
                                            // Odd particles shift one bit more, so their streaks
                                            // are half as long.
                                            int shift = 14 + (p & 1);
                                            int dx = -objectPrevX[p] * particleScale >> shift;
                                            int dy = -objectPrevY[p] * particleScale >> shift;
                                            int bright = objectTextureIndex[p] >> 2;
                                            g.setColor(bright, bright, 0);
                                            g.drawLine(px, py, px + dx, py + dy);
                                            break;
                                        }
                                        case 5: {
                                            // For type 5, the previous fields hold last frame's
                                            // screen position, and a value at or below -5000 means
                                            // none yet. The streak covers half the way back to it.
                                            int oldX = objectPrevX[p];
                                            int oldY = objectPrevY[p];
                                            objectPrevX[p] = px;
                                            objectPrevY[p] = py;
                                            if (oldX > -5000) {
                                                int dx = oldX - px;
                                                int dy = oldY - py;
                                                g.setColor(smokeShade, smokeShade, smokeShade);
                                                g.drawLine(px, py, px + (dx >> 1), py + (dy >> 1));
                                            }
                                            break;
                                        }
                                        case 6: {
                                            short sprite;
                                            if ((sprite = roadSprites[frame]) >= 0) {
                                                SpriteCache.drawObject(px, py, sprite, g);
                                            }
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                            }
                            particleCursor = particle;
                            // Cleared after the first visible row, so only that row gets the black
                            // band under a tunnel ceiling.
                            darkenWall = false;
                        }
                        // This runs whether or not row 122 is visible. The car is painted before
                        // row 123 and the foreground, so those draw over it.
                        if (row == 122) {
                            // player car, leaning towards the steering direction
                            int targetFrame;
                            if (steerMode == 0) {
                                // The steer range is split into five bands of 2*steerRange/5,
                                // giving frames 1 to 5. With steerRange 500 the thresholds are
                                // -300, -100, 100 and 300: steerValue -400 gives 1, 0 gives 3 and
                                // 400 gives 5.
                                int band = (steerRange << 1) / 5;
                                int threshold = -steerRange + band;
                                targetFrame = 1;
                                for (; targetFrame < 5 && steerValue >= threshold; threshold += band, targetFrame++) {}
                            } else if (steerMode == 3) {
                                targetFrame = 0;
                            } else {
                                targetFrame = 6;
                            }
                            int carFrame;
                            // The pose moves one frame per render towards the target, so leaning
                            // changes gradually.
                            if ((carFrame = steerFrame) < targetFrame) {
                                carFrame++;
                            } else if (carFrame > targetFrame) {
                                carFrame--;
                            }
                            steerFrame = carFrame;
                            int carX = 120;
                            int carY = 320;
                            carY -= 10;
                            if (shakeAmount > 0) {
                                // range is at least 1, so the modulo never divides by zero.
                                // shakeAmount 768 gives range 4.
                                int range = (shakeAmount >> 8) + 1;
                                carX = 120 + nextRandom() % range;
                                carY = 310 + nextRandom() % range;
                            }
                            SpriteCache.drawObject(carX, carY, carSprites[carIndex][carFrame], g);
                            // overlaySprites hold 6 entries per car frame: two parts of 3
                            // animation frames each, with the second part 3 entries on.
                            int overlay = carFrame * 6;
                            short[] offsets = overlayOffsets[carIndex];
                            if (effectStart > 0) {
                                // The period is at least 100 while effectEnd is not below
                                // effectStart; a span of 204800 gives 200. frameTicks / period % 3
                                // then cycles through the three frames.
                                int period = (effectEnd - effectStart >> 11) + 100;
                                overlay += frameTicks / period % 3;
                            }
                            for (int part = 0; part < 2; part++) {
                                short sprite;
                                if ((sprite = overlaySprites[overlay]) >= 0) {
                                    short offset;
                                    // offsets hold two entries per car frame, one for each overlay
                                    // part.
                                    SpriteCache.drawObject(carX - SpriteCache.getFrameMetric(offset = offsets[(carFrame << 1) + part], 2),
                                            carY - SpriteCache.getFrameMetric(offset, 3), sprite, g);
                                }
                                overlay += 3;
                            }
                        }
                        prevIndex = worldIdx;
                        prevDepth = depth;
                    }
                    drawForeground(g);
                    // bend warning sign for the road ahead
                    if (finishTimer <= 0 && (hudTimeout < 0 || cameraDepth >> 8 < hudTimeout)) {
                        int aheadIdx = cameraDepth + 11224 + 5612 >> 8;
                        int bend;
                        // Bends beyond ±2000 get a sign, and beyond ±4000 a stronger one.
                        if ((bend = sineTable[aheadIdx & 0x1ff]) < -2000 || bend > 2000) {
                            int sign;
                            if (bend < -4000) {
                                sign = 851;
                            } else if (bend < -2000) {
                                sign = 850;
                            } else if (bend > 4000) {
                                sign = 857;
                            } else {
                                sign = 856;
                            }
                            SpriteCache.drawObject(120, 80, sign, g);
                        }
                    }
                    if (finishTimer > 0) {
                        // Each banner covers 501 ticks of finishTimer, so finishBanners must reach
                        // finishTimer/501.
                        int banner = finishTimer / 501;
                        drawCenteredSprite(120, 160, finishBanners[banner], g);
                    }
                    drawLabel(g, true, true, -1, -1);
                }
                break;
            }
            case 2: {
                clearScreen(g);
                drawInfoPanel(g);
                drawTitle(g);
                drawLevelBars(g, attempts, true);
                drawArrows(g);
                drawStatsPanel(g, -1, true);
                drawLabel(g, true, true, 11, 6);
                break;
            }
            case 3: {
                clearScreen(g);
                drawInfoPanel(g);
                drawTitle(g);
                byte[] bars = defaultBars[carIndex];
                // Record bars replace the defaults only with option 3 or difficulty 2, and only if
                // any entry is positive.
                if (optionFlags[3] || difficulty == 2) {
                    for (int k = 0; k < recordBars[carIndex].length; k++) {
                        if (recordBars[carIndex][k] > 0) {
                            bars = recordBars[carIndex];
                            break;
                        }
                    }
                }
                drawLevelBars(g, bars, false);
                drawArrows(g);
                drawStatsPanel(g, -1, false);
                drawLabel(g, true, true, 11, 6);
                break;
            }
            case 4: {
                clearScreen(g);
                drawTitle(g);
                drawMenu(0, g);
                drawLabel(g, true, true, 11, 6);
                break;
            }
            case 5: {
                // With confirmStep 0 this screen draws nothing and switches state at once: to 7
                // once frameCounter reaches the level count with no bonus, otherwise to 2, or to 0
                // when difficulty is not 0.
                if (confirmStep == 0) {
                    if (difficulty == 0) {
                        if (bonusCount == 0) {
                            if (frameCounter < Engine.levelIds.length) {
                                changeState((byte) 2, false, false);
                                break;
                            } else {
                                changeState((byte) 7, false, false);
                                break;
                            }
                        } else {
                            changeState((byte) 2, false, false);
                            break;
                        }
                    } else {
                        changeState((byte) 0, true, true);
                        break;
                    }
                }
                clearScreen(g);
                drawTitle(g);
                drawMenu(0, g);
                drawLabel(g, true, true, 11, 6);
                break;
            }
            case 6: {
                clearScreen(g);
                drawTitle(g);
                drawLabel(g, true, true, 11, 6);
                break;
            }
            case 7: {
                clearScreen(g);
                drawTitle(g);
                SpriteCache.drawObject(120, bestCombo, 63, g);
                drawLabel(g, true, true, 11, 6);
                break;
            }
            case 8: {
                clearScreen(g);
                drawTitle(g);
                // This centres a 160-pixel panel between bestCombo and the footer, for example 40
                // + (280 - 40 - 160) / 2 = 80.
                int panelY = bestCombo + (getFooterY() - bestCombo - 160 >> 1);
                g.setClip(0, bestCombo, 240, getFooterY() - bestCombo);
                SpriteCache.drawObject(120, panelY, 623, g);
                for (int line = 0; line < menuSprites[selectedIndex].length; line++) {
                    // the last sprite blinks
                    if (line < menuSprites[selectedIndex].length - 1 || (blinkCounter >> 9) % 2 == 1) {
                        SpriteCache.drawObject(120, panelY, menuSprites[selectedIndex][line], g);
                    }
                }
                drawLabel(g, true, true, 11, 6);
                break;
            }
            default:
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                break;
        }
        // The confirmation menu is overlaid on every screen except 0 and 1.
        if (byteFlagA != 1 && byteFlagA != 0 && confirmStep != 0) {
            drawMenu(1, g);
        } else if (byteFlagA == 1) {
            return;
        }
    }
}
