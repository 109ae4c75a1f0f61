/*
 * A multi-line text widget that splits its text into lines fitting the widget width using the
 * static wrapText, then paints them from scrollOffset downward. Lines can be left-aligned, centred
 * or right-aligned, with an optional icon beside or above them. rewrap rebuilds the lines and
 * height whenever the text or font changes. paint wraps again whenever the width differs from the
 * width it last used. A null entry in lines marks a blank line and is painted as half a line of
 * space.
 */
package lib.com.sp.common.gui.components.items;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lib.com.sp.common.gui.ScreenCanvas;
import lib.com.sp.common.gui.components.Widget;

public class WrappedText extends Widget
{
    private Image icon = null;
    private String text;
    private String[] lines;
    /**
     * rewrap does not set this field; only paint records the width it wrapped for. A widget whose
     * width is non-zero therefore wraps again on its first paint.
     */
    private int cachedWidth;
    private Font font = null;
    /**
     * This is passed to wrapText as multiLineIndex, the number of leading lines narrowed by
     * wrapIndent.
     */
    private int wrapMode = 0;
    private int wrapIndent = 0;
    /**
     * This is the index of the first line painted.
     */
    private int scrollOffset = 0;


    public WrappedText(String s)
    {
        this.text = s;
        font = skin.getLabelFont();
        rewrap();
    }


    public WrappedText(String s, Image ic)
    {

        this.text = s;
        this.icon = ic;

        font = skin.getLabelFont();
        rewrap();
    }

    public final void setAlignment(int val)
    {
	this.horizontalAlignment = val;
    }

	
    public final int getScrollOffset()
    {

        return scrollOffset;
    }

	
    public final void scrollDown()
    {
        // Scrolling stops at the last line, so at least one line stays visible.
        if (scrollOffset < lines.length - 1)
        {
            scrollOffset++;
        }
    }

	
    public final void scrollUp()
    {
        if (scrollOffset > 0)
        {
            scrollOffset--;
        }
    }

	
    public final boolean canScrollBy(int mod)
    {

        // This is true only when the offset is already past lines.length - mod; with 10 lines and
        // mod 3, it holds from offset 8.
        if (this.scrollOffset > this.lines.length - mod)
        {
            return true;
        }

        return false;
    }

	
    public final boolean isAtTop()
    {

        if (this.scrollOffset == 0)
        {
            return true;
        }

        return false;
    }

	
    public final String getText()
    {

        return text;
    }

	
    public final void setFont(Font font)
    {
        this.font = font;
        rewrap();
    }

	
    private void rewrap()
    {
        // leave room beside the icon for the first lines
        if (icon != null)
        {
            // With an icon, the first two wrapped lines are narrowed by the icon width plus 5
            // pixels.
            wrapMode = 2;
            wrapIndent = icon.getWidth() + 5;
        }

        lines = wrapText(font, text, width, wrapMode, wrapIndent);
        // The height reserves a full line for every entry, blank-line markers included.
        height = font.getHeight() * lines.length;
        setVisible(false);
        // The old line array is no longer referenced, so garbage collection is requested right
        // away.
        Runtime.getRuntime().gc();
    }


