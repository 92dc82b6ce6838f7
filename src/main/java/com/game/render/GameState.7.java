package com.game.render;

import com.game.core.Scene;
import com.game.core.SpriteCache;
import javax.microedition.lcdui.Graphics;

public final class GameState extends Scene {

    public static byte mode2 = 0;
    /**
     * Per-slice tables of 124 entries, indexed by slice number.
     */
    private static int[] leftEdges = new int[124];
    private static int[] anchorX2 = new int[124];
    private static int[] depthIndices = new int[124];
    private static int[] heights = new int[124];
    private static int[] amplitudes = new int[124];
    private static short[] baseY2 = new short[124];
    /**
     * Per-cell tables of 512 entries, reached through (depthIndices >> 8) & 511 or the cell index
     * i2.
     */
    private static int[] mapOffsets = new int[512];
    private static int[] flags2 = new int[512];
    private static short[] effectParams = new short[512];
    private static int cameraLateral;
    /**
     * Texture tables are indexed [theme][slot][i3].
     */
    private static short[][][] blockCodes;
    private static short[][] capTextures;
    private static short[][][] faceTextures;
    private static short[][][] edgeTextures;
    private static short[][][] backTextures;
    public static int selectedIndex;
    public static int frameCounter;
    public static boolean soundOn;
    public static boolean completed;
    private static int bulletIndex;
    private static byte[][] alternateShapes;
    private static byte[] attempts;
    private static boolean[] dirtyFlags;
    public static byte currentPage;
    private static boolean[] checkedFlags;

