/*
 * A checkbox widget that paints a square box beside wrapped label text and flips its checked state
 * when it gets key code -23. After flipping, it asks the owning form to repaint and then notifies
 * any listener. A checked box is drawn with the class-wide default icon when one is set, or as a
 * filled square otherwise. The widget's height follows the wrapped text once setText is called.
 */
package lib.com.sp.common.gui.components.items;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lib.com.sp.common.gui.components.Widget;
import lib.com.sp.common.gui.forms.FormHost;

public final class CheckItem extends Widget
{
    /**
     * This icon is shared by every CheckItem, so setting it changes how all checked boxes paint.
     */
    private static Image defaultIcon = null;
    protected WrappedText text = new WrappedText("");
    protected boolean checked = false;
    protected final FormHost form;
    protected Font font = skin.getLabelFont();

    protected boolean showIcon = true;


    public final static void setDefaultIcon(Image i)
    {

        defaultIcon = i;
    }


    public final static Image getDefaultIcon()
    {

        return defaultIcon;
    }


    public CheckItem(FormHost form)
    {
        this.form = form;
        // The starting height is one line of the label font; setText replaces it with the wrapped
        // text's height.
        this.height = font.getHeight();
    }


    public final void setText(String s)
    {

        if (s == null)
        {
            // Text becomes null here, so getHeight and paint throw until new text is set.
            this.text = null;
            return;
        }

        this.text = new WrappedText(s);
        this.height = this.text.getHeight();
    }


    public final boolean isChecked()
    {
        return checked;
    }


    public final void setChecked(boolean val)
    {

        this.checked = val;
    }


    /**
     * This reads the height from the text object rather than the height field, while paint uses
     * the field to centre the box.
     */
    public final int getHeight()
    {
        return this.text.getHeight();
    }


    // overriding input handlers

    public final void paint(Graphics g)
    {

        int size = font.getHeight();
        int yval = y;

        if (this.showIcon)
        {
            size = font.getHeight();
            // The box is centred vertically in the item's height, plus one pixel; for example,
            // height 30 and font height 14 put the box at y + 8 + 1.
            yval = this.y + (this.height - size) / 2 + 1;
            if (selected)
            {
                g.setColor(skin.getHighlightColor());
                // The highlight bar starts just right of the box and ends 2 pixels short of the
                // right edge: x + size + 8 plus (width - size - 10) is x + width - 2.
                g.fillRect(x + size + 8, y, width - (size + 10), 
                           font.getHeight() + 2);
            }
            drawBorder(g, x + 5, yval, size, size, selected);

            if (checked)
            {
                g.setColor(skin.getHighlightColor());
                int xv = x + 5;
                int yv = yval;
                // The filled square is 2 pixels smaller than the border drawn at the same origin.
                int sz = size - 2;
                if (defaultIcon != null)
                {
                    g.drawImage(defaultIcon, xv, yv, Graphics.TOP 
                                                     | Graphics.LEFT);
                }
                else
                {
                    g.fillRect(xv, yv, sz, sz);
                }
            }
        }
        else
        {
            // With no icon, the text starts at x + 10 instead of past the box.
            size = 0;
        }

        this.text.setX(this.x + size + 10);
        this.text.setY(this.y);
        this.text.paint(g);
    }


    public final void onKeyPressed(int key)
    {
        // Only key code -23 toggles; every other key is ignored.
        if (key == -23)
        {
            checked = !checked;
            // The repaint is requested before the listener runs, so the listener sees the new
            // checked value.
            form.refresh();
            if (this.listener != null)
            {
                listener.onAction(this);
            }
        }
    }


    public final void onKeyReleased(int key)
    {
    }

}
