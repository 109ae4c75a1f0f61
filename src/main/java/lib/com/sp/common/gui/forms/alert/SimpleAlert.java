/*
 * Alert with a single left button that closes it, optionally closing itself after a countdown. The
 * newest alert registers itself in the shared active field, and showNotify resets the shared
 * closeCountdown. After that, each tickAutoClose call counts down and finally dismisses the active
 * alert if it is shown and auto-closing. The type constructor picks the title and icon, and
 * showNotify picks the sound from the type; the other constructors leave type at -1, which plays
 * the info sound.
 */
package lib.com.sp.common.gui.forms.alert;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

import lib.com.sp.common.gui.ScreenCanvas;
import lib.com.sp.common.gui.components.buttons.LeftRightButtonPanel;
import lib.com.sp.common.gui.components.buttons.MenuButton;
import lib.com.sp.common.gui.components.buttons.SelectionListener;
import lib.com.sp.common.gui.forms.FormHost;

public final class SimpleAlert extends BaseAlert implements SelectionListener {

    public static byte TYPE_INFO = 1;
    public static byte TYPE_CONFIRMATION = 2;
    public static byte TYPE_ERROR = 0;
    
    byte type = -1;
    
    /**
     * Shared by all alerts; only the active alert's ticks change it.
     */
    public static int closeCountdown = 0;
    private static SimpleAlert active = null;
    /**
     * Alerts are auto-closing unless a constructor sets this to false.
     */
    boolean autoClose = true;
    
    public SimpleAlert(FormHost listener, String titleText, String messageText, Image image) {
        super(listener, titleText, messageText, image);
        super.buttons = new LeftRightButtonPanel();
        super.buttons.setLeftLabel(strings.getMessage(3));
        super.buttons.setListener(this);
        
        active = this;
    } //...Constructor
    
    public SimpleAlert(FormHost listener, String titleText, String messageText, Image image, boolean autoClose) {
        super(listener, titleText, messageText, image);
        this.autoClose = autoClose;
        super.buttons = new LeftRightButtonPanel();
        super.buttons.setLeftLabel(strings.getMessage(3));
        super.buttons.setListener(this);
        
        active = this;
    } //...Constructor
    
    public SimpleAlert(FormHost listener, String titleText, String messageText, Image image , int alignment) {
        super(listener, titleText, messageText, image, alignment);
        // Alerts with a set alignment never auto-close, though they still become the active alert.
        this.autoClose = false;
        super.buttons = new LeftRightButtonPanel();
        super.buttons.setLeftLabel(strings.getMessage(3));
        super.buttons.setListener(this);
        
        active = this;
    } //...Constructor
    
    public SimpleAlert(FormHost listener, String titleText, String messageText, boolean autoClosed) {
        super(listener, titleText, messageText, null);
        super.buttons = new LeftRightButtonPanel();
        super.buttons.setLeftLabel(strings.getMessage(3));
        super.buttons.setListener(this);
        
        // Registers only when autoClosed is true. Otherwise the previously active alert is dropped
        // too, so no alert auto-closes; the autoClose field itself stays true.
        if (autoClosed) {
            active = this;
        } else {
            active = null;
        }
    } //...Constructor
    
    public SimpleAlert(FormHost listener, byte type, String messageText) {
        super(listener);
        
        this.type = type;
        // TYPE_INFO and any unknown type share the info title and icon.
        if (this.type == TYPE_ERROR) {
            super.setMessage(strings.getMessage(33), messageText, ScreenCanvas.app.loadImage("al_error.png"));
        } else if (this.type == TYPE_CONFIRMATION) {
            super.setMessage(strings.getMessage(26), messageText, ScreenCanvas.app.loadImage("al_ok.png"));
        } else {
            super.setMessage(strings.getMessage(26), messageText, ScreenCanvas.app.loadImage("al_info.png"));
        }
        super.buttons = new LeftRightButtonPanel();
        super.buttons.setLeftLabel(strings.getMessage(3));
        super.buttons.setListener(this);
        
        active = this;
    } //...Constructor
    
    public final void showNotify() {
        closeCountdown = 15;
        
        // A sound that fails to play is printed and ignored, so the alert still shows.
        try {
            if (type == TYPE_ERROR) {
                AlertType.ERROR.playSound(ScreenCanvas.app.getDisplay());
            } else if (type == TYPE_CONFIRMATION) {
                AlertType.CONFIRMATION.playSound(ScreenCanvas.app.getDisplay());
            } else {
                AlertType.INFO.playSound(ScreenCanvas.app.getDisplay());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        super.showNotify();
        // Any progress overlay left visible is hidden, since BaseAlert ignores most keys while it
        // shows.
        ScreenCanvas.progressBar.setVisible(false);
    } //...showNotify()
    
    public final void onAction(MenuButton item) {
        // Every button action closes the alert.
        super.dismiss();
    } //...onAction()
    
    /**
     * Counts down and dismisses the active auto-closing alert once the countdown has run out.
     */
    public static void tickAutoClose() {
        if (active != null && active.isShown()) {
            if (active.autoClose) {
                // Example: after showNotify sets 15, calls 1 to 15 bring the count to 0 and call
                // 16 dismisses. While the alert is not shown, the count does not change.
                if (closeCountdown > 0) {
                    closeCountdown--;
                } else {
                    active.dismiss();
                    // Cleared so later ticks do nothing until another alert registers.
                    active = null;
                }
            }
        }
    } //...tickAutoClose()
    
} //...SimpleAlert
