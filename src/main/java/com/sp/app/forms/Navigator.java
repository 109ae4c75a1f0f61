package com.sp.app.forms;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import lib.com.sp.common.gui.ScreenCanvas;
import lib.com.sp.common.gui.forms.FormHost;

/**
 * Blank screen FindMe shows until the resources are loaded. It is built before the theme and the
 * strings exist, so the constructor reads neither. When shown, it hands over to the form last
 * given to showForm.
 */
public final class Navigator extends ScreenCanvas {

    private final FormHost host;
    
    // form to hand over to
    private Displayable form = null;
    
    /**
     * Public constructor. Being the first canvas, it records the screen size.
     */
    public Navigator(FormHost host) {
        super();
        this.host = host;
    } //...Constructor
    
    /**
     * Only remembers the form; the hand-over happens when this screen is shown. The delay is not
     * used.
     */
    public final void showForm(Displayable form, int delay) {
        this.form = form;
    } //...showForm()
    
    public final void refresh() {
        this.repaint();
    } //...refresh()
    
    protected void showNotify() {
        super.showNotify();
        
        // The form is kept after the hand-over, so every later showing of this screen switches to
        // it again.
        if (this.form != null) this.host.getApp().getDisplay().setCurrent(this.form);
    } //...showNotify()
    
    protected void paint(Graphics g) {
        // Painting reads the theme, which the constructor must not, so this screen needs the theme
        // in place before it is painted.
        g.setColor(theme.getBackgroundColor());
        g.fillRect(0, 0, getWidth(), getHeight());
    } //...paint()
    
} //...Navigator