    /**
     * Draws the slice at index i. When the next slice is covered by the given
     * mask, only the part left uncovered is filled in a darker tint; otherwise
     * the whole face is filled and its details are drawn on top.
     */
    private static final void drawFaces(Graphics g, int i, int i2, int i3, int i4, int i5, int i6, int i7) {
        int i8;
        int i9;
        int i10 = amplitudes[i];
        int i11 = baseY2[i];
        // Three style bits taken from effectParams[i2] at shift i7 set the face size. With
        // amplitude 1024, style 0 is 96 high by 64 wide, styles 1, 2 and 4 are 64 by 64, style 3
        // is 64 by 80, style 5 is 128 by 80, and styles 6 and 7 are 128 by 64.
        switch ((effectParams[i2] >> i7) & 7) {
            case 0:
            default:
                i8 = (i10 >> 3) - (i10 >> 5);
                i9 = (i10 >> 4);
                break;
            case 1:
            case 2:
                i8 = (i10 >> 4);
                i9 = (i10 >> 4);
                break;
            case 3:
                i8 = (i10 >> 4);
                i9 = (i10 >> 4) + (i10 >> 6);
                break;
            case 4:
                i8 = (i10 >> 4);
                i9 = (i10 >> 4);
                break;
            case 5:
                i8 = (i10 >> 3);
                i9 = (i10 >> 4) + (i10 >> 6);
                break;
            case 6:
            case 7:
                i8 = (i10 >> 3);
                i9 = (i10 >> 4);
                break;
        }
        int i12 = i11 - i8;
        // cameraLateral carries 8 fractional bits, so only its whole part moves the screen x.
        int i13 = -(cameraLateral >> 8);
        // Side 0 puts the face left of leftEdges, pushed out by amplitude >> i4 plus its own
        // width. Side 1 puts it right of anchorX2 by the same push. Any other i6 leaves x at the
        // camera offset alone.
        switch (i6) {
            case 0:
                i13 = (i13 + (leftEdges[i] - (i10 >> i4))) - i9;
                break;
            case 1:
                i13 += anchorX2[i] + (i10 >> i4);
                break;
        }
        // The face is drawn in full when this is the last slice, or when the next slice's cell has
        // none of the bits in mask i5. That cell index is depthIndices >> 8 masked to 0..511.
        // Otherwise the next slice covers this one, and only the uncovered margin is filled.
        if (i + 1 >= 124 || (flags2[(depthIndices[i + 1] >> 8) & 511] & i5) == 0) {
            // This fill uses whatever colour the caller set. The fallback helpers below change the
            // colour, so the caller has to set it again before the next slice.
            g.fillRect(i13, i12, i9, i8);
            // Theme row for every texture table and for the fallback colours. selectedIndex values
            // 0 to 3 share theme 0, and 4 to 7 share theme 1.
            int i14 = selectedIndex >> 2;
            if (i + 1 < 124) {
                int i15 = mapOffsets[i2];
                // Detail positions are kept in sixteenths of a pixel and shifted right by 4 only
                // when drawn, so offsets built from the amplitude keep their fraction until then.
                // For amplitude 1024, i10 >> 2 is 256 sixteenths, which is 16 pixels.
                int i16 = i13 << 4;
                int i17 = i12 << 4;
                // Detail bits come from mapOffsets[i2] and are read from the lowest bit up, so the
                // order of the draws below decides what each bit means. Moving one draw changes
                // the meaning of every later bit. Style 0 reads one face bit, a second face bit,
                // one bar bit, a cap bit, a back bit and a back-texture bit.
                switch ((effectParams[i2] >> i7) & 7) {
                    case 0:
                        int i18 = 4 + (i15 & 1);
                        int i19 = i15 >> 1;
                        int i20 = i16 + (i10 >> 2) + (i10 >> 5);
                        int i21 = i17 + (i10 >> 2) + (i10 >> 5);
                        // A null table or a negative entry means there is no sprite for that slot,
                        // and a plain rectangle is drawn instead.
                        if (faceTextures != null && faceTextures[i14][i18][i3] >= 0) {
                            SpriteCache.drawObject(i20 >> 4, i21 >> 4, faceTextures[i14][i18][i3], g);
                        } else {
                            drawPillar(i20 >> 4, i21 >> 4, i10, g);
                        }
                        int i22 = i21 + (i10 >> 1);
                        int i23 = 4 + (i19 & 1);
                        int i24 = i19 >> 1;
                        if (faceTextures != null && faceTextures[i14][i23][i3] >= 0) {
                            SpriteCache.drawObject(i20 >> 4, i22 >> 4, faceTextures[i14][i23][i3], g);
                        } else {
                            drawPillar(i20 >> 4, i22 >> 4, i10, g);
                        }
                        if (edgeTextures != null && edgeTextures[i14][0][i3] >= 0) {
                            short s = edgeTextures[i14][0][i3];
                            // Edge marks sit at three fifths of the face width. The three calls
                            // place them near the top, near the bottom and at the middle.
                            int i25 = i16 + (((i9 << 4) * 3) / 5);
                            SpriteCache.drawObject(i25 >> 4, (i17 + (i10 >> 2) + (i10 >> 4)) >> 4, s, g);
                            SpriteCache.drawObject(i25 >> 4, ((i17 + (i8 << 4)) - (i10 >> 2) - (i10 >> 4)) >> 4, s, g);
                            SpriteCache.drawObject(i25 >> 4, (i17 + (i8 << 3)) >> 4, s, g);
                        }
                        int i26 = (i16 + (i9 << 4)) - (i10 >> 3);
                        int i27 = i17 + (i10 >> 2) + (i10 >> 5);
                        if (blockCodes != null && blockCodes[i14][3][i3] >= 0) {
                            SpriteCache.drawObject(i26 >> 4, i27 >> 4, blockCodes[i14][3][i3], g);
                        } else {
                            drawBar(i26 >> 4, i27 >> 4, 3, i10, g);
                        }
                        int i28 = i27 + (i10 >> 1);
                        int i29 = i24 & 1;
                        int i30 = i24 >> 1;
                        if (blockCodes != null && blockCodes[i14][i29][i3] >= 0) {
                            SpriteCache.drawObject(i26 >> 4, i28 >> 4, blockCodes[i14][i29][i3], g);
                        } else {
                            drawBar(i26 >> 4, i28 >> 4, i29, i10, g);
                        }
                        int i31 = i30 & 1;
                        int i32 = i30 >> 1;
                        // A clear bit draws the cap and a set bit skips it.
                        if (i31 == 0) {
                            int i33 = i16 + (i9 << 3);
                            if (capTextures != null && capTextures[i14][i3] >= 0) {
                                SpriteCache.drawObject(i33 >> 4, i17 >> 4, capTextures[i14][i3], g);
                            } else {
                                drawDot(i33 >> 4, i17 >> 4, i10, g);
                            }
                        }
                        int i34 = i32 & 1;
                        int i35 = i32 >> 1;
                        // A clear bit draws a back stripe outside the face: past its right edge on
                        // side 0, or just left of it on side 1. The bit after it picks back
                        // texture 0 or 1.
                        if (i34 == 0) {
                            if (i6 == 0) {
                                i16 = ((i16 + (i9 << 4)) + (i9 >> 1));
                            } else {
                                i16 -= i9 >> 1;
                            }
                            int i36 = i17 + (i8 << 3);
                            if (backTextures != null && backTextures[i14][i35 & 1][i3] >= 0) {
                                SpriteCache.drawObject(i16 >> 4, i36 >> 4, backTextures[i14][i35 & 1][i3], g);
                                return;
                            } else {
                                drawStripe(i16 >> 4, i36 >> 4, i10, g);
                                return;
                            }
                        }
                        return;
                    case 1:
                    case 2:
                        // Styles 1 and 2 use one face bit, two edge marks, one bar bit and then a
                        // cap bit.
                        int i37 = 4 + (i15 & 1);
                        int i38 = i15 >> 1;
                        int i39 = i16 + (i10 >> 2) + (i10 >> 5);
                        int i40 = i17 + (i10 >> 2) + (i10 >> 5);
                        if (faceTextures != null && faceTextures[i14][i37][i3] >= 0) {
                            SpriteCache.drawObject(i39 >> 4, i40 >> 4, faceTextures[i14][i37][i3], g);
                        } else {
                            drawPillar(i39 >> 4, i40 >> 4, i10, g);
                        }
                        if (edgeTextures != null && edgeTextures[i14][0][i3] >= 0) {
                            short s2 = edgeTextures[i14][0][i3];
                            int i41 = i16 + (((i9 << 4) * 3) / 5);
                            SpriteCache.drawObject(i41 >> 4, (i17 + (i10 >> 2) + (i10 >> 4)) >> 4, s2, g);
                            SpriteCache.drawObject(i41 >> 4, ((i17 + (i8 << 4)) - (i10 >> 2) - (i10 >> 4)) >> 4, s2, g);
                        }
                        int i42 = i38 & 1;
                        int i43 = i38 >> 1;
                        int i44 = (i16 + (i9 << 4)) - (i10 >> 3);
                        int i45 = i17 + (i10 >> 2) + (i10 >> 5);
                        if (blockCodes != null && blockCodes[i14][i42][i3] >= 0) {
                            SpriteCache.drawObject(i44 >> 4, i45 >> 4, blockCodes[i14][i42][i3], g);
                        } else {
                            drawBar(i44 >> 4, i45 >> 4, i42, i10, g);
                        }
                        int i46 = i43 & 1;
                        if (i46 == 0) {
                            int i48 = i16 + (i9 << 3);
                            if (capTextures != null && capTextures[i14][i3] >= 0) {
                                SpriteCache.drawObject(i48 >> 4, i17 >> 4, capTextures[i14][i3], g);
                                return;
                            } else {
                                drawDot(i48 >> 4, i17 >> 4, i10, g);
                                return;
                            }
                        }
                        return;
                    case 3:
                        int i51 = i16 + (i10 >> 2) + (i10 >> 5);
                        int i52 = i17 + (i10 >> 2);
                        // Style 3 has two columns of five faces. Each face picks texture 0 to 3
                        // from two bits, which uses 20 bits, followed by one cap bit.
                        for (int i53 = 0; i53 < 5; i53++) {
                            int i54 = i15 & 3;
                            i15 >>= 2;
                            if (faceTextures != null && faceTextures[i14][i54][i3] >= 0) {
                                SpriteCache.drawObject(i51 >> 4, i52 >> 4, faceTextures[i14][i54][i3], g);
                            } else {
                                drawPillar(i51 >> 4, i52 >> 4, i10, g);
                            }
                            // The row step is amplitude >> 3 sixteenths. For amplitude 1024 that
                            // is 128, or 8 pixels.
                            i52 += i10 >> 3;
                        }
                        if (edgeTextures != null && edgeTextures[i14][0][i3] >= 0) {
                            short s3 = edgeTextures[i14][0][i3];
                            int i55 = i16 + (i9 << 3);
                            SpriteCache.drawObject(i55 >> 4, (i17 + (i10 >> 2) + (i10 >> 4)) >> 4, s3, g);
                            SpriteCache.drawObject(i55 >> 4, ((i17 + (i8 << 4)) - (i10 >> 2) - (i10 >> 4)) >> 4, s3, g);
                            SpriteCache.drawObject(i55 >> 4, (i17 + (i8 << 3)) >> 4, s3, g);
                        }
                        int i56 = (((i16 + (i9 << 4)) - (i10 >> 2)) - (i10 >> 5));
                        int i57 = i17 + (i10 >> 2);
                        for (int i58 = 0; i58 < 5; i58++) {
                            int i59 = i15 & 3;
                            i15 >>= 2;
                            if (faceTextures != null && faceTextures[i14][i59][i3] >= 0) {
                                SpriteCache.drawObject(i56 >> 4, i57 >> 4, faceTextures[i14][i59][i3], g);
                            } else {
                                drawPillar(i56 >> 4, i57 >> 4, i10, g);
                            }
                            i57 += i10 >> 3;
                        }
                        int i60 = i15 & 1;
                        if (i60 == 0) {
                            int i62 = i16 + (i9 << 3);
                            if (capTextures != null && capTextures[i14][i3] >= 0) {
                                SpriteCache.drawObject(i62 >> 4, i17 >> 4, capTextures[i14][i3], g);
                                return;
                            } else {
                                drawDot(i62 >> 4, i17 >> 4, i10, g);
                                return;
                            }
                        }
                        return;
                    case 4:
                        int i65 = i16 + (i10 >> 2) + (i10 >> 5);
                        int i66 = i17 + (i10 >> 2);
                        // Style 4 has one column of five faces using 10 bits, edge marks near the
                        // right edge, then a cap bit.
                        for (int i67 = 0; i67 < 5; i67++) {
                            int i68 = i15 & 3;
                            i15 >>= 2;
                            if (faceTextures != null && faceTextures[i14][i68][i3] >= 0) {
                                SpriteCache.drawObject(i65 >> 4, i66 >> 4, faceTextures[i14][i68][i3], g);
                            } else {
                                drawPillar(i65 >> 4, i66 >> 4, i10, g);
                            }
                            i66 += i10 >> 3;
                        }
                        if (edgeTextures != null && edgeTextures[i14][0][i3] >= 0) {
                            short s4 = edgeTextures[i14][0][i3];
                            int i69 = (i16 + (i9 << 4)) - (i9 >> 2);
                            SpriteCache.drawObject(i69 >> 4, (i17 + (i10 >> 2) + (i10 >> 4)) >> 4, s4, g);
                            SpriteCache.drawObject(i69 >> 4, ((i17 + (i8 << 4)) - (i10 >> 2) - (i10 >> 4)) >> 4, s4, g);
                            SpriteCache.drawObject(i69 >> 4, (i17 + (i8 << 3)) >> 4, s4, g);
                        }
                        int i70 = i15 & 1;
                        if (i70 == 0) {
                            int i72 = i16 + (i9 << 3);
                            if (capTextures != null && capTextures[i14][i3] >= 0) {
                                SpriteCache.drawObject(i72 >> 4, i17 >> 4, capTextures[i14][i3], g);
                                return;
                            } else {
                                drawDot(i72 >> 4, i17 >> 4, i10, g);
                                return;
                            }
                        }
                        return;
                    case 5:
                        int i73 = i16 + (i10 >> 3);
                        int i74 = i17 + (i10 >> 2) + (i10 >> 5);
                        // Style 5 starts with a left column of five bars at one bit each. A clear
                        // bit draws bar type 3.
                        for (int i75 = 0; i75 < 5; i75++) {
                            int i76 = i15 & 1;
                            i15 >>= 1;
                            if (i76 == 0) {
                                if (blockCodes != null && blockCodes[i14][3][i3] >= 0) {
                                    SpriteCache.drawObject(i73 >> 4, i74 >> 4, blockCodes[i14][3][i3], g);
                                } else {
                                    drawBar(i73 >> 4, i74 >> 4, 3, i10, g);
                                }
                            }
                            // The row step is (amplitude >> 1) - (amplitude >> 3). For amplitude
                            // 1024 that is 384 sixteenths, or 24 pixels.
                            i74 += (i10 >> 1) - (i10 >> 3);
                        }
                        int i77 = (i16 + (i9 << 4)) - (i10 >> 3);
                        int i78 = i17 + (i10 >> 2) + (i10 >> 5);
                        // Each row reads two 2-bit codes and draws both at the same spot, with
                        // code 3 meaning no bar. Five rows use 20 bits, so 25 bits are used before
                        // the back bits.
                        for (int i79 = 0; i79 < 5; i79++) {
                            int i80 = i15 & 3;
                            int i81 = i15 >> 2;
                            if (i80 < 3) {
                                if (blockCodes != null && blockCodes[i14][i80][i3] >= 0) {
                                    SpriteCache.drawObject(i77 >> 4, i78 >> 4, blockCodes[i14][i80][i3], g);
                                } else {
                                    drawBar(i77 >> 4, i78 >> 4, i80, i10, g);
                                }
                            }
                            int i82 = i81 & 3;
                            i15 = i81 >> 2;
                            if (i82 < 3) {
                                if (blockCodes != null && blockCodes[i14][i82][i3] >= 0) {
                                    SpriteCache.drawObject(i77 >> 4, i78 >> 4, blockCodes[i14][i82][i3], g);
                                } else {
                                    drawBar(i77 >> 4, i78 >> 4, i82, i10, g);
                                }
                            }
                            i78 += (i10 >> 1) - (i10 >> 3);
                        }
                        int i83 = i15 & 1;
                        int i84 = i15 >> 1;
                        if (i83 == 0) {
                            if (i6 == 0) {
                                i16 = ((i16 + (i9 << 4)) + (i9 >> 1));
                            } else {
                                i16 -= i9 >> 1;
                            }
                            int i85 = i17 + (i8 << 3);
                            if (backTextures != null && backTextures[i14][i84 & 1][i3] >= 0) {
                                SpriteCache.drawObject(i16 >> 4, i85 >> 4, backTextures[i14][i84 & 1][i3], g);
                                return;
                            } else {
                                drawStripe(i16 >> 4, i85 >> 4, i10, g);
                                return;
                            }
                        }
                        return;
                    case 6:
                    case 7:
                        int i86 = i16 + (i10 >> 3);
                        int i87 = i17 + (i10 >> 2) + (i10 >> 5);
                        // Styles 6 and 7 use five left bars at one bit each, five centre bars at
                        // two bits each (3 meaning none) and five right bars at one bit each. A
                        // cap bit follows, for 21 bits in all.
                        for (int i88 = 0; i88 < 5; i88++) {
                            int i89 = i15 & 1;
                            i15 >>= 1;
                            if (i89 == 0) {
                                if (blockCodes != null && blockCodes[i14][3][i3] >= 0) {
                                    SpriteCache.drawObject(i86 >> 4, i87 >> 4, blockCodes[i14][3][i3], g);
                                } else {
                                    drawBar(i86 >> 4, i87 >> 4, 3, i10, g);
                                }
                            }
                            i87 += (i10 >> 1) - (i10 >> 3);
                        }
                        int i90 = i16 + (i9 << 3);
                        int i91 = i17 + (i10 >> 2);
                        for (int i92 = 0; i92 < 5; i92++) {
                            int i93 = i15 & 3;
                            i15 >>= 2;
                            if (i93 < 3) {
                                if (blockCodes != null && blockCodes[i14][i93][i3] >= 0) {
                                    SpriteCache.drawObject(i90 >> 4, i91 >> 4, blockCodes[i14][i93][i3], g);
                                } else {
                                    drawBar(i90 >> 4, i91 >> 4, i93, i10, g);
                                }
                            }
                            i91 += (i10 >> 1) - (i10 >> 3);
                        }
                        int i94 = (i16 + (i9 << 4)) - (i10 >> 3);
                        int i95 = i17 + (i10 >> 2) + (i10 >> 5);
                        for (int i96 = 0; i96 < 5; i96++) {
                            int i97 = i15 & 1;
                            i15 >>= 1;
                            if (i97 == 0) {
                                if (blockCodes != null && blockCodes[i14][3][i3] >= 0) {
                                    SpriteCache.drawObject(i94 >> 4, i95 >> 4, blockCodes[i14][3][i3], g);
                                } else {
                                    drawBar(i94 >> 4, i95 >> 4, 3, i10, g);
                                }
                            }
                            i95 += (i10 >> 1) - (i10 >> 3);
                        }
                        int i98 = i15 & 1;
                        if (i98 == 0) {
                            int i99 = i16 + (i9 << 3);
                            if (capTextures != null && capTextures[i14][i3] >= 0) {
                                SpriteCache.drawObject(i99 >> 4, i17 >> 4, capTextures[i14][i3], g);
                                return;
                            } else {
                                drawDot(i99 >> 4, i17 >> 4, i10, g);
                                return;
                            }
                        }
                        return;
                    default:
                        return;
                }
            }
        } else {
            // In the covered case the margin is filled in the tinted colour and no details are
            // drawn.
            g.setColor(tintColor(32, g.getColor()));
            int i99 = baseY2[i + 1];
            int i100 = amplitudes[i + 1];
            int i101 = 0;
            int i102 = 0;
            // The next slice's face is sized with this cell's style bits, not its own, so both
            // rectangles follow one shape rule.
            switch ((effectParams[i2] >> i7) & 7) {
                case 0:
                default:
                    i102 = (i100 >> 3) - (i100 >> 5);
                    i101 = (i100 >> 4);
                    break;
                case 1:
                case 2:
                    i102 = (i100 >> 4);
                    i101 = (i100 >> 4);
                    break;
                case 3:
                    i102 = (i100 >> 4);
                    i101 = (i100 >> 4) + (i100 >> 6);
                    break;
                case 4:
                    i102 = (i100 >> 4);
                    i101 = (i100 >> 4);
                    break;
                case 5:
                    i102 = (i100 >> 3);
                    i101 = (i100 >> 4) + (i100 >> 6);
                    break;
                case 6:
                case 7:
                    i102 = (i100 >> 3);
                    i101 = (i100 >> 4);
                    break;
            }
            int i103 = i99 - i102;
            int i104 = -(cameraLateral >> 8);
            switch (i6) {
                case 0:
                    i104 = (i104 + (leftEdges[i + 1] - (i100 >> i4))) - i101;
                    break;
                case 1:
                    i104 += anchorX2[i + 1] + (i100 >> i4);
                    break;
            }
            // Top band: the part above the next face's top, across this face's full width.
            if (i12 < i103) {
                g.fillRect(i13, i12, i9, i103 - i12);
            }
            // After the top band, one side band is filled. If this face starts at or right of the
            // next face, the band is the part sticking out past the next face's right edge.
            // Otherwise it is the part left of the next face's left edge. For a face at x 10 and a
            // next face at x 20, the band is 10 wide. Only one side is ever filled.
            if (i13 >= i104) {
                if (i13 + i9 > i104 + i101) {
                    g.fillRect(i104 + i101, i12, (i13 + i9) - (i104 + i101), i8);
                    return;
                }
                return;
            }
            g.fillRect(i13, i12, i104 - i13, i8);
        }
    }

