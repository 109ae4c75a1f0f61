/*
 * Holds the look the screens share: fonts, spacing sizes and one colour for each role, each read
 * through a getter. A new Theme starts from built-in defaults, and forPalette copies one row of
 * the palettes table over the colours. drawGradient is a static helper that fills a rectangle line
 * by line with a blend of two colours.
 */
package lib.com.sp.common.gui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One instance is handed to ScreenCanvas.setTheme, which also passes it to Widget. Fields are set
 * only in the constructor and forPalette, so a Theme does not change once it is built.
 */
final public class Theme {
    // color palettes 
    public final static int[][] palettes = new int[][] {
                                                        {
                                                         0xffffff, // background color      0
                                                         0x7F9FFF, // accent color          1
                                                         0x80, // outline color             2
                                                         0x000000, // shadow color          3
                                                         0x000000, // highlight color       4
                                                         0x80, // selection background      5
                                                         0xff8333, // warning color         6
                                                         0xc0c0c0, // panel color           7
                                                         0x5A79BD, // secondary color       8
                                                         0xe6e6e6, // text color            9
                                                         0x808080, // disabled color        10
                                                         0x0, // title text color           11
                                                         0x7F9FFF, // not read              12
                                                         0x0, // icon color                 13
                                                         0x5A79BD, // scroll color          14
                                                         0xc0c0c0, // grid color            15
                                                         0xffc519 // fill color             16
                                                        },
                                                        {
                                                         0xffffff,
                                                         0xffc519,
                                                         0xD07000,
                                                         0x000000,
                                                         0x0,
                                                         0x80,
                                                         0x5A79BD,
                                                         0xe6e6e6,
                                                         0xB28500,
                                                         0xe6e6e6,
                                                         0x802020,
                                                         0,
                                                         0,
                                                         0,
                                                         0xB28500,
                                                         0xe6e6e6,
                                                         0xABCAFE
                                                        },
                                                        {
                                                         0xffffff,
                                                         0xBFFF7F,
                                                         0x008000,
                                                         0x000000,
                                                         0x0,
                                                         0x80,
                                                         0x00B12C,
                                                         0xc0c0c0,
                                                         0x00A700,
                                                         0xe6e6e6,
                                                         0x808080,
                                                         0,
                                                         0x7F9FFF,
                                                         0,
                                                         0x008000,
                                                         0xe6e6e6,
                                                         0xFFEBB2
                                                        },
                                                        {
                                                         0x000000,
                                                         0xE0E0E0,
                                                         0x606060,
                                                         0x000000,
                                                         0xffffff,
                                                         0x00,
                                                         0xffc519,
                                                         0xDEDEDE,
                                                         0xF0F0F0,
                                                         0x606060,
                                                         0x606060,
                                                         0xffffff,
                                                         0xF5F5F5,
                                                         0x0,
                                                         0xBFBFBF,
                                                         0x5F5F5F,
                                                         0x0
                                                        }
    };

    // margins
    private int marginLeft = 6;
    /**
     * Subtracted together with itemSpacing from the screen width in ScreenCanvas.getContentWidth.
     */
    private int marginTop = 0;
    private int itemSpacing = 7;

    // height and width of various coponents
    private int titleHeight = 24;
    /**
     * Also the height of the progress bar from createProgressBar; together with titleHeight the content
     * area loses 56 px.
     */
    private int menuHeight = 32;

    private int scrollbarWidth = 6;
    /**
     * This 6 is replaced in the constructor by the label font height plus 8.
     */
    private int lineHeight = 6;

    // fonts
    private Font symbolFont;
    /**
     * Filled in the constructor from system fonts, so their pixel sizes depend on the device.
     */
    private Font smallFont;
    private Font bodyFont;
    private Font boldFont;

    // default font
    private Font labelFont;

    // colors
    private int backgroundColor = 0xffffff;
    /**
     * These defaults apply when forPalette gets an index outside the table. They match row 0 in
     * every slot except warningColor and fillColor.
     */
    private int accentColor = 0x7F9FFF;
    private int outlineColor = 0x80;
    private int shadowColor = 0x000000;
    private int highlightColor = 0x000000;
    private int selectionColor = 0x80;
    private int warningColor = 0xff8000;
    private int panelColor = 0xc0c0c0;
    private int secondaryColor = 0x5A79BD;
    private int textColor = 0xe6e6e6;
    private int disabledColor = 0x808080;
    private int titleTextColor = 0x0;
    private int iconColor = 0x0;
    private int scrollColor = 0x5A79BD;
    private int gridColor = 0xc0c0c0;
    private int fillColor = 0xffffff;

    // constructor
    public Theme() {
        this.symbolFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        this.bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        this.boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        this.smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        // Example: a label font 20 px high gives a line height of 28.
        this.lineHeight = this.labelFont.getHeight() + 8;
    }

