/*
 * Dialog form holding a vertical list of widgets under the title, with one selected item and a
 * button panel at the bottom. addItem keeps the selection and the scroll bar total in step with
 * the items, counting a word-wrapped text item's lines as a header. On each paint, drawItems lays
 * the items out from scrollOffset and moves scrollOffset toward the selection. Keys and taps move
 * the selection, scroll or skip wrapped-text labels, press and release the panel's buttons, and
 * pass the remaining keys to the selected widget. A subclass must set buttons before any key or
 * pointer event arrives.
 */
package lib.com.sp.common.gui.forms.dialog;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.sp.app.AppSettings;
import lib.com.sp.common.gui.ScreenCanvas;
import lib.com.sp.common.gui.components.Widget;
import lib.com.sp.common.gui.components.buttons.LeftRightButtonPanel;
import lib.com.sp.common.gui.components.items.ChoiceItem;
import lib.com.sp.common.gui.components.items.SpinnerItem;
import lib.com.sp.common.gui.components.items.WrappedText;
import lib.com.sp.common.gui.forms.BaseForm;
import lib.com.sp.common.gui.forms.FormHost;

public abstract class BaseDialog extends BaseForm {

    /**
     * Widgets in display order; the Vector is never replaced after construction.
     */
    protected Vector items = null; // Widget
    /**
     * A value of -1 after clearItems means no selection, and getSelected then returns null.
     */
    protected int selectedIndex = 0;
    protected LeftRightButtonPanel buttons = null;
    /**
     * Pixels between consecutive items, used both in layout and in hit-testing taps.
     */
    protected int itemGap = 3;
    
    private int scrollOffset = 0; // index of the first item drawn
    private int headerOffset = 0; // line count of a wrapped text item, counted into the scroll bar

    /**
     * The key last pressed on this form, and whether the pointer is down on it. A release whose
     * press went to the screen shown before (MicroEmulator hands the release of a text box's OK key
     * or click to the form shown next) runs no button here.
     */
    private int pressedKey = 0;
    private boolean pointerDown = false;

    public BaseDialog(FormHost listener, String titleText, int itemGap) {
        super(listener, titleText);
        
        super.margin = 4;
        
        this.itemGap = itemGap;
        
        this.items = new Vector(3);
    } //...Constructor

    public BaseDialog(FormHost listener, int itemGap) {
        super(listener);
        
        super.margin = 4;
        
        this.itemGap = itemGap;
        
        this.items = new Vector(3);
    } //...Constructor

    public BaseDialog(String titleText, int itemGap) {
        super(titleText);
        
        super.margin = 4;
        
        this.itemGap = itemGap;
        
        this.items = new Vector(3);
    } //...Constructor

    public final void addItem(Widget item) {
        this.items.addElement(item);
        // The class check is exact, so subclasses of WrappedText don't count as a header. The last
        // wrapped text added sets headerOffset.
        if (item.getClass() == WrappedText.class) {
            WrappedText wt = (WrappedText)item;
            
            this.headerOffset = wt.getLineCount();
        }
        
        // preselect first
        if (this.headerOffset > 0 && this.items.size() > 1) {
            // With a header, index 1 is selected, which is the first item after a label added
            // first.
            this.selectedIndex = 1;
        } else if (this.selectedIndex < 0) { // nothing is 'preselected'
            // After clearItems (-1), the next item added becomes the selection.
            this.selectedIndex = 0;
        }
        
        // update scrollBar
        super.scrollBar.setTotal(this.items.size() + this.headerOffset);
        
        // The total set above is items plus header lines, so a 6-line label and 3 fields give 4 +
        // 6 = 10. Layout then restarts from the first item.
        this.scrollOffset = 0;
    } //...addItem()
    
    public final void clearItems() {
        this.items.removeAllElements();
        // headerOffset and the scroll bar total keep their values until the next addItem.
        this.selectedIndex = -1;
    } //...clearItems()
    
    public final Widget getItem(int index) {
        // Throws ArrayIndexOutOfBoundsException for an index outside 0 to size − 1.
        return (Widget)this.items.elementAt(index);
    } //...getItem()
    
    /**
     * Items are drawn before the title chrome, and the scroll bar, buttons and overlay are drawn
     * over everything.
     */
    protected void paint(Graphics g) {
        // draw...
        super.title.paint(g);
        this.paintItems(g);
        
        super.title.drawChrome(g);
        super.title.drawText(g);
        
        super.scrollBar.paint(g);
        
        if (this.buttons != null) this.buttons.paint(g);
        
        if (ScreenCanvas.progressBar.isVisible()) ScreenCanvas.progressBar.paint(g);
    } //...paint()
    