    /**
     * Two rectangles spaced i3 >> 7 either side of x, centred vertically on y. For i3 = 1024, each
     * is 12 wide and 21 high, at x - 8 and x + 8.
     */
    private static final void drawPillar(int i, int i2, int i3, Graphics graphics) {
        int i4;
        // The colour follows the theme selectedIndex >> 2. Themes 0 and 1 each have a colour, and
        // all higher themes share the third.
        if ((i4 = selectedIndex >> 2) == 0) {
            graphics.setColor(5005941);
        } else if (i4 == 1) {
            graphics.setColor(11141120);
        } else {
            graphics.setColor(6195891);
        }
        int i5 = (i3 / 80);
        int i6 = (((i3 << 1) / 96));
        int i7 = (i3 >> 7);
        graphics.fillRect(i - i7, i2 - (i6 >> 1), i5, i6);
        graphics.fillRect(i + i7, i2 - (i6 >> 1), i5, i6);
    }

    /**
     * The bar is centred on (i, i2), and type 3 is half as wide. For i4 = 1024 it is 16 by 21, or
     * 8 by 21 for type 3.
     */
    private static final void drawBar(int i, int i2, int i3, int i4, Graphics graphics) {
        int i5;
        if ((i5 = selectedIndex >> 2) == 0) {
            graphics.setColor(5005941);
        } else if (i5 == 1) {
            graphics.setColor(11141120);
        } else {
            graphics.setColor(6195891);
        }
        int i6 = (i4 >> 6);
        int i7 = (((i4 << 1) / 96));
        if (i3 == 3) {
            i6 >>= 1;
        }
        graphics.fillRect(i - (i6 >> 1), i2 - (i7 >> 1), i6, i7);
    }

