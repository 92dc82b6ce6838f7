package com.game.render;

import com.game.core.Scene;
import com.game.core.SpriteCache;
import javax.microedition.lcdui.Graphics;

public final class GameState extends Scene {
    public static byte mode2 = 0;

    private static int[] leftEdges =  new int[124];
    private static int[] anchorX2 = new int[124];
    private static int[] depthIndices = new int[124];
    private static int[] heights = new int[124];
    private static int[] amplitudes = new int[124];
    private static short[] baseY2 = new short[124];
    private static int[] flags2 = new int[512];
    private static int[] drawMetrics = new int[10];
    private static int[] comboTable = new int[8];

    private static final int[] curve = {128, 89, 64, 38, 25, 38, 64, 89, 128};
    private static final int[] bgColors;

    private static int cameraLateral = 0;
    private static short[] pieceCodes;
    public static int selectedIndex = 0;
    /**
     * Centres the sprite on (x, y) using values 0 and 1 as width and height, then shifts it by
     * values 2 and 3.
     */
    private static void drawCenteredSprite(int x, int y, int spriteId, Graphics g){
        int w = SpriteCache.readValue(spriteId, 0);
        int h = SpriteCache.readValue(spriteId, 1);
        SpriteCache.drawObject(x-(w>>1)+SpriteCache.readValue(spriteId,2),
                            y-(h>>1)+SpriteCache.readValue(spriteId,3), spriteId, g);
    }
    /**
     * Scales each RGB channel by factor/64 and drops alpha, so 64 keeps the colour and 32 halves
     * it (0x70 at 32 gives 0x38). A channel stays within 0..255 only while factor is at most 64.
     */
    private final static int tintColor(int factor, int color){
        return (((color>>>16)&0xFF)*factor>>6)<<16|(((color>>>8)&0xFF)*factor>>6)<<8|(((color>>>0)&0xFF)*factor>>6);
    }