    protected final void paintItems(Graphics g) {
        // An exception while drawing items is logged and swallowed, so the title, scroll bar and
        // buttons still paint.
        try {
            if (this.items.size() > 0) {
                this.drawItems(g);
            }
        } catch (Exception e) {
            if (AppSettings.debugEnabled) {
                AppSettings.Logger.appendLog("BaseDialog.drawItems()->" + e.toString());
            }
            e.printStackTrace();
        }
    } //...paintItems()
    
    /**
     * Bottom edge, plus the item gap, of the selected item in the last layout pass; 0 when that
     * item was not laid out.
     */
    int selectedEnd = 0;
    private void drawItems(Graphics g) {
        // Items start one pixel inside the left margin and 7 pixels below the title, the same
        // start selectAtPointer uses. Layout stops at the top of the menu bar (maxHeight).
        int x = theme.getMarginLeft() + 1;
        int y = theme.getTitleHeight() + 4 + 3;
        int maxHeight = ScreenCanvas.screenHeight - theme.getMenuHeight();
        
        // determine where the selected item ends
        this.selectedEnd = 0;
        // The first pass only positions items to find selectedEnd. It stops after the first item
        // that crosses maxHeight, so that item is still counted.
        for (int i = this.scrollOffset; i < this.items.size(); i++) {
            Widget item = (Widget)this.items.elementAt(i);
            item.setX(x);
            item.setY(y);
            if (i == this.selectedIndex) this.selectedEnd = y + item.getHeight() + this.itemGap;
            y += item.getHeight() + this.itemGap;
            if (y > maxHeight) break;
        }

        // && binds before ||. The list scrolls one item down when the selection ends past
        // maxHeight in a list of two or more, or whenever it was not laid out at all (above
        // scrollOffset, beyond the break, or no selection). At most one step is taken per paint.
        if (this.selectedEnd > maxHeight && this.items.size() > 1 || this.selectedEnd == 0) {
            this.scrollOffset++;
        }
        
        if (this.scrollOffset > 0) {
            // If the selected item is the top one drawn or above it, scroll back so that the item
            // above it is visible.
            if (this.selectedIndex <= this.scrollOffset) {
                // Example: scrollOffset 3 and selection 1 give selectedEnd 0, so the offset first
                // rises to 4 and is then set here to max(1 − 1, 0) = 0.
                this.scrollOffset = Math.max(this.selectedIndex - 1, 0);
            }
        }
        
        y = theme.getTitleHeight() + 4 + 3;
        
        // The second pass paints from the adjusted offset. The last item painted may cross
        // maxHeight; the buttons painted afterwards cover it.
        for (int i = this.scrollOffset; i < this.items.size(); i++) {
            Widget item = (Widget)this.items.elementAt(i);
            item.setX(x);
            item.setY(y);
            item.paint(g);
            
            y += item.getHeight() + this.itemGap;
            
            if (y > maxHeight) break;
        }
    } //...drawItems()
    
    protected void keyPressed(int keyCode) {
        int code = translateKey(keyCode);
        // Remembered so keyReleased can ignore a release whose press went to another screen.
        this.pressedKey = code;
        super.keyPressed(code);
        
        if (code == -22) {
            this.buttons.pressLeft();
        } else if (code == -21) {
            this.buttons.pressSelect();
        } else if (!this.buttons.isExpanded()) {
            // With the menu closed, the current item is deselected before moving: -1 goes to the
            // previous item and -6 to the next.
            Widget item = this.getSelected();
            if (item != null) item.setSelected(false);
            
            if (code == -1 && item != null) {
                this.selectPrevious();
            }
            if (code == -6 && item != null) {
                this.selectNext();
            }
        } else {
            if (code == -23) {
                this.buttons.pressSelect();
            }
        }
        
        // In the open menu, -1 picks the next entry and -6 the previous one.
        if (this.buttons.isExpanded()) {
            if (code == -1) {
                this.buttons.selectNext();
            }
            if (code == -6) {
                this.buttons.selectPrevious();
            }
        }
        
        // The selection, which may be new, is reselected and gets the same key, so a move with -6
        // also reaches the item now selected.
        if (code != -21 && code != -22 && !this.buttons.isExpanded()) {
            Widget item = this.getSelected();
            if (item != null) {
                item.setSelected(true);
                item.onKeyPressed(code);
            }
        }
        
        this.repaint();
    } //...keyPressed()

