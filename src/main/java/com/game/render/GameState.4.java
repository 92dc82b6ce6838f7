package com.game.render;

import com.game.core.GameMain;
import com.game.core.Scene;
import com.game.core.SpriteCache;
import com.game.core.ui.ItemList;

/**
 * Holds the whole race and menu state in static fields, so only one race exists at a time. tick is
 * the per-frame entry point that advances it.
 */
public final class GameState extends Scene {
    public static byte byteFlagA = 0;
    public static byte mode2 = 0;
    public static byte difficulty = 0;
    public static int[] bonusSlots = new int[2];
    private static int elapsed;
    public static int currentSong = 0;
    private static int distance;
    /**
     * Per-row tables are 512-entry rings indexed by (depth >> 8) & 0x1ff; depth is measured in
     * 1/256 of a row.
     */
    private static int[] sineTable = new int[512];
    /**
     * Per-screen-line arrays hold 124 lines; slot 123 is nearest the camera and slot 0 is
     * farthest.
     */
    private static int[] leftEdges = new int[124];
    private static int[] anchorX2 = new int[124];
    private static int[] depthIndices = new int[124];
    private static int[] heights = new int[124];
    private static int[] amplitudes = new int[124];
    private static short[] itemFrames = new short[124];
    private static short[] baseY2 = new short[124];
    private static short[] tileFlags = new short[512];
    private static byte[] itemFlags = new byte[124];
    private static boolean initialized = false;
    private static int rowStepIncrement = 6;
    private static int roadWidth;
    private static int roadWidthStep;
    private static int[] obstacleX = new int[512];
    private static byte[] obstacleState = new byte[512];
    private static int[] flags2 = new int[512];
    private static byte[] leftSpawns = new byte[512];
    private static byte[] rightSpawns = new byte[512];
    private static int cellSize = 24;
    private static int cellOffset = 0;
    private static final int[] curve = {128, 89, 64, 38, 25, 38, 64, 89, 128};
    private static int cameraDepth;
    private static int lastCameraPos;
    public static int bonusCount;
    private static int cameraY;
    private static int cameraLateral;
    private static int energy;
    private static int bonusCountdown;
    private static int elapsedTime2;
    private static int contactFlags;
    private static int offsetA;
    private static int accelX;
    private static int accelY;
    private static int offsetD;
    private static int decayTimer;
    private static int boost;
    private static int endY;
    private static int phase;
    private static int offset;
    private static int baseSpeed;
    private static boolean dirtyFlag;
    private static int basePrice;
    public static int[] bestTimes;
    private static boolean boostActive;
    private static int dragStep;
    private static int maxLevel;
    private static int displayIndex;
    private static int cellX;
    private static int shieldTimer;
    private static int anchorY;
    private static int cellW;
    private static int cellD;
    private static int statusFlags;
    private static int hitCount;
    private static int finishTimer;
    private static int alphaLevel;
    private static int sparkMask;
    private static boolean groundFlag;
    private static boolean climbFlag;
    private static int scrollOffset;
    private static byte[] curveTable;
    private static byte[] objectTypes;
    private static int[] objectX;
    private static int[] hitPoints;
    private static boolean[] particleFlip;
    private static boolean[] activeFlags;
    private static boolean[] solidFlags;
    private static int[] objectVelocity;
    private static int[] particleSpan;
    private static int[] tileIndexB;
    private static int[] tileIndexC;
    private static int[] slotAccel;
    private static int[] slotTimer;
    private static int[] slotDamping;
    private static int[] slotHold;
    private static int bonus;
    private static int focusIndex;
    private static int bonusSlot;
    private static int segmentIndex;
    private static int[] segmentLengths;
    private static int dustClock;
    private static byte[] trackData;
    private static int trackSegment;
    private static int trackSegmentStart;
    private static int finishPosition;
    private static boolean trackLooped;
    public static int selectedIndex;
    private static int channelCount;
    private static boolean[] bossLevels;
    private static byte[][] byteGridQ;
    private static int blinkCounter;
    private static final short[][] eventTable;
    private static int[] cellCounts;
    private static byte confirmStep;
    private static byte levelByte;
    private static ItemList[] menuLists;
    private static short[] queueKinds;
    private static short[] queueDelays;
    private static short[] queueValues;
    private static byte msgByte;
    private static int backdropFarX;
    private static int backdropNearX;
    private static int backdropWidth;
    private static int statusChanged;
    private static byte[] byteBufferQ;
    private static int[] intBufferB;
    private static int[] intBufferC;
    private static int[] intBufferD;
    private static int[] intBufferE;
    private static int[] intBufferF;
    private static int[] intBufferG;
    private static byte[] byteBufferR;
    private static int frameX;
    private static int comboLevel;
    private static int trickPoints;
    private static int trickTotal;
    private static int trickClock;
    private static int trickDrain;
    private static byte trickState;
    private static int[] intBufferH;
    private static int[] intBufferI;
    private static int[] intBufferJ;
    private static int popupIndex;
    private static int bestTrick;