    public final void setIcon(Image img)
    {
        // This does not wrap again; the new icon affects wrapping only after the next setText or
        // setFont.
        this.icon = img;
    }

	
    public final synchronized void setText(String s)
    {
        this.text = s;
        // New text starts scrolled to the top.
        scrollOffset = 0;
        rewrap();
    }

	
    public final int getLineCount()
    {

        if (this.lines != null)
        {
            return lines.length;
        }

        return 0;
    }

	
    public final void paint(Graphics g)
    {
        if (text != null)
        {
            g.setFont(font);
            g.setColor(skin.getTextColor());

            int lineHeight = font.getHeight();
            int halfLine = lineHeight / 2;
            int xval = x;
            int yval = y;
            // The anchor joins the alignment with TOP, so xval is each line's left edge, centre or
            // right edge.
            int anchor = this.horizontalAlignment | Graphics.TOP;

            if (this.horizontalAlignment == Graphics.LEFT)
            {
                if (icon != null)
                {
                    g.drawImage(icon, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
            else if (this.horizontalAlignment == Graphics.HCENTER)
            {
                if (icon != null)
                {
                    // A centred icon is drawn above the text, and the centred lines are moved down
                    // by the icon height plus 5.
                    int iconX = ScreenCanvas.screenWidth / 2 - icon.getWidth() / 2;
                    g.drawImage(icon, iconX, y, Graphics.TOP | Graphics.LEFT);
                }
                xval = ScreenCanvas.screenWidth / 2;
            }
            else
            {
                // Right alignment measures x in from the right screen edge; x = 10 on a 240-pixel
                // screen gives 230.
                xval = ScreenCanvas.screenWidth - x;
                if (icon != null)
                {
                    g.drawImage(icon, xval, y, Graphics.TOP | Graphics.RIGHT);
                }
            }

            if (lines == null || cachedWidth != width)
            {
                lines = wrapText(font, text, width, wrapMode, wrapIndent);
                cachedWidth = width;
            }

            // scroll to offset
            for (int i = scrollOffset; i < lines.length; i++)
            {
                if (lines[i] == null)
                {
                    // A blank-line marker adds only half a line height.
                    yval += halfLine;
                }
                else
                {
                    if (this.horizontalAlignment == Graphics.HCENTER)
                    {
                        if (icon != null)
                        {
                            g.drawString(lines[i], xval, 
                                         yval + icon.getHeight() + 5, anchor);
                        }
                        else
                        {
                            g.drawString(lines[i], xval, yval, anchor);
                        }
                    }
                    else if ((icon != null) && 
                                 (icon.getHeight() + y + 5 > yval))
                    {
                        g.drawString(lines[i], xval + icon.getWidth() + 5, yval, 
                                     anchor);
                    }
                    else
                    {
                        g.drawString(lines[i], xval, yval, anchor);
                    }
                    yval += lineHeight;
                }
            }
        }

        if (icon != null && icon.getHeight() > height)
        {
            // The taller icon's height is applied after drawing, so it affects layout from the
            // next pass on.
            this.height = icon.getHeight() + 5;
        }
    }

	
    /**
     * Returns null for null text. Otherwise it returns at least one line, and null entries mark
     * blank lines. The first multiLineIndex breaks use a width reduced by indent.
     */
    public static String[] wrapText(Font font, String text, int width, 
                                    int multiLineIndex, int indent)
    {
        String[] output = null;

        if (text != null)
        {
            Vector temp = new Vector();

            // Initialise wrap operation          
            int start = 0;
            int pSlashBreak = 0;
            int pBreak = 0;
            // One 'O' width is kept as a margin; width 100 with an 8-pixel 'O' allows 92 pixels.
            int charWidth = font.charWidth('O'); // estimate for wordwrap width
            int w = width - charWidth;
            int addedBreaks = 0;

            char[] textarray = text.toCharArray(); // fast access to text char array

            // Each line loop
            for (int i = 0; i < textarray.length; i++)
            {

                // addedBreaks also counts blank-line markers, so a newline uses up two of the
                // indented lines.
                if (multiLineIndex > addedBreaks)
                {
                    w = width - indent - charWidth;
                }
                else
                {
                    w = width - charWidth;
                }


                boolean slash = textarray[i] == '-' || textarray[i] == '/';
                boolean space = textarray[i] == ' ';

                boolean newLine = textarray[i] == '\n';
                // This measures the text from start up to, but not including, character i.
                int s = font.charsWidth(textarray, start, i - start);

                if (newLine || s > w)
                {

                    // A newline breaks at itself. Otherwise the break goes after the last dash,
                    // slash or space if that lies past start, or else at i - 1, which splits a
                    // word.
                    int breakpoint = newLine? i : pSlashBreak > start? 
                                         pSlashBreak : i - 1;

                    // Extract the line
                    String tempStr = text.substring(start, 
                                                    breakpoint);
                    // Trimming drops the spaces left at either end of a break.
                    tempStr = tempStr.trim();

                    // Add text line to vector
                    temp.addElement(tempStr);
                    addedBreaks++;

                    // Set new start and restart loop
                    if (newLine)
                    {
                        start = breakpoint + 1;

                        // This test is always true here, so each '\n' adds the finished line
                        // followed by a null blank marker.
                        if (textarray[i] == '\n')
                        {
                            // Blank line
                            temp.addElement(null);
                            addedBreaks++;
                        }
                    }
                    else
                    {
                        // A width break keeps the character at breakpoint as the first one of the
                        // next line.
                        start = breakpoint;
                    }
                }

                // Set break marker after a slash or dash
                if (slash)
                {
                    pSlashBreak = i + 1;

                }
                if (space)
                {
                    // pBreak holds the index of the last non-space character, so a space sets the
                    // break just after the previous word; in "ab cd", the space at index 2 sets it
                    // to 2.
                    pSlashBreak = pBreak + 1;
                }
                else
                {
                    pBreak = i;
                }
            }

            // Add last line of text to vector
            String tempStr = text.substring(start);
            tempStr = tempStr.trim();
            // The remaining text is always added, so empty text still yields one empty line.
            temp.addElement(tempStr);

            // Copy result to temporary array
            output = new String[temp.size()];
            int i = 0;
            for (Enumeration e = temp.elements(); e.hasMoreElements(); i++)
            {
                output[i] = (String)e.nextElement();
            }
        }

        return output;
    }

}