    /**
     * Callers make sure a selection exists. The scroll bar shows label scrolling as the label's
     * own offset and item moves as headerOffset + index, so 6 header lines at index 2 give 8.
     */
    private void selectNext() {
        // scroll down if we can
        if (this.getSelected().getClass() == WrappedText.class) {
            WrappedText item = (WrappedText)this.getSelected();
            
            // determine if the text can still be scrolled by one view
            
            int scrollAmount = (ScreenCanvas.getContentHeight() / theme.getLabelFont().getHeight()) + 3;
            // Example: content height 200 and font height 16 give 200 / 16 + 3 = 15. While
            // canScrollBy(15) is false the label scrolls one line; once it is true the selection
            // moves on, wrapping from the last item to index 0.
            if (!item.canScrollBy(scrollAmount)) {
                item.scrollDown();
                super.scrollBar.setPosition(item.getScrollOffset());
                
            } else {
                // advance if we can
                if (this.selectedIndex < this.items.size() - 1) {
                    this.selectedIndex++;
                } else { // loop back to first
                    this.selectedIndex = 0;
                }
                super.scrollBar.setPosition(this.headerOffset + this.selectedIndex);
            }
            
        } else { // not a label
            // Unlike a label, a non-label selection stops at the last item instead of wrapping.
            if (this.selectedIndex < this.items.size() - 1) {
                this.selectedIndex++;
            }
            // scroll in case it's out of view...
            if (!this.getSelected().isVisible()) {
                // Keeps stepping until a visible item or the last one is reached. The recursion is
                // skipped when the header has 4 or more lines.
                if (this.headerOffset < 4 && this.selectedIndex < this.items.size() - 1) this.selectNext();
            }
            
            // update the scrollBar
            super.scrollBar.setPosition(this.headerOffset + this.selectedIndex);
        }
        
        // if the selected is a label, force one more selection down
        if (this.getSelected().getClass() == WrappedText.class) {
            // Each recursive call moves at least one item forward, so the recursion ends by the
            // last item.
            if (this.selectedIndex < this.items.size() - 1) { // don't go out of bounds
                this.selectNext();
            }
        }
    } //...selectNext()
    
    /**
     * Mirrors selectNext without wrapping: a label scrolls up until isAtTop, then the selection
     * steps back, stopping at 0.
     */
    private void selectPrevious() {
        if (this.getSelected().getClass() == WrappedText.class) {
            WrappedText item = (WrappedText)this.getSelected();
            
            // scroll the label back until it is at its top
            if (!item.isAtTop()) {
                item.scrollUp();
                super.scrollBar.setPosition(item.getScrollOffset());
                
            } else {
                // step back if we can
                if (this.selectedIndex > 0) {
                    this.selectedIndex--;
                }
                super.scrollBar.setPosition(this.headerOffset + this.selectedIndex);
            }
            
        } else { // not a label
            // Item 1 does not step back onto a wrapped-text item 0, so a leading label is never
            // selected from below.
            if (this.selectedIndex > 0 && !(this.selectedIndex == 1 && this.getItem(0).getClass() == WrappedText.class)) {
                this.selectedIndex--;
            }
            // scroll in case it's out of view...
            if (!this.getSelected().isVisible()) {
                if (this.headerOffset < 4) this.selectPrevious();
            }

            // update the scrollBar
            super.scrollBar.setPosition(this.headerOffset + this.selectedIndex);
        }
        
        // if the selected is a label, force one more selection up
        if (this.getSelected().getClass() == WrappedText.class) {
            // A label reached this way is passed over unless it is item 0.
            if (this.selectedIndex > 0) {
                this.selectPrevious();
            }
        }
    } //...selectPrevious()
    
    protected void keyRepeated(int keyCode) {
        int code = translateKey(keyCode);
        
        Widget item = null;
        // Repeats reach only the selected item, through onKeyReleased; they neither move the
        // selection nor touch the buttons.
        if (code != -21 && code != -22 && !this.buttons.isExpanded()) {
            item = this.getSelected();
            if (item != null) {
                item.setSelected(true);
                item.onKeyReleased(code);
            }
        }
    } //...keyRepeated()
    
