/*
 * Provides the shared base for on-screen controls. It holds position, size, horizontal alignment
 * and visible, enabled and selected flags, and declares key hooks and an abstract paint. The
 * static skin and strings are shared by every widget and by the static drawing helpers. Field
 * initializers read skin, so setSkin must run before the first widget is constructed. The helpers
 * draw a spin button, a border and left or right arrows, all measured from the right end of a
 * given area.
 */
package lib.com.sp.common.gui.components;

import javax.microedition.lcdui.Graphics;

import lib.com.sp.common.gui.ScreenCanvas;
import lib.com.sp.common.gui.Theme;
import lib.com.sp.common.gui.draw.Point;
import lib.com.sp.common.lang.LocaleResources;

public abstract class Widget {
    /**
     * Shared by all instances and subclasses. It is dereferenced during construction and by every
     * static draw helper, so it cannot still be null at those points.
     */
    protected static Theme skin = null;
    protected static LocaleResources strings = null;
    protected WidgetListener listener = null;
    protected int x;
    protected int y;
    /**
     * The defaults are two pixels smaller than the content width and the menu height. Subclasses
     * such as MenuButton overwrite them in their own constructors.
     */
    protected int width = ScreenCanvas.getContentWidth() - 2;
    protected int height = skin.getMenuHeight() - 2;
    protected int horizontalAlignment = Graphics.LEFT;
    protected boolean visible = true;
    protected boolean enabled = true;
    protected boolean selected = false;
    protected byte style = 0;

    public final void setListener(WidgetListener listener) {
        this.listener = listener;
    }

    public static void setSkin(Theme skin) {
        Widget.skin = skin;
    }

    public static void setStrings(LocaleResources strings) {
        Widget.strings = strings;
    }

    public Widget() {
        this.x = 0;
        // Field initializers have already run here, so height is set. Example: screenHeight 320
        // and menu height 40 give height 38 and y 282, which puts the widget against the bottom
        // edge.
        this.y = ScreenCanvas.screenHeight - this.height;
    }

    public final boolean isVisible() {
        return this.visible;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final void setLocation(Point point) {
        this.x = point.getX();
        this.y = point.getY();
    }

    public final void setX(int x) {
        this.x = x;
    }

    public final void setY(int y) {
        this.y = y;
    }

    public final int getX() {
        return this.x;
    }

    public final int getWidth() {
        return this.width;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return this.height;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final int getHorizontalAlignment() {
        return this.horizontalAlignment;
    }

    public final void setHorizontalAlignment(int alignment) {
        // Only the three single constants are accepted. A combined anchor such as LEFT|TOP throws,
        // and the current alignment is kept.
        if (alignment == Graphics.LEFT || alignment == Graphics.HCENTER || alignment == Graphics.RIGHT) {
            this.horizontalAlignment = alignment;
        } else {
            throw new IllegalArgumentException("setHorizontalAlignment only takes Graphics.LEFT, HCENTER, or RIGHT");
        }
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void setEnabled(boolean active) {
        this.enabled = active;
    }

    public final boolean isSelected() {
        return this.selected;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Empty defaults, so subclasses override only the key events they react to.
     */
    public void onKeyPressed(int keyCode) {
    }

    public void onKeyReleased(int keyCode) {
    }

    // Draws a gradient track at the right end of the area with arrows pointing left and right.
    public static void drawSpinButton(Graphics graphics, int x, int y, int width, int height) {
        // Example with x 0, width 100 and height 20: the track is 40 wide starting at x 60,
        // arrowSize is 14, arrowX is 80 and arrowY is y+9. The right arrow spans x 81 to 94, and
        // the left arrow spans x 79 back to 65.
        int trackWidth = 2 * height;
        int trackX = (x + width) - trackWidth;
        int arrowSize = height - 6;
        int arrowX = (x + width) - height;
        int arrowY = y + (height / 2) - 1;
        int arrowWidth = arrowSize;
        graphics.setColor(skin.getPanelColor());
        // The gradient is inset by 2 pixels on every side of the track.
        Theme.drawGradient(graphics, trackX + 2, y + 2, trackWidth - 4, height - 4, true, skin.getPanelColor(), skin.getOutlineColor(), 0.6d);
        graphics.setColor(skin.getIconColor());
        graphics.fillTriangle(arrowX + 1, arrowY - (arrowSize / 2), arrowX + 1, arrowY + (arrowSize / 2), (arrowX + 1) + arrowWidth + -1, arrowY);
        graphics.fillTriangle(arrowX - 1, arrowY - (arrowSize / 2), arrowX - 1, arrowY + (arrowSize / 2), (arrowX - 1) + (-arrowWidth), arrowY);
    }

    public static void drawBorder(Graphics graphics, int x, int y, int width, int height, boolean active) {
        // When active, a selection-colored rectangle one pixel larger than the area is filled
        // first. The outline (inset 2) and background (inset 3) are then drawn over it, so only a
        // ring of selection color stays visible. When inactive, the area outside the outline is
        // left untouched.
        if (active) {
            graphics.setColor(skin.getSelectionColor());
            graphics.fillRect(x - 1, y - 1, width + 2, height + 2);
        }
        graphics.setColor(skin.getOutlineColor());
        graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
        graphics.setColor(skin.getBackgroundColor());
        graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
    }

    public static void drawRightArrow(Graphics graphics, int x, int y, int width, int height) {
        int arrowSize = height - 6;
        // Uses the same geometry as the right arrow in drawSpinButton. The base sits at arrowX+1
        // and the apex arrowSize-1 pixels to the right. Width only fixes where the right end lies.
        int arrowX = (x + width) - height;
        int arrowY = y + (height / 2) - 1;
        int arrowWidth = arrowSize;
        graphics.setColor(skin.getIconColor());
        graphics.fillTriangle(arrowX + 1, arrowY - (arrowSize / 2), arrowX + 1, arrowY + (arrowSize / 2), (arrowX + 1) + arrowWidth + -1, arrowY);
    }

    public static void drawLeftArrow(Graphics graphics, int x, int y, int width, int height) {
        int arrowSize = height - 6;
        int arrowX = (x + width) - height;
        int arrowY = y + (height / 2) - 1;
        // The width is negative so the apex lands to the left of the base at arrowX-1.
        int arrowWidth = -arrowSize;
        graphics.setColor(skin.getIconColor());
        graphics.fillTriangle(arrowX - 1, arrowY - (arrowSize / 2), arrowX - 1, arrowY + (arrowSize / 2), (arrowX - 1) + arrowWidth, arrowY);
    }

    public abstract void paint(Graphics graphics);
}