    /**
     * The stripe starts at x and is centred vertically. For i3 = 1024 it is 8 wide and 64 high.
     */
    private static final void drawStripe(int i, int i2, int i3, Graphics graphics) {
        int i4;
        if ((i4 = selectedIndex >> 2) == 0) {
            graphics.setColor(43520);
        } else if (i4 == 1) {
            graphics.setColor(16711680);
        } else {
            graphics.setColor(170);
        }
        int i5 = (i3 >> 7);
        int i6 = (i3 >> 4);
        graphics.fillRect(i, i2 - (i6 >> 1), i5, i6);
    }

    /**
     * The colour is fixed whatever the theme. For i3 = 1024 this is a 32 by 8 rectangle centred on
     * the point.
     */
    private static final void drawDot(int i, int i2, int i3, Graphics graphics) {
        graphics.setColor(12400);
        int i5 = (i3 >> 5);
        int i6 = (i3 >> 7);
        graphics.fillRect(i - (i5 >> 1), i2 - (i6 >> 1), i5, i6);
    }

    /**
     * Shadow strip for slice i. Its width is amplitude >> i3, its height is amplitude >> 6, and it
     * sits (amplitude * i4) >> i5 above baseY2. It uses the same covering test as drawFaces, with
     * mask i7.
     */
    private static final void drawShadow(Graphics g, int i, int i2, int i3, int i4, int i5, int i6, int i7) {
        int i8 = amplitudes[i];
        int i9 = baseY2[i];
        int i10 = (i8 >> 6);
        int i11 = (i8 >> i3);
        int i12 = i9 - ((i8 * i4) >> i5);
        int i13 = -(cameraLateral >> 8);
        // amplitude >> 16 is zero for any amplitude below 65536.
        int i14 = (i13 + leftEdges[i]) - (i8 >> 16);
        if (i + 1 >= 124 || (flags2[(depthIndices[i + 1] >> 8) & 511] & i7) == 0) {
            g.fillRect(i14, i12, i11, i10);
            return;
        }
        int i15 = amplitudes[i + 1];
        int i16 = baseY2[i + 1];
        int i17 = (i15 >> 6);
        int i18 = i16 - ((i15 * i4) >> i5);
        int i19 = i12 + i10;
        int i20 = i18 + i17;
        // When the next strip reaches at least as low as this one, none of this strip shows.
        if (i19 <= i20) {
            return;
        }
        int i21 = i19 - i20;
        // Only the part below the next strip's bottom is filled. For bottoms at 100 and 94, this
        // is a 6-pixel band starting at y 94.
        g.fillRect(i14, i19 - i21, i11, i21);
    }

    /**
     * The loop runs to dirtyFlags.length but also indexes attempts, so attempts must be at least
     * as long. Both arrays must already exist. Every entry ends up marked dirty.
     */
    public static void reset() {
        bulletIndex = 0;
        for (int i = 0; i < dirtyFlags.length; i++) {
            attempts[i] = 0;
            dirtyFlags[i] = true;
        }
        currentPage = 0;
        frameCounter = 0;
        selectedIndex = 0;
        soundOn = true;
    }

    /**
     * Only entry 3 of checkedFlags is cleared, so the array needs at least four entries. Each
     * alternateShapes row is zeroed over its own length.
     */
    public static void clearCells() {
        checkedFlags[3] = false;
        completed = false;
        for (int i = 0; i < alternateShapes.length; i++) {
            for (int i2 = 0; i2 < alternateShapes[i].length; i2++) {
                alternateShapes[i][i2] = 0;
            }
        }
    }
}
