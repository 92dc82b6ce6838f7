/*
 * Holds one text element's attributes and its TextLayout, and takes any attribute not set locally
 * from an ItemList style. setText ORs the first ten attributes into one flag word and rebuilds the
 * layout at the widget width minus padding, where attribute 11 applies on each side. getWidth and
 * getHeight add that padding back. Setting attribute 6 to 512 sizes the width to the laid-out
 * content.
 */
package com.game.core.ui;

/**
 * UI框架：文字显示组件,每个一个独立的文字显示单元，由TextLayout 提供文本布局
 */
public final class TextWidget {
    public ItemList style = null;//引用记录
    //属性
     public boolean visible = true;
     public int selectedIndex = -1;
     public int focusIndex = -1; //聚焦状态
    //解析
    public TextLayout layout;
    //属性数组, 未设置的属性取style中的值
    public int[] attributes;

    boolean hasFonts = false;
    int [] fontFaces = null;
    int [] fontStyles = null;
    int [] fontSizes = null;
    int [] keys = null;
    int [] values = null;

    public TextWidget () {
    }
    /**
     * 默认布局构造
     * @param aText  : 绘制的文字内容
     * @param w      : 未使用
     * @param s      : 控件的格式化模板,TextWidget采用模板属性作为自身的缺省属性
    */
    public TextWidget (String aText , int w,ItemList s){
        style = s;
        // -1 makes the layout carry no icon.
        setText(aText, -1);
    }
    public TextWidget (String aText , int w, ItemList s,
            int [] pointIndex,int [] pointColors, boolean withFonts,
            int [] faces,int[] styles, int[] sizes,
            int layoutFlags) {
        style = s;
        // The same layoutFlags value goes into attributes 0, 7 and 1, and setText later ORs them
        // into the layout flags.
        setAttr(0, layoutFlags);
        setAttr(7, layoutFlags);
        setAttr(1, layoutFlags);
        if (pointIndex != null) {
            // pointColors must be non-null whenever pointIndex is; the copies keep later changes
            // to the caller's arrays out of the widget.
            keys = new int [pointIndex.length];
            values = new int [pointColors.length];
            System.arraycopy(pointIndex, 0, keys, 0, pointIndex.length);
            System.arraycopy(pointColors, 0, values, 0, pointColors.length);
        }
        hasFonts = withFonts;
        if (hasFonts && faces != null) {
            // styles and sizes must be non-null whenever faces is.
            fontFaces = new int[faces.length];
            System.arraycopy(faces, 0, fontFaces, 0, faces.length);
            fontStyles = new int[styles.length];
            System.arraycopy(styles, 0, fontStyles, 0, styles.length);
            fontSizes = new int[sizes.length];
            System.arraycopy(sizes, 0, fontSizes, 0, sizes.length);
        }
        // w reaches setText as maxFirst, which becomes the layout's icon id.
        setText(aText, w);
    }
    public final int getWidth() {
        int w =    getAttr(10);
        // 属性6为512: 宽度随内容; 属性9为8192: 取模板内容宽度
        if ((getAttr(6) == 512)) {
            // Example: contentWidth 80 and padding 4 give 88.
            if(layout != null) w = layout.contentWidth + (getAttr(11) << 1);
        } else if (style != null && getAttr(9) == 8192) {
            w = style.contentWidth();
        }
        return w;
    }
    public final int getHeight() {
        // Padding applies top and bottom; with no layout the height is the padding alone.
        int h = layout != null ?layout.totalHeight:0;
        return (h + (getAttr(11) << 1));
    }
    public final boolean isSelectable() {
        // Selectable when either index differs from -1.
        if (selectedIndex == -1 && focusIndex == -1) return false;
        return true;
    }
    public final void setAttr(int attrIndex , int value) {
        attributes = ItemList.setFlagValue(attrIndex, value, attributes, 1);
    }
    public final int getAttr(int attrIndex) {
        // A local value wins once its flag is set; with no style, local storage is read even for
        // unset attributes.
        if (style == null || ItemList.isFlagSet(attrIndex, attributes)){
            return ItemList.readValue(attrIndex, attributes,1);
        } else {
            return ItemList.readValue(attrIndex, style.styleFlags, 1);
        }
    }
    //重设文字内容
    public final void setText(String text, int maxFirst) {
        if (text == null) text = "";
        // Hiding the layout stops getWidth from using the old content width when attribute 6 is
        // 512, so it falls back to attribute 10.
        TextLayout back = layout;
        layout = null;
        //获取宽度前先释放布局
        int ww = getWidth();
        layout = back;
        ww -= getAttr(11) << 1;
        int flag = 0;
        //框架默认解析
        for (int i = 0; i < 10; i++) {
            flag |= getAttr(i);
        }
        // maxFirst is passed as the icon id; a negative value means no icon.
        layout = new TextLayout(text, ww, flag, maxFirst);
    }
}