    // construct for palette
    public static Theme forPalette(final byte paletteIndex) {
        // An index out of range returns the defaults. Each row holds 17 colours in the
        // slot order labelled in the first row.
        Theme theme = new Theme();
        // Only rows 0 to 3 exist, so a byte index that is negative or is 4 or more keeps the
        // defaults.
        if (paletteIndex > -1 && paletteIndex < Theme.palettes.length) {
            theme.backgroundColor = Theme.palettes[paletteIndex][0];
            theme.accentColor = Theme.palettes[paletteIndex][1];
            theme.outlineColor = Theme.palettes[paletteIndex][2];
            theme.shadowColor = Theme.palettes[paletteIndex][3];
            theme.highlightColor = Theme.palettes[paletteIndex][4];
            theme.selectionColor = Theme.palettes[paletteIndex][5];
            theme.warningColor = Theme.palettes[paletteIndex][6];
            theme.panelColor = Theme.palettes[paletteIndex][7];
            theme.secondaryColor = Theme.palettes[paletteIndex][8];
            theme.textColor = Theme.palettes[paletteIndex][9];
            theme.disabledColor = Theme.palettes[paletteIndex][10];
            theme.titleTextColor = Theme.palettes[paletteIndex][11];
            // slot 12 is skipped
            theme.iconColor = Theme.palettes[paletteIndex][13];
            theme.scrollColor = Theme.palettes[paletteIndex][14];
            theme.gridColor = Theme.palettes[paletteIndex][15];
            theme.fillColor = Theme.palettes[paletteIndex][16];
        }
        return theme;
    }

    // get fill color
    public final int getFillColor() {
        return this.fillColor;
    }

    // return disabled color
    public final int getDisabledColor() {
        return this.disabledColor;
    }

    // get panel color
    public final int getPanelColor() {
        return this.panelColor;
    }

    // return text color
    public final int getTextColor() {
        return this.textColor;
    }

    // return outline color
    public final int getOutlineColor() {
        return this.outlineColor;
    }

    // get grid color
    public final int getGridColor() {
        return this.gridColor;
    }

    // get secondary color
    public final int getSecondaryColor() {
        return this.secondaryColor;
    }

    // get shadow color
    public final int getShadowColor() {
        return this.shadowColor;
    }

    // return title text color
    public final int getTitleTextColor() {
        return this.titleTextColor;
    }

    // return symbol font
    public final Font getSymbolFont() {
        return this.symbolFont;
    }

    // return body font
    public final Font getBodyFont() {
        return this.bodyFont;
    }

    // return small font
    public final Font getSmallFont() {
        return this.smallFont;
    }

    // return bold font
    public final Font getBoldFont() {
        return this.boldFont;
    }

    // return margin-left
    public final int getMarginLeft() {
        return this.marginLeft;
    }

    //  return margin-top
    public final int getMarginTop() {
        return this.marginTop;
    }

    // return item-spacing
    public final int getItemSpacing() {
        return this.itemSpacing;
    }

    //  return title-height
    public final int getTitleHeight() {
        // Also the height of the strip that ScreenCanvas.paintBanner fills for the marquee and
        // banner.
        return this.titleHeight;
    }

    //  return menu-height
    public final int getMenuHeight() {
        return this.menuHeight;
    }

    //  return accent-color
    public final int getAccentColor() {
        return this.accentColor;
    }

    // return highlight color
    public final int getHighlightColor() {
        return this.highlightColor;
    }

    //  return selection color
    public final int getSelectionColor() {
        return this.selectionColor;
    }

    // return background-color
    public final int getBackgroundColor() {
        return this.backgroundColor;
    }

    //  return warning-color
    public final int getWarningColor() {
        return this.warningColor;
    }

    //  return icon color
    public final int getIconColor() {
        return this.iconColor;
    }

    //  return scrollbar color
    public final int getScrollColor() {
        return this.scrollColor;
    }

    //  return label font
    public final Font getLabelFont() {
        return this.labelFont;
    }

    //  return scrollbar-width
    public final int getScrollbarWidth() {
        return this.scrollbarWidth;
    }

    //  return line-height
    public final int getLineHeight() {
        // Derived from the label font in the constructor, not a fixed default.
        return this.lineHeight;
    }

    // draw graduated
    public static void drawGradient(final Graphics g, final int x, final int y, final int width, final int height, final boolean vertical, final int startColor, final int endColor, final double startStop) {
        // Splits each colour as 0xRRGGBB into three channels, with bits above 24 masked off; for
        // example, 0xFF8000 gives 255, 128 and 0.
        int startR = (startColor & 0x00ff0000) >> 16;
        int startG = (startColor & 0x0000ff00) >> 8;
        int startB = startColor & 0x000000ff;
        int endR = (endColor & 0x00ff0000) >> 16;
        int endG = (endColor & 0x0000ff00) >> 8;
        int endB = endColor & 0x000000ff;
        // A vertical gradient draws one horizontal line per row, giving height lines; otherwise it
        // draws one vertical line per column. A count of zero or less draws nothing.
        int count = vertical ? height : width;
        for (int i = 0; i < count; i++) {
            // startWeight weights startColor and endWeight weights endColor. Where i / count equals startStop
            // the line is pure endColor, and it moves toward startColor with distance: with
            // startStop 0.5 and count 10, line 5 is pure end and line 0 an even mix. startStop
            // must lie in 0 to 1 so both weights stay in 0 to 1 and each channel in 0 to 255, as
            // setColor requires.
            double startWeight = Math.abs(startStop - (double)i / count);
            double endWeight = 1.0 - startWeight;
            // The int casts truncate, so a blended channel value of 127.9 becomes 127.
            g.setColor((int)(startR * startWeight + endR * endWeight), (int)(startG * startWeight + endG * endWeight), (int)(startB * startWeight + endB * endWeight));
            if (vertical) {
                // drawLine includes both end points, so each line covers width + 1 pixels, or
                // height + 1 in the other branch.
                g.drawLine(x, y + i, x + width, y + i);
            }
            else {
                g.drawLine(x + i, y, x + i, y + height);
            }
        }
    }

}