    private final static void drawConnectedBars(int x1, int x2, int flags, int shade, int baseY, Graphics g){
        int barW = drawMetrics[9];
        int barH = drawMetrics[3]-drawMetrics[6];
        int capW = drawMetrics[6];
        int capH = drawMetrics[9];
        g.setColor(tintColor(shade, 0x707070));
        // Flag bit 0x1000000 selects the left edge x1; otherwise the bar hangs off the right edge
        // x2.
        if((flags&0x1000000)!=0) {
            // left
            g.fillRect(x1-barW, baseY-barH, barW, barH);
            g.fillRect(x1-(barW>>1)-(capW>>1),baseY-barH+capH,capW,capH);
            int px=x1-(barW>>1)-(capW>>1)+capH, py=baseY-barH+capH;
            // A negative stored y means there is no previous point, so no line is drawn. Each call
            // then records its point, so the next call joins to it. Slots 0..3 serve the left side
            // and 4..7 the right.
            if(comboTable[1]>=0) g.drawLine(px,py, comboTable[0], comboTable[1]);
            comboTable[0]=px;comboTable[1]=py;
            int qx=x1-(barW>>1)+(capW>>1)-capH;
            if(comboTable[3]>=0) g.drawLine(qx,py, comboTable[2], comboTable[3]);
            comboTable[2]=qx;comboTable[3]=py;
        } else {
            // right
            g.fillRect(x2,baseY-barH,barW,barH);
            g.fillRect(x2+(barW>>1)-(capW>>1),baseY-barH+capH,capW,capH);
            int px=x2+(barW>>1)-(capW>>1)+capH, py=baseY-barH+capH;
            if(comboTable[5]>=0) g.drawLine(px,py, comboTable[4], comboTable[5]);
            comboTable[4]=px;comboTable[5]=py;
            int qx=x2+(barW>>1)+(capW>>1)-capH;
            if(comboTable[7]>=0) g.drawLine(qx,py, comboTable[6], comboTable[7]);
            comboTable[6]=qx;comboTable[7]=py;
        }
    }
    /**
     * The two white marks sit a quarter of capW either side of the bar centre, so both sides are
     * drawn mirrored.
     */
    private final static void drawMirroredMarks(int x1, int x2, int flags, int shade, int baseY, Graphics g){
        int barW = drawMetrics[8];
        int barH = drawMetrics[3]-drawMetrics[5];
        int capW = drawMetrics[5];
        int capH = drawMetrics[8];
        int markW = drawMetrics[6];
        int markH = drawMetrics[8];
        g.setColor(tintColor(shade, 0x707070));
        if((flags&0x40)!=0) {
            int centerX=x1-drawMetrics[8];
            // left
            g.fillRect(centerX-barW, baseY-barH, barW, barH);
            g.fillRect(centerX-(barW>>1)-(capW>>1),baseY-barH-(capH>>1),capW,capH);
            g.setColor(0xffffff);
            g.fillRect(centerX-(barW>>1)-(capW>>2)-(markW>>1)-(markW>>2),baseY-barH-(capH>>1)+(markH>>1),markW,markH);
            g.fillRect(centerX-(barW>>1)+(capW>>2)-(markW>>1)+(markW>>2),baseY-barH-(capH>>1)+(markH>>1),markW,markH);
        } else {
            int centerX=x2+drawMetrics[8];
            // right
            g.fillRect(centerX,baseY-barH,barW,barH);
            g.fillRect(centerX+(barW>>1)-(capW>>1),baseY-barH-(capH>>1),capW,capH);
            g.setColor(0xffffff);
            g.fillRect(centerX+(barW>>1)-(capW>>2)-(markW>>1)-(markW>>2),baseY-barH-(capH>>1)+(markH>>1),markW,markH);
            g.fillRect(centerX+(barW>>1)+(capW>>2)-(markW>>1)+(markW>>2),baseY-barH-(capH>>1)+(markH>>1),markW,markH);
        }
    }
    private final static void drawSegmentBars(int x1, int x2, int flags, int shade, int baseY, int idx, Graphics g){
        int barW = drawMetrics[8];
        int barH = drawMetrics[3]-drawMetrics[5];
        int slant = drawMetrics[4];
        int capH = drawMetrics[8];
        int markW = drawMetrics[7];
        int markH = drawMetrics[5];
        g.setColor(tintColor(shade, 0x707070));
        if((flags&0x100)!=0) {
            g.fillRect(x1-barW,baseY-barH,barW,barH);
            g.fillRect(x1-barW,baseY-barH,slant,capH);
            g.setColor(tintColor(shade, 0x202020));
            g.fillRect(x1-barW+slant-markW-(markW>>2),baseY-barH-(markH>>1),markW,markH);
        } else {
            g.fillRect(x2,baseY-barH,barW,barH);
            g.fillRect(x2+barW-slant,baseY-barH,slant,capH);
            g.setColor(tintColor(shade, 0x202020));
            g.fillRect(x2+barW-slant+(markW>>2),baseY-barH-(markH>>1),markW,markH);
            // up to three piece sprites stacked below the mark, y kept in quarter pixels
            int y = (baseY-barH-(markH>>1)<<2)+markH;
            int x = x2+barW-slant+(markW>>2)+(markW>>1);
            for (int k=0;k<3;k++){
                short code;
                // Codes are laid out in rows of seven, one row per stacked slot. A negative code
                // leaves that slot empty.
                if((code=pieceCodes[0+k*7+idx])>=0) SpriteCache.drawObject(x, y>>2, code, g);
                y+=markH;
            }
        }
    }
    private final static void drawColumn(int kind, int column, int flags, int x1, int x2, int flagsHi, int shade, boolean erase, Graphics g, int extra){
        short top = baseY2[column];
        int rows = 2;
        // Flag bit 0x400000 raises the shadow to three rows instead of two.
        if((flagsHi&0x400000)!=0) rows = 3;
        // The dark backing is cleared only in the low band (selectedIndex below 4) and the high
        // band (8 and up).
        if(erase&&(((selectedIndex)<(4))||((selectedIndex)>=(8)))) {
            int mul=3;
            int shift=5;
            if((selectedIndex)>=(8)) {
                mul=1;
                shift=3;
            }
            // Height is amp*3/32 in the low band and amp/8 in the high band, e.g. amp 320 gives 30
            // or 40.
            int h = amplitudes[column]*mul>>shift;
            g.setColor(0);
            g.fillRect(x1,top-h,x2-x1,h);
        }
        // The low nibble of flags picks the base colour, so bgColors needs at least 16 entries.
        // Nibble 11 also adds the white highlight below.
        g.setColor(tintColor(shade, bgColors[flags&0xf]));
        if(kind==0) {
            if(((selectedIndex)<(4))) {
                drawStepBars(g, column, 3, 5, 6, 16, 2, 0);
            } else if(((selectedIndex)<(8))) {
                drawStepBars(g, column, 1, 5, 6, 16, 2, 0);
                if((flags&0xf)==11) {
                    int gapX = drawMetrics[1]-drawMetrics[4];
                    int y = (top<<4)-gapX>>4;
                    int h = gapX>>4;
                    g.setColor(0xffffff);
                    // drawMetrics here are in 1/16 pixel, so x is scaled up by 16, offset, then
                    // scaled back.
                    int x = ((x1)<<(4))-drawMetrics[2]>>(4);
                    // Keeps the highlight at least one pixel wide when the metrics round to zero.
                    int w; if((w=drawMetrics[2]+drawMetrics[5]>>(4))<=0)w=1;
                    g.fillRect(x,y,w,h);
                }
            } else {
                drawStepBars(g, column, 1, 3, 6, 16, 2, 0);
                if((flags&0xf)==11) {
                    int gapX = (drawMetrics[0]<<1)-drawMetrics[5];
                    int y = (top<<4)-gapX>>4;
                    int h = gapX>>4;
                    g.setColor(0xffffff);
                    int x = ((x1)<<(4))-drawMetrics[2]>>(4);
                    int w; if((w=drawMetrics[2]+drawMetrics[5]>>(4))<=0)w=1;
                    g.fillRect(x,y,w,h);
                }
            }
        } else if(kind==1) {
            if(((selectedIndex)<(4))) {
                drawStepBars(g, column, 3, 5, 6, 16, 2, 1);
            } else if(((selectedIndex)<(8))) {
                drawStepBars(g, column, 1, 5, 6, 16, 2, 1);
                if((flags&0xf)==11) {
                    int gapX = drawMetrics[1]-drawMetrics[4];
                    int y = (top<<4)-gapX>>4;
                    int h = gapX>>4;
                    g.setColor(0xffffff);
                    int x = ((x2)<<(4))-drawMetrics[5]>>(4);
                    int w; if((w=drawMetrics[2]+drawMetrics[5]>>(4))<=0)w=1;
                    g.fillRect(x,y,w,h);
                }
            } else {
                drawStepBars(g, column, 1, 3, 6, 16, 2, 1);
                if((flags&0xf)==11) {
                    int gapX = (drawMetrics[0]<<1)-drawMetrics[5];
                    int y = (top<<4)-gapX>>4;
                    int h = gapX>>4;
                    g.setColor(0xffffff);
                    int x = ((x2)<<(4))-drawMetrics[5]>>(4);
                    int w; if((w=drawMetrics[2]+drawMetrics[5]>>(4))<=0)w=1;
                    g.fillRect(x,y,w,h);
                }
            }
        } else {
            if(((selectedIndex)<(4))) {
                drawShadow(g, column, 6, rows, 3, 5, 16, 2);
                if((flags&0xf)==11) {
                    int x = ((x1+(heights[column]>>3))<<(4))-drawMetrics[0]>>(4);
                    int y = ((top<<3)-drawMetrics[2]*3+drawMetrics[3])>>(3);
                    g.setColor(0xffffff);
                    g.fillRect(x,y,drawMetrics[3],drawMetrics[7]);
                }
            } else if(((selectedIndex)>=(8))) {
                drawShadow(g, column, 6, rows, 1, 3, 16, 2);
            }
        }
    }
    private final static void drawStepBars(Graphics g, int index, int mul, int shift, int shift2, int spare, int mask, int mode){
        int amp;
        short top = baseY2[index];
        // With mul 3, shift 5 and shift2 6, amp 640 gives a bar 60 high and 10 wide.
        int barH = (amp=amplitudes[index])*mul>>shift;
        int barW = amp>>shift2;
        int y = top-barH;
        // cameraLateral is in 1/256 pixel, and every column is shifted left by it.
        int x = -(cameraLateral>>(8));
        switch(mode){
            case 0:x+=leftEdges[index]-(amp>>(16))-barW;break;
            case 1:x+=anchorX2[index]+(amp>>(16));break;
            case 2:x+=leftEdges[index]+(amplitudes[index]>>(3))-(amplitudes[index]>>(7));break;
        }
        // when the next column is flagged with the mask, draw only the parts not covered by it
        if(++index<124&&(flags2[depthIndices[index]>>(8)&0x1ff]&mask)!=0) {
            int nextAmp = amplitudes[index];
            int nextTop = baseY2[index];
            int nextH = nextAmp*mul>>shift;
            int nextW = nextAmp>>shift2;
            int nextY = nextTop-nextH;
            int nextX = -(cameraLateral>>(8));
            switch(mode){
                case 0:nextX+=leftEdges[index]-(nextAmp>>(16))-nextW;break;
                case 1:nextX+=anchorX2[index]+(nextAmp>>(16));break;
                case 2:nextX+=leftEdges[index]+(amplitudes[index]>>(3))-(amplitudes[index]>>(7));break;
            }
            // Strip of this bar above the next column's top.
            if(y < nextY)
                g.fillRect(x,y,barW,nextY-y);
            // Only one side strip is drawn: the overhang past the next column's right edge when
            // this bar starts at or after it, otherwise the part left of it at full height.
            if(x >= nextX) {
                if(x+barW>nextX+nextW)
                    g.fillRect(nextX+nextW,y,x+barW-(nextX+nextW),barH);
            } else {
                g.fillRect(x,y,nextX-x,barH);
            }
        } else {
            g.fillRect(x,y,barW,barH);
        }
    }

}