    protected void keyReleased(int keyCode) {
        int code = translateKey(keyCode);
        super.keyReleased(code);
        // Clearing pressedKey also makes a second release of the same key do nothing.
        if (code != this.pressedKey) code = 0;
        this.pressedKey = 0;
        
        if (code == -22) {
            this.buttons.releaseLeft();
        } else if (code == -21) {
            this.buttons.releaseSelect();
        } else if (this.buttons.isExpanded() && code == -23) {
            this.buttons.releaseSelect();
        }
        
        this.repaint();
    } //...keyReleased()
    
    protected final Widget getSelected() {
        Widget selected = null;
        try {
            // An out-of-range index, such as -1 after clearItems or any index in an empty list, is
            // printed and gives null.
            selected = (Widget)this.items.elementAt(this.selectedIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return selected;
    } //...getSelected()
    
    public void pointerPressed(int x, int y) {
        this.pointerDown = true;
        // Taps on the left-button area act as select and taps on the right-button area as the left
        // key; pointerReleased uses the same mapping.
        if (this.buttons.isOverLeftButton(x, y)) {
            this.buttons.pressSelect();
        } else if (this.buttons.isOverRightButton(x, y)) {
            this.buttons.pressLeft();
        }
        
        this.repaint();
    } //...pointerPressed()
    
    public void pointerReleased(int x, int y) {
        // A release with no press on this form, such as one carried over from the previous screen,
        // is ignored.
        if (!this.pointerDown) return;
        this.pointerDown = false;
        if (this.buttons.isOverLeftButton(x, y)) {
            this.buttons.releaseSelect();
            
        } else if (this.buttons.isOverRightButton(x, y)) {
            this.buttons.releaseLeft();
            
        } else if (this.buttons.isExpanded()) {
            // With the menu open, a tap elsewhere picks a menu entry by height; otherwise it picks
            // a list item.
            this.buttons.selectByTouch(y);
            
        } else {
            this.selectAtPointer(y);
        }
        
        this.repaint();
    } //...pointerReleased()
    
    public final void selectAtPointer(int y) {
        if (this.items != null && this.items.size() > 1) {
            // Starts at the same offset as drawItems (title height + 4 + 3). The bounds are
            // strict, so taps on an item's top or bottom edge or in a gap hit nothing.
            int itemY = theme.getTitleHeight() + 7;
            
            for (int i = this.scrollOffset; i < this.items.size(); i++) {
                Widget item = (Widget)this.items.elementAt(i);
                if (y > itemY && y < itemY + item.getHeight()) {
                    if (this.selectedIndex == i) {
                        // A second tap on the selected item activates it below; a tap on another
                        // item only moves the selection.
                        ScreenCanvas.tapCount++; // select it
                    } else {
                        Widget old = this.getSelected();
                        if (old != null) old.setSelected(false);
                        this.selectedIndex = i;
                        Widget next = this.getSelected();
                        if (next != null) next.setSelected(true);
                    }
                    break;
                }
                itemY += item.getHeight() + this.itemGap;
            }
            
            // tapCount is shared through ScreenCanvas, so a count left over from elsewhere also
            // activates the current item here.
            if (ScreenCanvas.tapCount > 0) {
                ScreenCanvas.tapCount = 0;
                Widget item = this.getSelected();
                if (item != null) {
                    
                    item.setSelected(true);
                    
                    // Choice and spinner items are activated with -5, all others with -23.
                    if (item instanceof ChoiceItem || item instanceof SpinnerItem) {
                        item.onKeyPressed(-5);
                    } else {
                        item.onKeyPressed(-23);
                    }
                }
            }
            
            // Here the position is the plain index, without headerOffset.
            super.scrollBar.setPosition(this.selectedIndex);
            
        } else if (this.items != null && this.items.size() == 1) {
            Widget item = (Widget)this.items.elementAt(0);
            if (item instanceof WrappedText) {
                // With a single wrapped-text item, taps below mid-screen scroll it down and taps
                // above scroll it up; other single items ignore taps.
                if (y > ScreenCanvas.screenHeight / 2) {
                    ((WrappedText)item).scrollDown();
                    
                } else {
                    ((WrappedText)item).scrollUp();
                }
                super.scrollBar.setPosition(((WrappedText)this.getSelected()).getScrollOffset());
            }
        }
    } //...selectAtPointer()

} //...BaseDialog
