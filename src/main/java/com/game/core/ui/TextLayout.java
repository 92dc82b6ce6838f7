/*
 * Wraps a string into lines that fit a pixel width and draws them, either beside or above an icon
 * sprite taken from SpriteCache. The constructor reads the icon size and picks the top offset. It
 * then calls wrapText to fill lines and contentWidth, and finally sets the icon and text x
 * positions from the alignment bits. paintRange relies on all of these fields. The flags word
 * packs the options: bits 0–1 set alignment (0 left, 1 right, 2 centre), 0xc sets icon placement
 * (4 right, 8 centred), 0x20 puts text beside the icon, 0x40 selects bold, 0x80/0x100 select a
 * shadow or outline, and 0x200 sets the overflow width.
 */
package com.game.core.ui;

import com.game.core.SpriteCache;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * TextLayout 文字布局: 按宽度折行, 并绘制文字和图标
 */
public final class TextLayout  {
    /**
     * Font used when the 0x40 bold bit is clear.
     */
    public static final Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN , Font.SIZE_SMALL);
    /**
     * Medium size, so bold text is larger than plainFont.
     */
    private static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL , Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * Break points: '#' forces a new line, a space ends a word and is left out when a line stops
     * on it, and '-' stays on the line it ends.
     */
    private static final char [] breakChars = {'#', ' ', '-'};
    public final String [] lines;//文字解析结果
    public Font font;
    public final int imageId;
    private int flags;
    private int iconX;
    private int iconY;
    private int textX;
    private final int iconHeight;
    //内部使用
    private int topOffset = 0;
    /**
     * Count of wrapped lines narrowed to sit beside the icon; wrapText counts them and the centred
     * case uses them to find the widest beside-icon line.
     */
    private int visibleLines = 0;
    /**
     * Widest accepted line in pixels, set by wrapText; overflowX takes it when bit 0x200 is set,
     * and TextWidget uses it for content-sized width.
     */
    public int contentWidth = 0;
    /**
     * Right edge for right-aligned lines that are not beside the icon.
     */
    public final int overflowX;
    public final int totalHeight;//文字总高度(含顶部偏移),不小于图标高度
    /**
     * Flags 0 and icon -1: left aligned, plain font, no shadow, no icon.
     */
    public TextLayout (String text , int w) {
        this(text, w, 0, -1);
    }
    public TextLayout (String text , int w,  int alignRequest) {
        this(text, w, alignRequest, -1);
    }
    public TextLayout (String text ,  int w, int alignRequest, int icon) {
        Vector lns = new Vector(2);
        imageId = icon;
        flags   = alignRequest;
        int iconWidth = 0;

        // 0x40: 粗体
        if ((flags & 0x40) == 0) font = plainFont;
        else font = boldFont;
        if (imageId >= 0) {
            // SpriteCache value 1 is taken as the icon height and value 0 as its width.
            iconHeight = SpriteCache.readValue(imageId, 1);
            iconWidth = SpriteCache.readValue(imageId, 0);
        }
        else iconHeight = 0;
        //调整偏移量
        if (w <= iconWidth
                || (flags & 0x20) == 0
                || (flags & 0xc) == 8)
            topOffset  = iconHeight;//offset对齐
        //文本解析
        if (text != null && text.length() != 0) {
            // topOffset equals the icon height when the width cannot hold the icon, when bit 0x20
            // is clear, or when the icon is centred, so the text starts below the icon; wrapText
            // reads topOffset, so it must be set before this call.
            wrapText(text, w, lns, iconWidth);
            lines = new String [lns.size()];
            for (int i = 0 ; i < lines.length ; i++)
                lines[i] =  (String) lns.elementAt(i);
        } else
            lines = new String[0];
        // 解析icon和text基准线偏移
        iconX = textX = 0;
       if (imageId >= 0) {
            // Icon x stays 0 when the placement bits are clear, is centred for 8 and right-aligned
            // for other values such as 4; with w=100 and iconWidth=20 that gives 40 or 80.
            if ((flags & 0xc) != 0) {
                iconX = (flags & 0xc) == 8 ?
                        (w - iconWidth) >> 1 : (w - iconWidth);
            }
            // Text x per alignment: left text beside a left icon starts 5 px past it, right text
            // anchors at w or 5 px left of a right-side icon, and centred text beside the icon
            // centres icon, gap and widest line as one block.
            switch (flags & 3) {
                case 0:
                    if ((flags & 0x20) == 0x20 && (flags & 0xc) == 0)
                        textX = iconWidth + 5;
                    break;
                case 1:
                    textX = w;
                    if ((flags & 0x20) == 0x20 ) {
                        if((flags & 0xc) == 4)
                            textX = iconX - 5;
                    }
                    break;
                case 2:
                    if ((flags & 0x20) == 0x20 ) {
                        int widestLine = 0;
                        int len;
                        for (int i = 0; i < visibleLines; i++) {
                            len = font.stringWidth(lines[i]);
                            if (len > widestLine) widestLine = len;
                        }
                        if((flags & 0xc) == 0) {
                            int ww = iconWidth + 5 + widestLine;
                            iconX = (w - ww) >> 1;
                            textX = iconX + iconWidth + 5;
                        }
                        // Mirror image for a right-side icon: the same numbers give offset 17,
                        // iconX=63 and textX=58, and paintRange draws this text right-anchored.
                        if((flags & 0xc) == 4) {
                            int ww = iconWidth + 5 + widestLine;
                            int offset = (w - ww) >> 1;
                            iconX = w - iconWidth - offset;
                            textX = iconX - 5;
                        }
                    }
                    break;
                default:
            }
            //icon微调
            iconX += SpriteCache.readValue(imageId , 2);//OffsetX
            iconY = SpriteCache.readValue(imageId , 3);//OffsetY
        }
        //属性
        if ((flags & 0x200) == 0x200) overflowX = contentWidth;
        else overflowX = w;
        //高度
        totalHeight  = Math.max(lines.length * font.getHeight() + topOffset, iconHeight);
    }

    /**
     * 简单布局
     * @param text
     * @param w
     * @param lns
     * @param iconWidth
     */
    private final void wrapText (String text , int w , Vector lns , int iconWidth){
        // Greedy wrap: each outer pass builds one line from st, adding words while the run from st
        // to the word end stays narrower than the limit; mark is where the next word starts and
        // lineEnd is where the line's text stops.
        char [] cs = text.toCharArray();
        int lineWidth = 0 , st = 0, end = 0, regionEnd = 0, firstwordlimit = 0,totalWidth = 0;
        int lineEnd = 0, lineCount = 0;
        boolean done = false;
        int maxWidth = 0;
        for (int mark = 0; mark  < cs.length;) {
            int maxLineWidth;
            // 与图标并排的行需扣除图标宽度和间距
            if ((flags & 0xc) != 8
                    && (flags & 0x20) == 0x20
                    && (topOffset + lineCount * font.getHeight() < iconHeight )){
                maxLineWidth = w - iconWidth - 5 ;
                visibleLines++;
            } else maxLineWidth = w;
            // A line takes at least one character, however narrow the width.
            if (maxLineWidth < 1) maxLineWidth = 1;
            st = mark; lineWidth = 0; done = false;regionEnd = mark;
            firstwordlimit = 0;
            while (lineWidth < maxLineWidth && mark < cs.length) {
                // 解析规则
                done = false;
                // Scan from mark for the next break character: regionEnd is its index, and end is
                // that index too except for '-', which is kept on the line; with no break, both
                // become the text length.
                for (int i = mark; i < cs.length; ++i) {
                    for (int j = 0; j < breakChars.length; ++j) {
                        if (cs[i] == breakChars[j]) {
                            regionEnd = i;
                            end = i;
                            if (j == 2) end ++;
                            done = true;
                            break;
                        }
                    }
                    if (!done && cs.length == i + 1) {
                        regionEnd = i + 1;
                        end = i + 1;
                        done = true;
                    }
                    if (done)  {
                        done = false;
                        break;
                    }
                }
                // 行宽限制
                if ((totalWidth = font.charsWidth(cs, st, end - st)) < maxLineWidth) {
                    mark = regionEnd;
                    lineEnd = end;
                    lineWidth = totalWidth;
                    if(maxWidth < totalWidth) maxWidth = totalWidth;
                    // mark moves past the break character, so a space or '#' is not carried into
                    // the next line.
                    firstwordlimit++;mark++;
                    // A '#' right after the word ends the line at once by filling lineWidth.
                    if (end < cs.length && cs[end] == '#')  {
                        lineWidth = maxLineWidth;
                    }
                } else {
                    // 第一个单词太长了
                    if (firstwordlimit == 0) {
                        // Cuts an over-long first word to the most characters narrower than the
                        // limit, at least one, so every pass advances; if 7 characters are the
                        // first to reach the limit, 6 are kept.
                        int i = st;
                        while (font.charsWidth(cs, st , i - st) < maxLineWidth) i++;
                        i--;
                        if (i <= st) i = st + 1;
                        lineEnd = mark = i;
                    }
                    // A later word that does not fit is kept for the next line, because mark still
                    // points at it.
                    break;
                }
            }
            if(contentWidth < maxWidth)  contentWidth = maxWidth;
            lns.addElement(String.valueOf(cs , st , lineEnd - st));
            lineCount++;
            // Sleeps 1 ms per line, giving other threads a turn during long wraps.
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
            }
        }
        //如果文字是以#结束,添加空行
        if (cs[cs.length - 1] == '#')  lns.addElement("");
    }
    /**
     * 重绘文字行
     * @param g
     * @param x          : 屏幕左上角x
     * @param y          : 屏幕左上角y
     * @param textColor  : 文字颜色
     * @param bkColor    : 文字阴影色
     * @param startLine  : 绘制起始行
     * @param endLine    : 绘制结束行
     * @param drawObject : 绘制图标
     */
    public final void paintRange(Graphics g, int x, int y,
                                 int textColor,int bkColor,
                                 int startLine, int endLine,
                                 boolean drawObject) {
        g.setFont(font);
        int displayX = x;
        int baseline = 0;
        int besideIcon = 0;
        int anchor = Graphics.LEFT;
        // Read as dy=outline[ix], dx=outline[ix+1], giving (dx,dy) = (-1,0), (0,-1), (1,0), (0,1)
        // for the four outline copies.
        int [] outline = new int[]{0, -1, 0, 1, 0};
        boolean moreGamesLine = false;
         // An empty or out-of-range request returns before anything is drawn, including the icon.
         if (lines == null || (startLine >= endLine) || startLine < 0|| endLine > lines.length) return;
        // First top is topOffset plus the skipped lines, so a range drawn alone lands where it
        // would in a full paint.
        baseline = topOffset + startLine * font.getHeight();// 初始化基线
        for (int i = startLine; i < endLine; i++) {
            // A line counts as beside the icon while its top is above the icon height.
            besideIcon = baseline < this.iconHeight ? 1 : 0;
            if((flags & 3) == 2
                && besideIcon == 0) {
                displayX = x;
            } else {
                // 绘制起始x各种位置
                switch (flags & 3) {
                    case 0:
                        anchor = Graphics.LEFT;
                        displayX = x + (besideIcon != 0?textX:0);
                        break;
                    case 1:
                        // Right-aligned lines beside the icon end at textX; lines below it end at
                        // overflowX, which is w, or contentWidth when 0x200 is set.
                        displayX = x + (besideIcon != 0?textX:overflowX);
                        anchor = Graphics.RIGHT;
                        break;
                    case 2:
                        displayX = x + textX;
                        anchor = (flags & 0xc) == 0 ? Graphics.LEFT : Graphics.RIGHT;
                        break;
                    default:
                        continue;
                }
            }
            // A line whose text is exactly 更多游戏 is drawn red for both its shadow and its text.
            if (lines[i].equals("更多游戏")) moreGamesLine = true;
            else moreGamesLine = false;

            if (moreGamesLine) g.setColor(0xff0000);
            else g.setColor(bkColor);
            // 绘制文字阴影
            switch (flags & 0x180) {
                case 0x80:
                    g.drawString(lines[i], displayX + 1, y + baseline + 1, Graphics.TOP | anchor);
                    break;
                case 0x100:
                    int ix = 0;
                    while(ix < 4) {
                        g.drawString(lines[i], displayX + outline[ix + 1], y + baseline + outline[ix], Graphics.TOP | anchor);
                        ix++;
                    }
                    break;
                default:
            }
            if (moreGamesLine) g.setColor(0xff0000);
            else g.setColor(textColor);
            // The main text is drawn after the shadow so it sits on top.
            g.drawString(lines[i], displayX , y + baseline , Graphics.TOP | anchor);
            baseline += font.getHeight();
        }
        //绘制Icon
        if (drawObject && imageId >= 0)
            SpriteCache.drawObject(x + iconX, y + iconY, imageId, g);
    }
    /**
     * Draws every line and then the icon.
     */
    public final void paint(Graphics g, int x, int y,
                   int textColor,int bkColor)
    {
        if (lines != null) paintRange(g, x, y, textColor, bkColor, 0, lines.length, true);
    }
}
