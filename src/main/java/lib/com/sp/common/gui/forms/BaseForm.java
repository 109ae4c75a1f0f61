/*
 * Base for full-screen canvas forms: each form gets a title bar and a scroll bar sized from the
 * theme's title height. It also acts as a FormHost, so other screens can report events to it and
 * return to it: getDisplayable hands back the form itself, refresh repaints it, and getApp exposes
 * the application shared through ScreenCanvas.app. Subclasses supply handleEvent and their own
 * painting and key handling.
 */
package lib.com.sp.common.gui.forms;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import com.sp.app.AppSettings;
import lib.com.sp.common.gui.ScreenCanvas;
import lib.com.sp.common.gui.components.Widget;
import lib.com.sp.common.gui.components.frame.ScrollBar;
import lib.com.sp.common.gui.components.frame.TitleBar;
import lib.com.sp.common.gui.components.items.CheckItem;

public abstract class BaseForm extends ScreenCanvas implements FormHost {

    protected TitleBar title = null;
    protected ScrollBar scrollBar = null;
    /**
     * Screen to report to and return to; the title-only constructor leaves it null.
     */
    protected FormHost listener;
    /**
     * Margin in pixels returned by getMargin; BaseDialog sets it to 4 again in its constructors.
     */
    protected int margin = 4;
    
    /**
     * Constructor.
     */
    public BaseForm(FormHost listener) {
        super();
        this.listener = listener;
        // With no title text given, the phone number from the application is shown as the title.
        this.title = new TitleBar(ScreenCanvas.app.getPhoneNumber());
        this.scrollBar = new ScrollBar(theme.getTitleHeight());
        this.scrollBar.setPosition(0);
    } //...Constructor
    
    /**
     * Constructor.
     */
    public BaseForm(String titleText) {
        super();
        this.title = new TitleBar(titleText);
        this.scrollBar = new ScrollBar(theme.getTitleHeight());
        this.scrollBar.setPosition(0);
    } //...Constructor
    
    /**
     * Constructor.
     */
    public BaseForm(FormHost listener, String titleText) {
        super();
        this.listener = listener;
        this.title = new TitleBar(titleText);
        this.scrollBar = new ScrollBar(theme.getTitleHeight());
        this.scrollBar.setPosition(0);
    } //...Constructor
    
    /**
     * Sets the title text.
     * @param titleText
     */
    public final void setTitle(String titleText) {
        this.title.setTitle(titleText);
    } //...setTitle()
    
    /**
     * Gets the margin.
     * @return
     */
    public final int getMargin() {
        return this.margin;
    } //...getMargin()
    
    /**
     * Receives a code and data from another screen; what each code means is up to the subclass.
     */
    public abstract void handleEvent(int code, Object data);
    
    /**
     * Gets the Displayable associated with this form.
     * @return
     */
    public final Displayable getDisplayable() {
        // Every BaseForm is a ScreenCanvas, so the form itself is the screen the host shows.
        return this;
    } //...getDisplayable()
    
    public void refresh() {
        this.repaint();
    } //...refresh()
    
    public final AppSettings getApp() {
        return ScreenCanvas.app;
    } //...getApp()
    
    /**
     * Draws a size-by-size box at (x, y) with the shared widget border. When checked, the check
     * icon is drawn one pixel inside the border; without an icon, a square of size − 2 is filled
     * in the highlight colour, so size 12 gives a 10-pixel fill at (x+1, y+1).
     */
    public static void drawCheckBox(Graphics g, boolean isChecked, int x, int y, int size, boolean focused) {
        Widget.drawBorder(g, x, y, size, size, focused);
        if (isChecked) { // draw a base fill
            g.setColor(theme.getHighlightColor());
            int internalSize = size - 2;
            if (CheckItem.getDefaultIcon() != null) {
                g.drawImage(CheckItem.getDefaultIcon(), x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            } else {
                g.fillRect(x + 1, y + 1, internalSize, internalSize);
            }
        }
    }
    
} //...BaseForm