    /**
     * Advances by n time units, clamped to 1..300 so one long stall cannot move everything at
     * once. State 1 runs the race; states 2 to 8 only handle the menu list and the first queued
     * message.
     */
    public final void tick(int n) {
        if (n < 1) {
            n = 1;
        }
        if (n > 300) {
            n = 300;
        }
        switch (GameState.byteFlagA) {
            case 1:
                {
                    int step = n;
                    distance += step;
                    // cellOffset falls by step*cellSize and wraps by 524288 once below -262144,
                    // staying within a 524288 range. With cellSize 24 and the maximum step of 300,
                    // it falls 7200 per tick.
                    if ((cellOffset -= step * cellSize) < -262144) {
                        cellOffset += 524288;
                    }
                    // While finishTimer is positive the race is frozen and only counts it down;
                    // the road projection below still runs.
                    if (finishTimer <= 0) {
                        if (alphaLevel > 0) {
                            alphaLevel -= step;
                        }
                        if (channelCount == 1 && difficulty != 2) {
                            hitCount += step;
                        }
                        // basePrice counts race time and stops once the race is marked over; it is
                        // the time stored in bestTimes and cellCounts.
                        if (!dirtyFlag) {
                            basePrice += step;
                        }
                        if (cellX > 0) {
                            cellX -= step;
                        }
                        if (shieldTimer > 0) {
                            shieldTimer -= step;
                        }
                        if (anchorY > 0) {
                            anchorY -= step;
                        }
                        if (cellW > 0) {
                            cellW -= step;
                        }
                        // scrollOffset only grows while every racer is far ahead (see below);
                        // reaching 15000 ends the race.
                        if (scrollOffset >= 15000) {
                            dirtyFlag = true;
                        }
                        // hitCount only grows with channelCount 1 and difficulty other than 2, and
                        // any racer within 150 rows resets it, so 5000 units without one ends the
                        // race. If racer 0 is behind the camera it gets basePrice+10 and
                        // bonusCount becomes 0; otherwise it gets basePrice-10 and bonusCount
                        // becomes 1.
                        if (hitCount >= 5000 && !dirtyFlag) {
                            if (hitPoints[0] < 0) {
                                bonusCount = 0;
                                cellCounts[0] = basePrice + 10;
                                // A best time of 0 means none is stored yet, so any time replaces
                                // it.
                                if (bestTimes[selectedIndex] == 0 || bestTimes[selectedIndex] > basePrice) {
                                    bestTimes[selectedIndex] = basePrice;
                                }
                            } else {
                                bonusCount = 1;
                                cellCounts[0] = basePrice - 10;
                            }
                            dirtyFlag = true;
                        }
                        // The end state is entered only once the race is over and energy has run
                        // down to 0, which the slowing branch below brings about.
                        if (dirtyFlag && energy == 0) {
                            GameMain.initialized = false;
                            // racers that have not finished get times after the latest one
                            int latest = basePrice;
                            for (int racer = 0; racer < bonus; racer++) {
                                if (latest < cellCounts[racer]) {
                                    latest = cellCounts[racer];
                                }
                            }
                            for (int racer = 0; racer < bonus; racer++) {
                                if (cellCounts[racer] == 0) {
                                    // Added gaps range from 123 to 4218, so filled-in times keep
                                    // increasing in racer order.
                                    cellCounts[racer] = latest + (nextRandom() & 0xfff) + 123;
                                    latest = cellCounts[racer];
                                }
                            }
                            newState((byte) 5, false, false);
                        }
                        // Pulse period in distance units is 200 at energy 0 and 100 at energy 256,
                        // so higher energy gives more frequent sparks and wall effects.
                        maxLevel = 200 - (energy * 100 >> 8);
                        int pulse = 0;
                        // pulse is 1 when distance crosses a multiple of maxLevel during this
                        // step, e.g. 140 to 160 with a period of 150. There is at most one pulse
                        // per tick, however many multiples are crossed.
                        if ((distance - step) / maxLevel != distance / maxLevel) {
                            pulse = 1;
                        }
                        if (pulse == 1 && alphaLevel > 0) {
                            // Sparks are emitted while alphaLevel counts down; a same-direction
                            // impact sets it to 400. Bits of sparkMask pick what is emitted:
                            // indices 0-1 need offsetD and 2-3 need accelY, while the two sides
                            // need offsetA and accelX.
                            int mask = sparkMask;
                            int firstSpark;
                            if ((mask & offsetD) == 0) {
                                firstSpark = 2;
                            } else {
                                firstSpark = 0;
                            }
                            int lastSpark;
                            if ((mask & accelY) == 0) {
                                lastSpark = 2;
                            } else {
                                lastSpark = 4;
                            }
                            // cameraY >> 3 is the player's x in the same units as objectX.
                            int baseX = cameraY >> 3;
                            if ((mask & offsetA) != 0) {
                                int sideX = baseX + 256;
                                for (int spark = firstSpark; spark < lastSpark; spark++) {
                                    int sparkX;
                                    int sparkY;
                                    if (spark < 2) {
                                        sparkX = sideX + 256 + 128;
                                        sparkY = 256;
                                    } else {
                                        sparkX = sideX;
                                        sparkY = -512;
                                        if (displayIndex != 3) {
                                            sparkX += 512;
                                        }
                                    }
                                    if (channelCount == 1) {
                                        // With channelCount 1, spark x is pulled 20% toward the
                                        // centre.
                                        sparkX = sparkX * 80 / 100;
                                    }
                                    addSprite((byte) 3, sparkX + (nextRandom() & 0xff), sparkY + (nextRandom() & 0xff), 512,
                                            512 + (nextRandom() & 0xff), -64 - (nextRandom() & 0x3f));
                                }
                            }
                            if ((mask & accelX) != 0) {
                                int sideX = baseX - 256;
                                for (int spark = firstSpark; spark < lastSpark; spark++) {
                                    int sparkX;
                                    int sparkY;
                                    if (spark < 2) {
                                        sparkX = sideX - 256 - 128;
                                        sparkY = 256;
                                    } else {
                                        sparkX = sideX;
                                        sparkY = -512;
                                        if (displayIndex != 3) {
                                            sparkX += 512;
                                        }
                                    }
                                    if (channelCount == 1) {
                                        sparkX = sparkX * 80 / 100;
                                    }
                                    addSprite((byte) 3, sparkX - (nextRandom() & 0xff), sparkY + (nextRandom() & 0xff), 512,
                                            -512 - (nextRandom() & 0xff), -64 - (nextRandom() & 0x3f));
                                }
                            }
                        }
                        if (pulse == 1 && cellX > 0) {
                            drawWalls(false);
                        }
                        // Accelerates while bit 2 of currentSong is clear and the race is on, and
                        // slows otherwise. A non-zero dragStep holds bonusCountdown unchanged in
                        // the accelerating branch.
                        if ((currentSong & 2) == 0 && !dirtyFlag) {
                            if (dragStep == 0) {
                                // Gain is step*256, quadrupled below speed 50 or while cellX runs
                                // and doubled otherwise, then halved while bit 4 or 8 of
                                // currentSong is set. For example, step 20 gives 5120 before
                                // scaling, or 20480 when quadrupled. bonusCountdown is capped at
                                // elapsedTime2.
                                int baseGain = step << 8;
                                int gain;
                                int speedNow = energy * boost >> 8;
                                if (speedNow < 50) {
                                    gain = baseGain << 2;
                                } else if (cellX > 0) {
                                    gain = baseGain << 2;
                                } else {
                                    gain = baseGain << 1;
                                }
                                if ((currentSong & 4) != 0 || (currentSong & 8) != 0) {
                                    gain >>= 1;
                                }
                                if ((bonusCountdown += gain) > elapsedTime2) {
                                    bonusCountdown = elapsedTime2;
                                }
                            }
                        } else {
                            // boost must be non-zero. elapsedTime2 is divided first, so its
                            // remainder is dropped before scaling by 50*step/1000.
                            int brake = elapsedTime2 / boost * 50 * step / 1000;
                            if (pulse == 1 && energy > 128) {
                                drawWalls(false);
                            }
                            if ((bonusCountdown -= brake) < 0) {
                                bonusCountdown = 0;
                            }
                        }
                        // energy is bonusCountdown scaled so that elapsedTime2 maps to 256. For
                        // example, elapsedTime2 51200 gives a divisor of 200, and bonusCountdown
                        // 25600 then gives 128. elapsedTime2 must be at least 256 or the divisor
                        // is 0.
                        energy = bonusCountdown / (elapsedTime2 >> 8);
                        if (cellX > 0) {
                            // cellX adds a fifth to energy after the cap, so energy can exceed 256
                            // while cellX is active.
                            energy += energy / 5;
                        }
                        int speed = energy * boost >> 8;
                        // endY holds last tick's speed, so type 5 particles are cleared on the
                        // tick speed drops below 100 from 100 or more.
                        if (endY >= 100 && speed < 100) {
                            for (int slot = 0; slot < frameX; slot++) {
                                int particle = byteBufferR[slot] & 0xff;
                                if (byteBufferQ[particle] == 5) {
                                    byteBufferQ[particle] = 0;
                                }
                            }
                        } else if (speed >= 100) {
                            // Spray count is speed/32, e.g. 5 at speed 160, and a fixed 64 while
                            // cellX runs.
                            int count = speed >> 5;
                            if (cellX > 0) {
                                count = 64;
                            }
                            for (int spray = 0; spray < count; spray++) {
                                addSprite((byte) 5, nextRandom() % 2047 * 10, -(nextRandom() & 0x7ff) << 2,
                                        (nextRandom() % 2806 + 2806) * 5, -5000, 0);
                            }
                        }
                        endY = speed;
                        int steer = 0;
                        if (!dirtyFlag) {
                            int turn = 0;
                            if (dragStep == 0) {
                                if ((currentSong & 4) != 0) {
                                    if ((contactFlags & accelX) == 0) {
                                        turn = -step;
                                    }
                                } else if ((currentSong & 8) != 0 && (contactFlags & offsetA) == 0) {
                                    turn = step;
                                }
                                // With no turn input, offset returns toward 0 by 2 per time unit
                                // without overshooting. With input it moves by 1 per unit and
                                // stays within ±baseSpeed.
                                if (turn == 0) {
                                    if (offset > 0) {
                                        if ((offset -= step << 1) < 0) {
                                            offset = 0;
                                        }
                                    } else if (offset < 0 && (offset += step << 1) > 0) {
                                        offset = 0;
                                    }
                                } else {
                                    if ((offset += turn) < -baseSpeed) {
                                        offset = -baseSpeed;
                                    }
                                    if (offset > baseSpeed) {
                                        offset = baseSpeed;
                                    }
                                }
                            }
                            // Lateral move scales offset/baseSpeed by 64*step and by energy/256,
                            // multiplying before dividing to keep precision. For example, offset
                            // equal to baseSpeed with step 10 and energy 256 gives 640. baseSpeed
                            // must be non-zero.
                            steer = (offset << 6) * step / baseSpeed * energy >> 8;
                        }
                        // Unary minus applies before the shift, so slope is minus the camera row's
                        // bend divided by 256.
                        int slope = -sineTable[GameState.cameraDepth >> 8 & 0x1ff] >> 8;
                        int drift = 0;
                        // Slopes beyond ±6 push the camera sideways unless dragStep matches their
                        // sign (4 for negative, 3 for positive). In that matching case the camera
                        // does not move sideways at all, neither steered nor pushed.
                        if (slope < -6 && dragStep != 4 || slope > 6 && dragStep != 3) {
                            // drift is step*slope*speed*phase/1024.
                            drift = step * slope * speed * phase >> 5 >> 5;
                        }
                        if ((slope >= -6 || dragStep != 4) && (slope <= 6 || dragStep != 3)) {
                            cameraY += steer + drift;
                        }
                        cameraLateral = cameraY;
                        int shakeMax = speed << 2;
                        // Shake never falls below 4*speed. The decayTimer > 0 test keeps the
                        // modulo from dividing by zero.
                        if (decayTimer < shakeMax) {
                            decayTimer = shakeMax;
                        }
                        if (decayTimer > 0) {
                            cameraLateral += nextRandom() % decayTimer;
                            decayTimer -= step;
                        }
                        // Camera advance in depth units is step*speed/16; for example, step 20 at
                        // speed 128 gives 160, about 0.63 of a row. particleDepthStep below uses
                        // the same value.
                        int advance = step * speed << 4 >> 8;
                        // Below speed 100, boost and dragStep are reset on every tick.
                        if (speed < 100) {
                            boostActive = false;
                            dragStep = 0;
                            setBoostMode((byte) 0);
                        }
                        if (pulse == 1 && dragStep != 0) {
                            drawWalls(true);
                        }
                        int particleDepthStep = step * speed << 4 >> 8;
                        int particleTime = step;
                        for (int slot = 0; slot < frameX; slot++) {
                            int particle = byteBufferR[slot] & 0xff;
                            // Particle types recede at different rates relative to the camera: 2
                            // and 4 at a quarter of the advance, 3 at a sixteenth and 5 at double.
                            // Type 6 moves by elapsed time minus half the advance.
                            switch (byteBufferQ[particle]) {
                                case 2:
                                case 4:
                                    intBufferD[particle] -= particleDepthStep >> 2;
                                    break;
                                case 3:
                                    intBufferD[particle] -= particleDepthStep >> 4;
                                    break;
                                case 5:
                                    intBufferD[particle] -= particleDepthStep << 1;
                                    break;
                                case 6:
                                    intBufferD[particle] += particleTime - (particleDepthStep >> 1);
                                    break;
                                default:
                                    intBufferD[particle] -= particleDepthStep;
                                    break;
                            }
                            intBufferG[particle] -= particleTime;
                            // A particle dies when its depth or lifetime reaches 0. Type 5 keeps
                            // its position, and types 2 and 3 also gain one unit of intBufferF per
                            // time unit.
                            if (intBufferD[particle] > 0 && intBufferG[particle] > 0) {
                                if (byteBufferQ[particle] != 5) {
                                    intBufferB[particle] += intBufferE[particle] * particleTime >> 8;
                                    intBufferC[particle] += intBufferF[particle] * particleTime >> 8;
                                }
                                switch (byteBufferQ[particle]) {
                                    case 2:
                                    case 3:
                                        intBufferF[particle] += particleTime;
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                byteBufferQ[particle] = 0;
                            }
                        }
                        // move dead particles to the end of the draw order
                        int live = 0;
                        int next = 1;
                        for (; live < frameX; live++) {
                            int particle = byteBufferR[live] & 0xff;
                            if (byteBufferQ[particle] == 0) {
                                for (; next < frameX; next++) {
                                    int other = byteBufferR[next] & 0xff;
                                    if (byteBufferQ[other] != 0) {
                                        byte swap = byteBufferR[live];
                                        byteBufferR[live] = byteBufferR[next];
                                        byteBufferR[next] = swap;
                                        break;
                                    }
                                }
                                if (next >= frameX) {
                                    break;
                                }
                            }
                            next++;
                        }
                        frameX = live;
                        if (live > 0) {
                            // Only the live prefix is sorted; entries past frameX are not drawn.
                            sortParticles(0, live);
                        }
                        // depthIndices[0] is the farthest line from the previous tick's
                        // projection, which runs at the end of this case. If that projection did
                        // not reach beyond the camera, no racer is simulated this tick.
                        int ahead = depthIndices[0] - GameState.cameraDepth;
                        if (ahead > 0) {
                            int slice;
                            // simulate the racers in slices of at most 15 time units
                            for (int remaining = step; remaining > 0; remaining -= slice) {
                                slice = 15;
                                if (remaining < 15) {
                                    slice = remaining;
                                }
                                int depthStep = slice * speed << 4 >> 8;
                                int dt = slice;
                                dustClock += dt;
                                for (int obj = 0; obj < 16; obj++) {
                                    if (objectTypes[obj] != 0 && objectTypes[obj] != 2) {
                                        // Type 1 objects beyond 11224 units, the far edge of the
                                        // projection, are removed when the road bend there exceeds
                                        // ±10.
                                        if (objectTypes[obj] == 1 && hitPoints[obj] > 11224) {
                                            int row = GameState.cameraDepth + hitPoints[obj] >> 8 & 0x1ff;
                                            int bend;
                                            if ((bend = sineTable[row] >> 6) < -10 || bend > 10) {
                                                objectTypes[obj] = 0;
                                                continue;
                                            }
                                        }
                                        if (slotDamping[obj] > 0) {
                                            slotDamping[obj] -= dt;
                                        }
                                        if (slotHold[obj] > 0) {
                                            slotHold[obj] -= dt;
                                        }
                                        if (objectTypes[obj] == 7) {
                                            // Type 7 is placed elapsed*distance/bonusSlots[0] rows
                                            // from the start, converted to depth relative to the
                                            // camera; bonusSlots[0] must be non-zero.
                                            hitPoints[obj] = (elapsed * distance / bonusSlots[0] << 8) - GameState.cameraDepth;
                                        } else {
                                            if (objectTypes[obj] == 8) {
                                                // While anchorY runs, the bonusSlot object copies
                                                // the segmentIndex object's x and lateral velocity
                                                // and takes 3/4 of its speed. Otherwise it only
                                                // moves while its depth is between 0 and 11224, at
                                                // 1.5*boost*energy.
                                                if (anchorY > 0) {
                                                    objectX[bonusSlot] = objectX[segmentIndex];
                                                    objectVelocity[bonusSlot] = objectVelocity[segmentIndex];
                                                    tileIndexC[bonusSlot] = 3 * tileIndexC[segmentIndex] >> 2;
                                                } else {
                                                    if (hitPoints[obj] >= 11224 || hitPoints[obj] <= 0) {
                                                        continue;
                                                    }
                                                    tileIndexC[bonusSlot] = 3 * boost * energy >> 1;
                                                }
                                            }
                                            int drag;
                                            // slotTimer rises 1 per unit up to 5000 while |pull|
                                            // is at most 64, and falls 2 per unit under sharper
                                            // pull with no lower bound. Speed is slotAccel scaled
                                            // by slotTimer/5000.
                                            if ((drag = tileIndexB[obj]) < 0) {
                                                drag = -drag;
                                            }
                                            if (drag > 64) {
                                                slotTimer[obj] -= dt << 1;
                                            } else {
                                                slotTimer[obj] += dt;
                                                if (slotTimer[obj] > 5000) {
                                                    slotTimer[obj] = 5000;
                                                }
                                            }
                                            tileIndexC[obj] = slotTimer[obj] * slotAccel[obj] / 5000;
                                            // Object depth is relative to the camera, so the
                                            // player's advance is taken off here and the object's
                                            // own speed is added later in the slice.
                                            hitPoints[obj] -= depthStep;
                                            tileIndexB[obj] = 0;
                                            solidFlags[obj] = false;
                                            activeFlags[obj] = false;
                                            int row = GameState.cameraDepth + hitPoints[obj] >> 8 & 0x1ff;
                                            int bend;
                                            // Curve pull is bend*(speed/16)*grip/4096, with a dead
                                            // zone of ±8. For example, bend 20, speed 3200 and the
                                            // default grip 16 give 15. Racers below bonus take
                                            // their grip from byteGridQ.
                                            if ((bend = -sineTable[row] >> 6) != 0) {
                                                byte grip = 16;
                                                if (obj < bonus) {
                                                    grip = byteGridQ[selectedIndex][(obj << 2) + 2];
                                                }
                                                int pull;
                                                if ((pull = bend * (tileIndexC[obj] / 16) * grip >> 12) > -8 && pull < 8) {
                                                    pull = 0;
                                                }
                                                tileIndexB[obj] = pull;
                                            }
                                            int lookRow = row;
                                            // Objects with particleFlip set look 32 rows the other
                                            // way.
                                            if (!particleFlip[obj]) {
                                                lookRow += 32;
                                            } else {
                                                lookRow -= 32;
                                            }
                                            int aheadRow = lookRow & 0x1ff;
                                            // Lane is (x >> 12) + 2, so x from -8192 to 8191 gives
                                            // lanes 0..3, and its blocked bit in flags2 is lane +
                                            // 13, from 0x2000 to 0x10000. Rows flagged 0x400000
                                            // also block the two outer lanes through 0x12000.
                                            int lane = (objectX[obj] >> 12) + 2 + 13;
                                            int aheadFlags;
                                            if (((aheadFlags = flags2[aheadRow]) & 0x400000) != 0) {
                                                aheadFlags |= 0x12000;
                                            }
                                            // lane blocked ahead: step aside to a free neighbour lane
                                            if ((aheadFlags & 1 << lane) != 0) {
                                                int rowFlags;
                                                if (((rowFlags = flags2[row]) & 0x400000) != 0) {
                                                    rowFlags |= 0x12000;
                                                }
                                                // A blocked lane ahead moves the object right first,
                                                // then left; the neighbour lane must be free in both
                                                // this row and the look-ahead row. solidFlags marks
                                                // the lateral decision as made for this slice, so
                                                // later passes leave it alone.
                                                if (lane < 16 && (rowFlags & 1 << lane + 1) == 0 && (aheadFlags & 1 << lane + 1) == 0) {
                                                    objectVelocity[obj] += dt;
                                                    solidFlags[obj] = true;
                                                } else if (lane > 13 && (rowFlags & 1 << lane - 1) == 0
                                                        && (aheadFlags & 1 << lane - 1) == 0) {
                                                    objectVelocity[obj] -= dt;
                                                    solidFlags[obj] = true;
                                                }
                                            }
                                        }
                                    }
                                }
                                // The player's slot is refreshed every slice at depth 0 and x
                                // cameraY >> 3, so others collide against its current state.
                                int playerVelocity = (energy * boost >> 8) << 4;
                                hitPoints[GameState.focusIndex] = 0;
                                objectX[GameState.focusIndex] = cameraY >> 3;
                                tileIndexC[GameState.focusIndex] = playerVelocity;
                                objectVelocity[GameState.focusIndex] = offset;
                                particleSpan[GameState.focusIndex] = baseSpeed;
                                // On boss levels, every type 1 object after focusIndex reacts to
                                // the nearest non-type-7 object in slots 0..focusIndex. A type 8
                                // object counts only while anchorY runs.
                                if (bossLevels[selectedIndex]) {
                                    for (int rival = GameState.focusIndex + 1; rival < 16; rival++) {
                                        if (objectTypes[rival] == 1) {
                                            int nearest = -1;
                                            int nearestDistance = 1073741824;
                                            for (int other = GameState.focusIndex; other >= 0; other--) {
                                                if (objectTypes[other] != 7 && (objectTypes[other] != 8 || anchorY > 0)) {
                                                    int dy = hitPoints[other] - hitPoints[rival];
                                                    int dx = objectX[other] - objectX[rival];
                                                    int distanceSq = dx * dx + dy * dy;
                                                    if (nearestDistance > distanceSq) {
                                                        nearestDistance = distanceSq;
                                                        nearest = other;
                                                    }
                                                }
                                            }
                                            int close = 0;
                                            if (nearest >= 0) {
                                                int dx;
                                                if ((dx = objectX[nearest] - objectX[rival]) < 0) {
                                                    dx = -dx;
                                                }
                                                // Close means near in either axis: |dx| under 3072
                                                // or |dy| under 5612.
                                                if (dx < 3072) {
                                                    close = 1;
                                                }
                                                int dy;
                                                if ((dy = hitPoints[nearest] - hitPoints[rival]) < 0) {
                                                    dy = -dy;
                                                }
                                                if (dy < 5612) {
                                                    close = 1;
                                                }
                                                if (close == 1) {
                                                    int dodge = dt >> 1;
                                                    if (objectX[nearest] > objectX[rival]) {
                                                        dodge = -dt >> 1;
                                                    }
                                                    if (!solidFlags[rival]) {
                                                        objectVelocity[rival] += dodge;
                                                        solidFlags[rival] = true;
                                                    }
                                                    // Contact needs |dx| under reach and |dy| under 863,
                                                    // where reach is the player's segment length when
                                                    // the nearest object is the player. activeFlags
                                                    // keeps a rival from resolving contact twice in one
                                                    // slice.
                                                    int reach = 1536;
                                                    if (nearest == GameState.focusIndex) {
                                                        reach = segmentLengths[displayIndex];
                                                    }
                                                    if (!activeFlags[rival] && dx < reach && dy < 863) {
                                                        // Different particleFlip values count as head-on:
                                                        // timers go to ±5000 and speeds get opposite signs
                                                        // so the two separate. With equal flips, only the
                                                        // nearest object's speed and timer are halved.
                                                        if (particleFlip[rival] != particleFlip[nearest]) {
                                                            // head-on: both bounce back
                                                            if (particleFlip[rival]) {
                                                                slotTimer[rival] = -5000;
                                                                slotTimer[nearest] = 5000;
                                                                if (tileIndexC[rival] < 0) {
                                                                    tileIndexC[rival] = -tileIndexC[rival];
                                                                }
                                                                if (tileIndexC[nearest] > 0) {
                                                                    tileIndexC[nearest] = -tileIndexC[nearest];
                                                                }
                                                            } else {
                                                                slotTimer[rival] = 5000;
                                                                slotTimer[nearest] = -5000;
                                                                if (tileIndexC[rival] > 0) {
                                                                    tileIndexC[rival] = -tileIndexC[rival];
                                                                }
                                                                if (tileIndexC[nearest] < 0) {
                                                                    tileIndexC[nearest] = -tileIndexC[nearest];
                                                                }
                                                            }
                                                            activeFlags[rival] = true;
                                                            activeFlags[nearest] = true;
                                                            if (nearest == GameState.focusIndex) {
                                                                onImpact(true);
                                                                bumpRival(nearest, rival);
                                                            }
                                                        } else {
                                                            tileIndexC[nearest] >>= 1;
                                                            slotTimer[nearest] >>= 1;
                                                            activeFlags[nearest] = true;
                                                            if (nearest == GameState.focusIndex) {
                                                                onImpact(false);
                                                                // Hitting the player from the same direction starts
                                                                // 400 units of sparks on every side whose bit is in
                                                                // the mask.
                                                                sparkMask = accelX | offsetA | accelY;
                                                                alphaLevel = 400;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            // A rival with nothing close follows the curve pull
                                            // instead.
                                            if (close == 0 && !solidFlags[rival]) {
                                                if (tileIndexB[rival] < 0) {
                                                    objectVelocity[rival] += dt;
                                                } else if (tileIndexB[rival] > 0) {
                                                    objectVelocity[rival] -= dt;
                                                }
                                                solidFlags[rival] = true;
                                            }
                                        }
                                    }
                                    // Finds the farthest rival on each side within 0..67344, six
                                    // projection depths, and drops any rival outside that range;
                                    // -1 means none.
                                    int leftNearest = -1;
                                    int rightNearest = -1;
                                    for (int rival = GameState.focusIndex + 1; rival < 16; rival++) {
                                        if (objectTypes[rival] == 1) {
                                            int depth;
                                            if ((depth = hitPoints[rival]) >= 0 && depth <= 67344) {
                                                if (particleFlip[rival] && leftNearest < depth) {
                                                    leftNearest = depth;
                                                } else if (!particleFlip[rival] && rightNearest < depth) {
                                                    rightNearest = depth;
                                                }
                                            } else {
                                                objectTypes[rival] = 0;
                                            }
                                        }
                                    }
                                    // A row spawns rivals from leftSpawns and rightSpawns only
                                    // once shieldTimer has run out and no rival on that side is at
                                    // or beyond 11224.
                                    if (shieldTimer <= 0) {
                                        int row = GameState.cameraDepth >> 8 & 0x1ff;
                                        int leftCount;
                                        if ((leftCount = leftSpawns[row] & 0xff) > 0 && leftNearest < 11224) {
                                            spawnRivals(true, leftCount);
                                        }
                                        int rightCount;
                                        if ((rightCount = rightSpawns[row] & 0xff) > 0 && rightNearest < 11224) {
                                            spawnRivals(false, rightCount);
                                        }
                                    }
                                }
                                // Racers below bonus steer, plus one more slot when bonusSlot is
                                // set, anchorY is negative and that slot's object is between 0 and
                                // 11224.
                                int steered = bonus + (bonusSlot > -1 && anchorY < 0 && hitPoints[bonusSlot] < 11224
                                        && hitPoints[bonusSlot] > 0 ? 1 : 0);
                                for (int racer = 0; racer < steered; racer++) {
                                    if (objectTypes[racer] != 7) {
                                        int nearest = -1;
                                        int nearestDistance = 100000000;
                                        for (int other = 0; other < 16; other++) {
                                            if (objectTypes[other] != 0 && objectTypes[other] != 7 && other != racer) {
                                                int dx;
                                                if ((dx = objectX[other] - objectX[racer]) < 0) {
                                                    dx = -dx;
                                                }
                                                int dy;
                                                // Only objects within 4096 sideways and no more than
                                                // 863 behind are considered.
                                                if (dx <= 4096 && (dy = hitPoints[other] - hitPoints[racer]) >= -863) {
                                                    if (dy < 0) {
                                                        dy = -dy;
                                                    }
                                                    int reach = 1536;
                                                    if (other == GameState.focusIndex) {
                                                        reach = segmentLengths[displayIndex];
                                                    }
                                                    if (dx < reach && dy < 863) {
                                                        // The player bumps a racer only when the racer is
                                                        // ahead of it. Other contacts halve the rear one's
                                                        // speed and timer, or both objects' when the other
                                                        // has particleFlip set.
                                                        if (other == GameState.focusIndex && hitPoints[racer] > 0) {
                                                            onImpact(false);
                                                            bumpRival(other, racer);
                                                        } else {
                                                            activeFlags[racer] = true;
                                                            activeFlags[other] = true;
                                                            if (!particleFlip[other]) {
                                                                if (hitPoints[other] >= hitPoints[racer]) {
                                                                    tileIndexC[racer] >>= 1;
                                                                    slotTimer[racer] >>= 1;
                                                                } else {
                                                                    tileIndexC[other] >>= 1;
                                                                    slotTimer[other] >>= 1;
                                                                }
                                                            } else {
                                                                tileIndexC[racer] >>= 1;
                                                                slotTimer[racer] >>= 1;
                                                                tileIndexC[other] >>= 1;
                                                                slotTimer[other] >>= 1;
                                                            }
                                                        }
                                                    }
                                                    int distanceSq;
                                                    if ((distanceSq = dx * dx + dy * dy) < nearestDistance) {
                                                        nearestDistance = distanceSq;
                                                        nearest = other;
                                                    }
                                                }
                                            }
                                        }
                                        // A racer with another object within 5612 units of depth
                                        // moves aside, away from the outer edge past ±6144, and
                                        // skips curve correction this slice.
                                        if (!solidFlags[racer]) {
                                            if (nearest >= 0) {
                                                int dy;
                                                if ((dy = hitPoints[nearest] - hitPoints[racer]) < 0) {
                                                    dy = -dy;
                                                }
                                                if (dy < 5612) {
                                                    int ownX;
                                                    if ((ownX = objectX[racer]) > 6144) {
                                                        objectVelocity[racer] -= dt;
                                                    } else if (ownX >= -6144 && objectX[nearest] > objectX[racer]) {
                                                        objectVelocity[racer] -= dt;
                                                    } else {
                                                        objectVelocity[racer] += dt;
                                                    }
                                                    solidFlags[racer] = true;
                                                    continue;
                                                }
                                            }
                                            int pull = tileIndexB[racer];
                                            int correction = 0;
                                            // Racers outside ±2048 drift back toward the centre at
                                            // half rate, except where the curve pull points
                                            // outward on their side, in which case their lean is
                                            // compared with the pull instead.
                                            if (pull < -8 && objectX[racer] < 0 || pull > 8 && objectX[racer] > 0) {
                                                int lean = (objectVelocity[racer] << 3) / particleSpan[racer];
                                                if (pull < 0 && lean < -pull) {
                                                    correction = dt;
                                                } else if (pull > 0 && lean < -pull) {
                                                    correction = -dt;
                                                }
                                            } else if (objectX[racer] < -2048) {
                                                correction = dt >> 1;
                                            } else if (objectX[racer] > 2048) {
                                                correction = -dt >> 1;
                                            }
                                            if (correction != 0) {
                                                objectVelocity[racer] += correction;
                                                solidFlags[racer] = true;
                                            }
                                        }
                                    }
                                }
                                // While the race is on, bonusCount counts racers at or ahead of
                                // the camera.
                                int behind = 0;
                                for (int racer = 0; racer < bonus; racer++) {
                                    if (hitPoints[racer] < 0) {
                                        behind++;
                                    }
                                    if (objectTypes[racer] != 7) {
                                        // With channelCount 1, any racer within ±150 rows resets
                                        // hitCount. Otherwise racers are held within ±22448 of the
                                        // camera, twice the projection depth.
                                        if (channelCount == 1) {
                                            if (hitPoints[racer] >> 8 > -150 && hitPoints[racer] >> 8 < 150) {
                                                hitCount = 0;
                                            }
                                        } else if (hitPoints[racer] < -22448) {
                                            hitPoints[racer] = -22448;
                                        } else if (hitPoints[racer] > 22448) {
                                            hitPoints[racer] = 22448;
                                        }
                                        int position = GameState.cameraDepth + hitPoints[racer] >> 8;
                                        // Finish time is set once, as distance, when the racer's
                                        // row reaches finishPosition; a negative finishPosition
                                        // disables it.
                                        if (cellCounts[racer] == 0 && finishPosition >= 0 && position >= finishPosition) {
                                            cellCounts[racer] = distance;
                                        }
                                    }
                                }
                                if (!dirtyFlag) {
                                    bonusCount = bonus - behind;
                                }
                                int anyNear = 0;
                                for (int racer = 0; racer < bonus; racer++) {
                                    if (hitPoints[racer] < 21045) {
                                        anyNear = 1;
                                        break;
                                    }
                                }
                                // scrollOffset grows only with racers present, difficulty 0 and
                                // channelCount other than 1, and only while every racer is at
                                // least 21045 units ahead; any nearer racer resets it.
                                if (anyNear == 0 && bonus > 0 && difficulty != 2 && channelCount != 1 && difficulty == 0) {
                                    scrollOffset += dt;
                                } else {
                                    scrollOffset = 0;
                                }
                                for (int obj = 0; obj < 16; obj++) {
                                    if (objectTypes[obj] != 0 && objectTypes[obj] != 7 && objectTypes[obj] != 2
                                            && (objectTypes[obj] != 8 || bonusSlot != -1 && hitPoints[bonusSlot] < 11224
                                                    && hitPoints[bonusSlot] > 0)) {
                                        // Lateral velocity is clamped to ±span. The move is
                                        // velocity*8*dt/span plus pull*dt/8; for example, velocity
                                        // equal to span with dt 15 gives 120 before pull. span
                                        // must be non-zero.
                                        int span = particleSpan[obj];
                                        if (objectVelocity[obj] < -span) {
                                            objectVelocity[obj] = -span;
                                        } else if (objectVelocity[obj] > span) {
                                            objectVelocity[obj] = span;
                                        }
                                        int move = (objectVelocity[obj] << 3) * dt / span + (tileIndexB[obj] * dt >> 3);
                                        hitPoints[obj] += tileIndexC[obj] * dt >> 8;
                                        int newX = objectX[obj] + move;
                                        int row = GameState.cameraDepth + hitPoints[obj] >> 8 & 0x1ff;
                                        int lane = (newX >> 12) + 2;
                                        int rowFlags = flags2[row];
                                        // A move is kept if it stays in the same lane or the new
                                        // lane's bit is clear in this row; a blocked crossing
                                        // leaves x unchanged.
                                        if (newX >> 12 == objectX[obj] >> 12 || (rowFlags & 1 << lane + 13) == 0) {
                                            objectX[obj] = newX;
                                        }
                                        // x is bounded to ±6144, or ±2048 on 0x400000 rows. Types
                                        // below 3 stay on their own side: without particleFlip
                                        // they are kept in 2048..maxX, with it in minX..-2048. The
                                        // inner limit is applied last.
                                        int minX = -6144;
                                        int maxX = 6144;
                                        if ((rowFlags & 0x400000) != 0) {
                                            minX += 4096;
                                            maxX -= 4096;
                                        }
                                        int atLeft = 0;
                                        int atRight = 0;
                                        if (objectTypes[obj] < 3) {
                                            if (!particleFlip[obj]) {
                                                if (objectX[obj] > maxX) {
                                                    objectX[obj] = maxX;
                                                    atRight = 1;
                                                }
                                                if (objectX[obj] < 2048) {
                                                    objectX[obj] = 2048;
                                                    atLeft = 1;
                                                }
                                            } else {
                                                if (objectX[obj] < minX) {
                                                    objectX[obj] = minX;
                                                    atLeft = 1;
                                                }
                                                if (objectX[obj] > -2048) {
                                                    objectX[obj] = -2048;
                                                    atRight = 1;
                                                }
                                            }
                                        } else {
                                            if (objectX[obj] > maxX) {
                                                objectX[obj] = maxX;
                                                atRight = 1;
                                            }
                                            if (objectX[obj] < minX) {
                                                objectX[obj] = minX;
                                                atLeft = 1;
                                            }
                                        }
                                        // A lane 3 or lane 0 bit in the row also counts as a wall
                                        // at the full-width edge.
                                        if ((rowFlags & 0x10000) != 0 && maxX == 6144 && objectX[obj] >= maxX) {
                                            atRight = 1;
                                        } else if ((rowFlags & 0x2000) != 0 && minX == -6144 && objectX[obj] <= minX) {
                                            atLeft = 1;
                                        }
                                        // At a wall, velocity heading into it is pushed back by 2
                                        // per time unit.
                                        if (atLeft == 1) {
                                            if (objectVelocity[obj] < 0) {
                                                objectVelocity[obj] += dt << 1;
                                            }
                                        } else if (atRight == 1 && objectVelocity[obj] > 0) {
                                            objectVelocity[obj] -= dt << 1;
                                        }
                                        if (obj < bonus) {
                                            int velocity = objectVelocity[obj];
                                            int limit = particleSpan[obj];
                                            // Velocity at its limit starts 1000 units of type 1
                                            // sprites, and a contact starts 1000 units of type 2
                                            // sprites. Both emit every 200 units of dustClock,
                                            // offset by obj*32 so racers do not all emit in the
                                            // same slice.
                                            if ((velocity == limit || velocity == -limit) && slotDamping[obj] < 1000) {
                                                slotDamping[obj] = 1000;
                                            }
                                            if (activeFlags[obj] && slotHold[obj] < 1000) {
                                                slotHold[obj] = 1000;
                                            }
                                            int clock;
                                            if (((clock = dustClock + (obj << 5)) - dt) / 200 != clock / 200) {
                                                if (slotDamping[obj] > 0) {
                                                    addSprite((byte) 1, objectX[obj] - 768 + (nextRandom() & 0x7f), -(nextRandom() & 0xff),
                                                            hitPoints[obj] - (nextRandom() & 0x1ff), 0, -16);
                                                    addSprite((byte) 1, objectX[obj] + 768 - (nextRandom() & 0x7f), -(nextRandom() & 0xff),
                                                            hitPoints[obj] - (nextRandom() & 0x1ff), 0, -16);
                                                }
                                                if (slotHold[obj] > 0) {
                                                    addSprite((byte) 2, objectX[obj] - 768 + (nextRandom() & 0x7f),
                                                            -1024 + (nextRandom() & 0x1ff), hitPoints[obj] - (nextRandom() & 0x1ff),
                                                            -256 - (nextRandom() >>> 1 & 0xff), -512);
                                                    addSprite((byte) 2, objectX[obj] + 768 - (nextRandom() & 0x7f),
                                                            -1024 + (nextRandom() & 0x1ff), hitPoints[obj] - (nextRandom() & 0x1ff),
                                                            256 + (nextRandom() >>> 1 & 0xff), -512);
                                                }
                                            }
                                        }
                                        // Obstacles are checked from the object's row to 3452
                                        // units ahead. A hit needs the obstacle within ±72 of
                                        // x/32; it marks the obstacle -1 so it is hit only once,
                                        // and takes a sixth off speed and timer.
                                        int rowStart = GameState.cameraDepth + hitPoints[obj] >> 8;
                                        int rowEnd = GameState.cameraDepth + hitPoints[obj] + 3452 >> 8;
                                        for (; rowStart < rowEnd; rowStart++) {
                                            int obstacleRow = rowStart & 0x1ff;
                                            if (obstacleState[obstacleRow] == 1) {
                                                int left = objectX[obj] - 2304 >> 5;
                                                int right = objectX[obj] + 2304 >> 5;
                                                if (left <= obstacleX[obstacleRow] && right >= obstacleX[obstacleRow]) {
                                                    obstacleState[obstacleRow] = -1;
                                                    int impact;
                                                    if ((impact = tileIndexC[obj] / 16) < 0) {
                                                        impact = -impact;
                                                    }
                                                    if (impact > 50) {
                                                        addSprite((byte) 6, obstacleX[obstacleRow] << 5, -256, hitPoints[obj],
                                                                (obstacleX[obstacleRow] - (objectX[obj] >> 5)) * impact, -512 - (impact << 2));
                                                    }
                                                    tileIndexC[obj] -= tileIndexC[obj] / 6;
                                                    if (tileIndexC[obj] < 0) {
                                                        tileIndexC[obj] = 0;
                                                    }
                                                    slotTimer[obj] -= slotTimer[obj] / 6;
                                                    if (slotTimer[obj] < 0) {
                                                        slotTimer[obj] = 0;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Sorted once per tick, after all slices.
                            sortObjects(0, 16);
                        }
                        // The camera moves only after racers have been simulated against the old
                        // depth.
                        GameState.cameraDepth += advance;
                        int playerWidth = segmentLengths[displayIndex];
                        // Edges are in row units where ±256 is the road edge; the player spans
                        // ±playerWidth/32 around cameraY >> 8.
                        int centre = cameraY >> 8;
                        int rightEdge = centre + (playerWidth >> 5);
                        int leftEdge = centre - (playerWidth >> 5);
                        contactFlags = 0;
                        // checkCollision only sets these flags, so they are cleared before both
                        // calls.
                        groundFlag = false;
                        climbFlag = false;
                        if (checkCollision(leftEdge, GameState.cameraDepth >> 8)) {
                            contactFlags |= accelX;
                        }
                        if (checkCollision(rightEdge, GameState.cameraDepth >> 8)) {
                            contactFlags |= offsetA;
                        }
                        int playerRow = GameState.cameraDepth >> 8 & 0x1ff;
                        int playerRowFlags = flags2[playerRow];
                        int halfWidth = playerWidth >> 5;
                        // An edge that hits a snapping side moves the player so that edge sits on
                        // the road boundary: ±128 on 0x400000 rows and ±256 otherwise.
                        if ((playerRowFlags & 0x400000) != 0) {
                            if (groundFlag) {
                                cameraY = halfWidth - 128 << 8;
                            } else if (climbFlag) {
                                cameraY = 128 - halfWidth << 8;
                            }
                        } else if (groundFlag) {
                            cameraY = halfWidth - 256 << 8;
                        } else if (climbFlag) {
                            cameraY = 256 - halfWidth << 8;
                        }
                        // The player checks obstacles over 1726 units, half the racers' span. A
                        // hit takes a sixth off energy and bonusCountdown, and throws sprites only
                        // if last tick's speed was above 50.
                        int hitRow = GameState.cameraDepth >> 8;
                        int hitRowEnd = GameState.cameraDepth + 1726 >> 8;
                        int bodyWidth = segmentLengths[displayIndex];
                        for (; hitRow < hitRowEnd; hitRow++) {
                            int obstacleRow = hitRow & 0x1ff;
                            if (obstacleState[obstacleRow] == 1) {
                                int left = cameraY - (bodyWidth << 3) >> 8;
                                int right = cameraY + (bodyWidth << 3) >> 8;
                                if (left <= obstacleX[obstacleRow] && right >= obstacleX[obstacleRow]) {
                                    obstacleState[obstacleRow] = -1;
                                    if (endY > 50) {
                                        int impact = endY;
                                        addSprite((byte) 6, obstacleX[obstacleRow] << 5, -256, 3452,
                                                (obstacleX[obstacleRow] - (cameraY >> 8)) * impact, -512 - (impact << 2));
                                    }
                                    if ((energy -= energy / 6) < 0) {
                                        energy = 0;
                                    }
                                    if ((bonusCountdown -= bonusCountdown / 6) < 0) {
                                        bonusCountdown = 0;
                                    }
                                }
                            }
                        }
                        // Beyond ±320 counts as contact whatever the row flags say.
                        if (leftEdge < -320) {
                            contactFlags |= accelX;
                        } else if (rightEdge > 320) {
                            contactFlags |= offsetA;
                        }
                        // Top speed uses the lower grip of the two edges. While bonusCountdown is
                        // above it, it drops by step*512, which shows up in energy on the next
                        // tick.
                        int grip = getSlopeScale(playerRowFlags, leftEdge);
                        int rightGrip;
                        if ((rightGrip = getSlopeScale(playerRowFlags, rightEdge)) < grip) {
                            grip = rightGrip;
                        }
                        int topSpeed = elapsedTime2 * grip >> 8;
                        if (bonusCountdown > topSpeed) {
                            bonusCountdown -= step << 9;
                        }
                        // Both sides touching pushes the player 32 per unit toward the centre,
                        // with offset set to 3/8 of baseSpeed. One side touching pushes 16 per
                        // unit away from it. If the player is also steering into that side, offset
                        // is reversed at 2/3 with a magnitude of at least the bounce. For example,
                        // baseSpeed 100 gives bounce 37; offset -30 becomes 37 and offset -99
                        // becomes 66.
                        int bounce = baseSpeed * 3 >> 3;
                        if (contactFlags == (accelX | offsetA)) {
                            onImpact(true);
                            if (cameraY < 0) {
                                offset = bounce;
                                cameraY += step << 5;
                            } else {
                                offset = -bounce;
                                cameraY -= step << 5;
                            }
                        } else if (contactFlags != 0) {
                            onImpact(false);
                            if (contactFlags == accelX) {
                                cameraY += step << 4;
                            } else {
                                cameraY -= step << 4;
                            }
                            if ((contactFlags & accelX) != 0 && offset < 0 || (contactFlags & offsetA) != 0 && offset > 0) {
                                int rebound;
                                if ((rebound = -(offset << 1) / 3) < 0 && rebound > -bounce) {
                                    offset = -bounce;
                                } else if (rebound > 0 && rebound < bounce) {
                                    offset = bounce;
                                } else {
                                    offset = rebound;
                                }
                            }
                        }
                        int trackRow = GameState.cameraDepth >> 8;
                        // trackData holds three bytes per segment, the first being the segment's
                        // length in rows as a signed byte. Only one boundary is crossed per tick,
                        // so one tick's advance must stay within a segment length. The table
                        // length must be a multiple of 3 or the wrap test never matches.
                        byte segmentLength = trackData[trackSegment * 3];
                        int segmentEnd = trackSegmentStart + segmentLength;
                        if (trackRow >= segmentEnd) {
                            trackSegmentStart = segmentEnd;
                            if (++trackSegment == trackData.length / 3) {
                                trackSegment = 0;
                                trackLooped = true;
                            }
                            // load the segment two steps ahead of the current one
                            int index = trackSegment * 3;
                            // loadRow starts at the new segment's first row and adds its length
                            // and the next one's, giving the first row of the segment two ahead.
                            // index ends on that segment, wrapping at the end of the table.
                            int loadRow = segmentEnd;
                            for (int lookahead = 0; lookahead < 2; lookahead++) {
                                loadRow += trackData[index];
                                index += 3;
                                if (index == trackData.length) {
                                    index = 0;
                                }
                            }
                            loadSegment(loadRow, index);
                        }
                        // Passing finishPosition marks the race over and stores basePrice as the
                        // best time if none is stored or it is smaller.
                        if (finishPosition >= 0 && GameState.cameraDepth >> 8 > finishPosition) {
                            dirtyFlag = true;
                            if (bestTimes[selectedIndex] == 0 || bestTimes[selectedIndex] > basePrice) {
                                bestTimes[selectedIndex] = basePrice;
                            }
                        }
                        int previousStatus = statusFlags;
                        statusFlags = 0;
                        // Bit 1 is set while cellD remains, cellW has run out and no bonus object
                        // is active in range. statusChanged is latched to 1 on any change and is
                        // not cleared here.
                        if (cellD > 0 && cellW <= 0 && (bonusSlot == -1 || anchorY <= 0
                                && (hitPoints[bonusSlot] >= 11224 || hitPoints[bonusSlot] <= 0))) {
                            statusFlags |= 1;
                        }
                        if (previousStatus != statusFlags) {
                            statusChanged = 1;
                        }
                        // The backdrop scrolls by each crossed row's bend/16, with the far layer
                        // at half that. This walk relies on cameraDepth never decreasing. Only the
                        // near layer is wrapped into (-wrap, wrap).
                        int scrollRow = lastCameraPos >> 8;
                        int currentRow = GameState.cameraDepth >> 8;
                        for (; scrollRow != currentRow; scrollRow++) {
                            int bend = sineTable[scrollRow & 0x1ff] >> 4;
                            backdropNearX -= bend;
                            backdropFarX -= bend >> 1;
                        }
                        int wrap = backdropWidth << 8;
                        while (backdropNearX <= -wrap) {
                            backdropNearX += wrap;
                        }
                        while (backdropNearX >= wrap) {
                            backdropNearX -= wrap;
                        }
                        lastCameraPos = GameState.cameraDepth;
                        int meterStep = step;
                        if (difficulty != 2) {
                            trickClock += meterStep;
                            // Popups count down while their value >> 10 is not negative; starting
                            // at 113664 with rate 227, one lasts about 500 units.
                            for (int popup = 0; popup < 2; popup++) {
                                if (intBufferJ[popup] >> 10 >= 0) {
                                    intBufferJ[popup] -= intBufferI[popup] * meterStep;
                                }
                            }
                            // trickState 0 banks trickPoints/1024 into the next of the two popup
                            // slots after 1000 units. State 1 adds comboLevel*2500 per tick
                            // regardless of step, and raises comboLevel to at most 4 once
                            // trickClock passes comboLevel*3000. State 2 drains trickDrain per
                            // unit for 1000 units, then clears the points. State 3 does nothing.
                            switch (trickState) {
                                case 0:
                                    if (trickClock > 1000) {
                                        intBufferH[popupIndex] = trickPoints >> 10;
                                        trickTotal += intBufferH[popupIndex];
                                        if (intBufferH[popupIndex] > bestTrick) {
                                            bestTrick = intBufferH[popupIndex];
                                        }
                                        intBufferI[popupIndex] = 227;
                                        intBufferJ[popupIndex] = 113664;
                                        popupIndex = (popupIndex + 1) % 2;
                                        trickState = 3;
                                    }
                                    break;
                                case 1:
                                    trickPoints += comboLevel * 50 * 50;
                                    if (comboLevel < 4 && trickClock > comboLevel * 3000) {
                                        comboLevel++;
                                    }
                                    break;
                                case 2:
                                    comboLevel = 1;
                                    if (trickClock < 1000) {
                                        trickPoints -= trickDrain * meterStep;
                                        break;
                                    }
                                    trickPoints = 0;
                                    trickState = 3;
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        finishTimer -= step;
                    }
                    // project the road rows from near to far
                    int rowDepth = GameState.cameraDepth;
                    int scanDepth = GameState.cameraDepth;
                    int rowGap = 0;
                    int curveVelocity = 0;
                    int curveOffset = 0;
                    int totalBend = 0;
                    int width = GameState.roadWidth;
                    int horizon = 81664;
                    // Each pass projects one screen line, filling slots from 123 (nearest) down to
                    // 0 (farthest). The row gap grows by rowStepIncrement per line and depth
                    // advances by a quarter of it, so spacing widens with distance. With the
                    // default 6, the farthest line sits at the sum of (6i >> 2) for i up to 122,
                    // which is 11224 depth units (about 44 rows) past the camera. That is the same
                    // ahead limit the racer, spawn and status checks above compare against.
                    for (int line = 0; line < 124; line++) {
                        int slot = 124 - line - 1;
                        int bendSum = 0;
                        short rise = tileFlags[scanDepth >> 8 & 0x1ff];
                        // Walks the row ring one row (256 units) at a time up to this line's
                        // depth, summing the bend of every crossed row and keeping the rise of the
                        // last one. When no row is crossed, the rise is that of the current scan
                        // row.
                        for (; rowDepth > scanDepth; scanDepth += 256) {
                            int scanRow = scanDepth >> 8 & 0x1ff;
                            bendSum += sineTable[scanRow];
                            rise = tileFlags[scanRow];
                        }
                        depthIndices[slot] = rowDepth;
                        horizon -= rise;
                        baseY2[slot] = (short) (horizon >> 8);
                        totalBend += bendSum;
                        // Curve is integrated twice. The row bend looked up in curveTable becomes
                        // a velocity, the velocity accumulates into an offset, and offset >> 8
                        // shifts the line, so distant bends bow the road more.
                        curveVelocity += curveTable[bendSum >> 8 & 0xff];
                        int shift = (curveOffset += curveVelocity) >> 8;
                        // Camera sway shrinks as width grows: a line of width 0 takes the full
                        // lateral offset, and one of width 2048 takes none.
                        int sway = (256 - (width >> 3)) * (cameraLateral >> 8) >> 8;
                        // The road spans width/4 pixels centred on x 120 plus sway and curve
                        // shift. For example, width 640 puts the edges at 40 and 200 before
                        // shifting.
                        leftEdges[slot] = 120 - (width >> 3) + sway + shift;
                        anchorX2[slot] = leftEdges[slot] + (width >> 2);
                        heights[slot] = width;
                        amplitudes[slot] = width;
                        itemFrames[slot] = (short) (totalBend >> 12);
                        // Rows flagged 0x400000 are inset by width/16 on each side, matching the
                        // narrower range that checkCollision and the racer bounds use there.
                        if ((flags2[rowDepth >> 8 & 0x1ff] & 0x400000) != 0) {
                            leftEdges[slot] += width >> 4;
                            anchorX2[slot] -= width >> 4;
                            heights[slot] = width >> 1;
                        }
                        rowDepth += rowGap >> 2;
                        rowGap += rowStepIncrement;
                        width -= roadWidthStep;
                    }
                    // Runs only while initialized is false. Bands are 1603 units deep, giving 7
                    // bands across the 11224 projection depth, capped at 6.
                    if (!initialized) {
                        for (int slot = 0; slot < 124; slot++) {
                            int level;
                            if ((level = (depthIndices[slot] - GameState.cameraDepth) / 1603) > 6) {
                                level = 6;
                            }
                            itemFlags[slot] = (byte) level;
                        }
                        initialized = true;
                    }
                    return;
                }
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                {
                    blinkCounter += n;
                    ItemList list = menuLists[0];
                    // The list is picked before the dialog sets confirmStep, so a scroll request
                    // in the same tick still goes to the first list.
                    if (confirmStep != 0) {
                        list = menuLists[1];
                    } else if (msgByte > 0) {
                        // Shows the first queued message. A queueDelays[0] of -1 or less adds the
                        // eventTable text and ": " as a prefix.
                        showDialog(1, new String[]{new StringBuffer()
                                .append(queueDelays[0] > -1 ? ""
                                : new StringBuffer().append(SpriteCache.getText(eventTable[queueValues[0]][0])).append(": ").toString())
                                .append(SpriteCache.getText(queueKinds[0])).toString()}, new short[]{queueDelays[0]}, true, null, false, null, null,
                                null, 2);
                        // Setting confirmStep keeps the message from being shown again on the next
                        // tick.
                        confirmStep = 1;
                        onDialogShown();
                    }
                    // levelByte is a one-shot scroll request: negative scrolls up, positive
                    // scrolls down, and it is then cleared.
                    if (levelByte != 0) {
                        if (levelByte < 0) {
                            list.scrollUp();
                        } else {
                            list.scrollDown();
                        }
                        levelByte = 0;
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Reports whether x at this row hits a side. Lane (x >> 7) + 2 maps -256..255 to 0..3, and
     * 0x400000 rows allow only lanes 1..2. Bits in 0x4000002, and with channelCount 1 also 0x14 on
     * the left or 0x28 on the right, hit and set groundFlag or climbFlag, which snap the player.
     * Bits in 0x1000550 and 0x2000aa0 hit without snapping.
     */
    private static final boolean checkCollision(int x, int row) {
        int rowFlags = flags2[row & 0x1ff];
        int lane = (x >> 7) + 2;
        int leftLane = 0;
        int rightLane = 3;
        if ((rowFlags & 0x400000) != 0) {
            leftLane++;
            rightLane--;
        }
        if (lane < leftLane) {
            if ((rowFlags & 0x4000002) != 0) {
                groundFlag = true;
                return true;
            }
            if (channelCount == 1 && (rowFlags & 0x14) != 0) {
                groundFlag = true;
                return true;
            }
            if ((rowFlags & 0x1000550) != 0) {
                return true;
            }
        }
        if (lane > rightLane) {
            if ((rowFlags & 0x4000002) != 0) {
                climbFlag = true;
                return true;
            }
            if (channelCount == 1 && (rowFlags & 0x28) != 0) {
                climbFlag = true;
                return true;
            }
            if ((rowFlags & 0x2000aa0) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Grip factor out of 256: 256 on the road, 192 in the outermost 64 units of a side flagged 4
     * (left) or 8 (right), and 128 off the road.
     */
    private static final int getSlopeScale(int rowFlags, int x) {
        if (x > -256 && x < 256) {
            if ((rowFlags & 4) != 0 && x > -256 && x < -192) {
                return 192;
            }
            if ((rowFlags & 8) != 0 && x < 256 && x > 192) {
                return 192;
            }
            return 256;
        }
        return 128;
    }
}
