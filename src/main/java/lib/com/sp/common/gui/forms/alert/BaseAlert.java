/*
 * Scrollable message alert built on BaseDialog: one word-wrapped message item, placed just under
 * the title, is the dialog's content, and the inherited button panel closes it. The constructors
 * that take a message build and register that item; the others expect setMessage to supply it
 * before painting or key handling. Keys scroll the message and keep the scroll bar on its scroll
 * offset, while a visible progress overlay swallows them. dismiss hands the display back to the
 * listener's screen and refreshes it.
 */
package lib.com.sp.common.gui.forms.alert;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lib.com.sp.common.gui.ScreenCanvas;
import lib.com.sp.common.gui.components.items.WrappedText;
import lib.com.sp.common.gui.forms.FormHost;
import lib.com.sp.common.gui.forms.dialog.BaseDialog;

public abstract class BaseAlert extends BaseDialog {

    protected WrappedText messageItem = null;
    

    /**
     * The message is indented 5 pixels past the left margin and starts 5 pixels below the title,
     * and 5 is also the item gap passed up. The scroll bar total set here is replaced by addItem
     * with the line count plus one for the item itself, so 7 lines give 8.
     */
    public BaseAlert(FormHost listener, String titleText, String messageText, Image image) {
        super(listener, titleText, 5);
        this.messageItem = new WrappedText(messageText, image);
        this.messageItem.setFont(theme.getLabelFont());
        this.messageItem.setWidth(ScreenCanvas.getContentWidth());
        this.messageItem.setY(theme.getTitleHeight() + 5);
        this.messageItem.setX(theme.getMarginLeft() + 5);
        super.scrollBar.setTotal(this.messageItem.getLineCount());
        this.addItem(this.messageItem);
    } //...Constructor
    
    public BaseAlert(FormHost listener, String titleText, String messageText, Image image , int alignment) {
        super(listener, titleText, 5);
        this.messageItem = new WrappedText(messageText, image);
        this.messageItem.setAlignment(alignment);
        this.messageItem.setFont(theme.getLabelFont());
        this.messageItem.setWidth(ScreenCanvas.getContentWidth());
        this.messageItem.setY(theme.getTitleHeight() + 5);
        this.messageItem.setX(theme.getMarginLeft() + 5);
        super.scrollBar.setTotal(this.messageItem.getLineCount());
        this.addItem(this.messageItem);
    } //...Constructor
    
    /**
     * Constructor.
     * @param listener
     */
    public BaseAlert(FormHost listener) {
        // Leaves messageItem null, so setMessage must run before paint or a key event reaches this
        // alert.
        super(listener, 5);
        
    } //...Constructor

    public BaseAlert(String titleText) {
        // No listener is kept, so dismiss needs one of the constructors that take a listener.
        super(titleText, 5);
    } //...Constructor
    
    /**
     * Sets the message text.
     * @param titleText
     * @param messageText
     */
    public final void setMessage(String titleText, String messageText, Image image) {
        // Each call builds a fresh message item and adds it to the dialog's items; items added
        // before stay in the list.
        super.setTitle(titleText);
        this.messageItem = new WrappedText(messageText, image);
        this.messageItem.setFont(theme.getLabelFont());
        this.messageItem.setWidth(ScreenCanvas.getContentWidth());
        this.messageItem.setY(theme.getTitleHeight() + 5);
        this.messageItem.setX(theme.getMarginLeft() + 5);
        super.scrollBar.setTotal(this.messageItem.getLineCount());
        this.addItem(this.messageItem);
    } //...setMessage()

    /**
     * The title chrome and text are drawn after the message so they paint over it; the scroll bar,
     * buttons and progress overlay come last and sit on top.
     */
    protected void paint(Graphics g) {
        // draw...
        super.title.paint(g);
        this.messageItem.paint(g);
        
        super.title.drawChrome(g);
        super.title.drawText(g);
        
        super.scrollBar.paint(g);
        
        if (super.buttons != null) super.buttons.paint(g);
        
        if (ScreenCanvas.progressBar.isVisible()) ScreenCanvas.progressBar.paint(g);
    } //...paint()
    
    public final void dismiss() {
        // Needs a non-null listener.
        ScreenCanvas.app.getDisplay().setCurrent(this.listener.getDisplayable());
        this.listener.refresh();
    } //...dismiss()

    /**
     * Handles an event that occurs with another screen.
     * @param code
     * @param data
     */
    public void handleEvent(int code, Object data) {
        
    } //...handleEvent()
    
    /**
     * Key codes are first passed through translateKey. Code 48 only hides the overlay; the other keys
     * are handled only when no overlay is shown.
     */
    protected void keyPressed(int keyCode) {
        int code = translateKey(keyCode);
        
        if (ScreenCanvas.progressBar.isVisible()) {
            if (code == KEY_NUM0) {
                ScreenCanvas.progressBar.setVisible(false); 
            }
        } else {
            if (code == -22) {
                super.buttons.pressLeft();
            } else if (code == -21) {
                super.buttons.pressSelect();
            } else if (code == -23) {
                super.buttons.pressSelect();
            }
        }
        
        // While no overlay is shown, up and down move through the expanded button menu when it is
        // open, and otherwise scroll the message.
        if (super.buttons.isExpanded() && !ScreenCanvas.progressBar.isVisible()) {
            // In the open button menu, -1 moves to the next entry and -6 to the previous one, the
            // reverse of the message scrolling below.
            if (code == -1) {
                super.buttons.selectNext();
            }
            if (code == -6) {
                super.buttons.selectPrevious();
            }
        } else if (!ScreenCanvas.progressBar.isVisible()) {
            if (code == -1) {
                this.messageItem.scrollUp();
            }
            if (code == -6) {
                this.messageItem.scrollDown();
            }
        }
        // Synced after every press, even when nothing scrolled, so the bar always matches the
        // message's offset.
        super.scrollBar.setPosition(this.messageItem.getScrollOffset());
        this.repaint();
    } //...keyPressed()
    
    protected void keyRepeated(int keyCode) {
        // A repeat first runs BaseDialog's full press handling. Extra scrolling then happens only
        // when the message has more than 5 lines and no overlay is shown.
        super.keyPressed(keyCode);
        
        int code = translateKey(keyCode);
        if (!ScreenCanvas.progressBar.isVisible()) {
            // if scrolling is needed...
            if (this.messageItem.getLineCount() > 5) {
                if (code == -1) {
                    this.messageItem.scrollUp();
                    super.scrollBar.setPosition(this.messageItem.getScrollOffset());
                }
                if (code == -6) {
                    this.messageItem.scrollDown();
                    super.scrollBar.setPosition(this.messageItem.getScrollOffset());
                }
                this.repaint();
            }
        }
    } //...keyRepeated()
    
    protected void keyReleased(int keyCode) {
        int code = translateKey(keyCode);
        
        // Releases mirror the presses. Unlike BaseDialog.keyReleased, the code is not checked
        // against the last pressed key, and -23 releases select even when the menu is closed.
        if (code == -22) {
            super.buttons.releaseLeft();
        } else if (code == -21) {
            super.buttons.releaseSelect();
        } else if (code == -23) {
            super.buttons.releaseSelect();
        }
        
        this.repaint();
    } //...keyReleased()
    
} //...BaseAlert
