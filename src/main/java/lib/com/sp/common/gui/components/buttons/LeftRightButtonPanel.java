/*
 * Shows a bottom bar with two MenuButtons and a pop-up list of MenuButton items that opens above
 * the bar. Items come in through addItem, and setExpanded opens the list and builds its ScrollBar.
 * selectPrevious and selectNext move selectedIndex with wrap-around, or hand the move to the open
 * submenu of the current item. Each press/release pair toggles a button's highlight, and the
 * release reports the button to selectionListener. paint recomputes leftPoint and rightPoint on
 * every frame, and the touch tests read these points. paintItems scrolls a window of at most
 * visibleItems rows.
 */
package lib.com.sp.common.gui.components.buttons;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import lib.com.sp.common.gui.ScreenCanvas;
import lib.com.sp.common.gui.components.frame.ScrollBar;
import lib.com.sp.common.gui.draw.Point;

public final class LeftRightButtonPanel extends ButtonBase {
    protected boolean expanded = false;
    protected SelectionListener selectionListener = null;
    /**
     * Holds MenuButton objects only, since every access casts to MenuButton.
     */
    protected Vector items = null;
    protected int selectedIndex = 0;
    int midX = 0;
    /**
     * Both labels are read from strings at construction, so strings must already be set.
     */
    private MenuButton leftButton = new MenuButton(strings.getMessage(5));
    private MenuButton rightButton = new MenuButton(strings.getMessage(220));
    boolean showBackground = false;
    /**
     * scrollOffset is the index of the first row shown. lastSelected is the selectedIndex seen by
     * the previous paintItems, used to tell which way the selection moved.
     */
    protected int scrollOffset = 0;
    protected int lastSelected = 0;
    /**
     * visibleItems caps the rows shown. visibleCount is min(item count, visibleItems), recomputed
     * only in addItem, and sizes the pop-up box.
     */
    int visibleItems = 4;
    int visibleCount = 0;
    Point leftPoint = null;
    Point rightPoint = null;
    protected ScrollBar scrollBar = null;

    public LeftRightButtonPanel() {
        this.items = new Vector(2);
        // Passing the buttons through the setters gives each one a height 4 less than the panel.
        setRightButton(this.rightButton);
        setLeftButton(this.leftButton);
    }

    public final int getItemCount() {
        if (this.items != null) {
            return this.items.size();
        }
        return 0;
    }

    public final void setListener(SelectionListener handler) {
        this.selectionListener = handler;
    }

    public final boolean isExpanded() {
        return this.expanded;
    }

    public final void setLeftLabel(String label) {
        this.leftButton.setLabel(label);
    }

    public final void reset() {
        this.selectedIndex = 0;
        this.expanded = false;
        this.rightButton.setLabel(strings.getMessage(220));
        // Each item's open submenu is closed. scrollOffset and the scroll bar are kept as they
        // were.
        for (int i = 0; i < this.items.size(); i++) {
            ((MenuButton) this.items.elementAt(i)).collapse();
        }
        this.leftButton.setLabel(strings.getMessage(5));
    }

    public final MenuButton getLeftButton() {
        return this.leftButton;
    }

    public final MenuButton getRightButton() {
        return this.rightButton;
    }

    public final void setShowBackground(boolean show) {
        this.showBackground = show;
    }

    public final void setExpanded(boolean expanded) {
        this.expanded = expanded;
        // Closing, or opening with no items, only restores the left label. The right label and any
        // existing scrollBar stay.
        if (!expanded || this.items.size() <= 0) {
            this.leftButton.setLabel(strings.getMessage(5));
            return;
        }
        this.selectedIndex = 0;
        int itemHeight = ((MenuButton) this.items.elementAt(0)).getHeight();
        // Example with itemHeight 20 and visibleCount 4: the box is 90 high, and the scroll bar
        // starts at screenHeight - (panel height + 88).
        int submenuY = ScreenCanvas.screenHeight - (getHeight() + ((visibleCount * itemHeight) + 10) - 2);
        this.scrollBar = new ScrollBar(submenuY);
        this.scrollBar.setTotal(this.items.size());
        if (strings.getDirection() == 0) {
            this.scrollBar.setSide(0);
        } else {
            this.scrollBar.setSide(1);
        }
        // Scroll positions count from the end: item i maps to size-1-i. With 6 items, index 0 maps
        // to position 5.
        this.scrollBar.setPosition(this.items.size() - 1);
        this.rightButton.setLabel(strings.getMessage(36));
        this.leftButton.setLabel(strings.getMessage(4));
    }

    public final void clear() {
        this.selectedIndex = 0;
        this.items.removeAllElements();
    }

    private void setLeftButton(MenuButton menu) {
        menu.setHeight(getHeight() - 4);
        this.leftButton = menu;
    }

    public final void setRightButton(MenuButton menu) {
        menu.setHeight(getHeight() - 4);
        this.rightButton = menu;
    }

    public final void addItem(MenuButton menu) {
        menu.setHeight(getHeight() - 4);
        this.items.addElement(menu);
        if (this.items.size() > this.visibleItems) {
            this.visibleCount = this.visibleItems;
        } else {
            this.visibleCount = this.items.size();
        }
    }

    public final void selectPrevious() {
        // While an item's submenu is open, moves go to that submenu and the panel selection stays
        // put.
        if (this.expanded && ((MenuButton) this.items.elementAt(this.selectedIndex)).isExpanded()) {
            ((MenuButton) this.items.elementAt(this.selectedIndex)).getSubmenu().selectPrevious();
            return;
        }
        // True when selectedIndex is at least 1. From 0 the selection wraps to the last item.
        if (-1 < this.selectedIndex - 1) {
            this.selectedIndex--;
        } else {
            this.selectedIndex = this.items.size() - 1;
        }
        if (this.scrollBar != null) {
            this.scrollBar.setPosition((this.items.size() - this.selectedIndex) - 1);
        }
    }

    public final void selectNext() {
        if (this.expanded && ((MenuButton) this.items.elementAt(this.selectedIndex)).isExpanded()) {
            ((MenuButton) this.items.elementAt(this.selectedIndex)).getSubmenu().selectNext();
            return;
        }
        // From the last item the selection wraps to 0.
        if (this.items.size() > this.selectedIndex + 1) {
            this.selectedIndex++;
        } else {
            this.selectedIndex = 0;
        }
        if (this.scrollBar != null) {
            this.scrollBar.setPosition((this.items.size() - this.selectedIndex) - 1);
        }
    }

    public final void pressSelect() {
        // While collapsed with other than exactly one item, the right button takes the press.
        // Otherwise the selected item, or its open submenu, takes it.
        if (!this.expanded && this.items.size() != 1) {
            this.rightButton.setHighlighted(true);
        } else if (((MenuButton) this.items.elementAt(this.selectedIndex)).isExpanded()) {
            ((MenuButton) this.items.elementAt(this.selectedIndex)).getSubmenu().highlightSelected();
        } else {
            ((MenuButton) this.items.elementAt(this.selectedIndex)).setHighlighted(true);
        }
    }

    public final void pressLeft() {
        this.leftButton.setHighlighted(true);
    }

    public final void releaseSelect() {
        if (!this.expanded && this.items.size() != 1) {
            this.rightButton.setHighlighted(false);
            // selectionListener must be set before any release, or these calls throw.
            this.selectionListener.onAction(this.rightButton);
        } else if (((MenuButton) this.items.elementAt(this.selectedIndex)).isExpanded()) {
            ((MenuButton) this.items.elementAt(this.selectedIndex)).getSubmenu().confirmSelected();
        } else {
            ((MenuButton) this.items.elementAt(this.selectedIndex)).setHighlighted(false);
            this.selectionListener.onAction((MenuButton) this.items.elementAt(this.selectedIndex));
        }
    }

    /**
     * Always reports the left button, whatever the expanded state.
     */
    public final void releaseLeft() {
        this.leftButton.setHighlighted(false);
        this.selectionListener.onAction(this.leftButton);
    }

    public final boolean isOverLeftButton(int x, int y) {
        // The points are null until the first paint, so the test is false before then. Both bounds
        // are inclusive.
        if (this.leftPoint == null || this.leftButton == null) {
            return false;
        }
        if (x < this.leftPoint.getX() || x > this.leftPoint.getX() + this.leftButton.getWidth()) {
            return false;
        }
        if (y < this.leftPoint.getY() || y > this.leftPoint.getY() + this.leftButton.getHeight()) {
            return false;
        }
        return true;
    }

    public final boolean isOverRightButton(int x, int y) {
        // Takes rightPoint as the origin but the left button's width and height. paint gives both
        // buttons the width midX, and the setters give both the same height.
        if (this.rightPoint == null || this.leftButton == null) {
            return false;
        }
        if (x < this.rightPoint.getX() || x > this.rightPoint.getX() + this.leftButton.getWidth()) {
            return false;
        }
        if (y < this.rightPoint.getY() || y > this.rightPoint.getY() + this.leftButton.getHeight()) {
            return false;
        }
        return true;
    }

    /**
     * Rows count upward from the bar, starting at scrollOffset. Example with screenHeight 320,
     * panel height 40 and itemHeight 20: the base is 282, and row 0 covers y 255 to 273 exclusive.
     * scrollBar must already exist, as built by setExpanded. If no row matches, the selection is
     * kept and only the scroll bar is re-synced.
     */
    public final void selectByTouch(int y) {
        if (this.items.size() <= 0) {
            return;
        }
        int itemHeight = ((MenuButton) this.items.elementAt(0)).getHeight();
        int row = 0;
        for (int i = this.scrollOffset; i < this.items.size(); i++) {
            int top = ((ScreenCanvas.screenHeight - getHeight()) + 2) - (8 + (row + 1) * itemHeight);
            if (y > top && y < top + ((MenuButton) this.items.elementAt(0)).getHeight()) {
                this.selectedIndex = i;
                this.scrollBar.setPosition((this.items.size() - this.selectedIndex) - 1);
                return;
            }
            row++;
        }
        this.scrollBar.setPosition((this.items.size() - this.selectedIndex) - 1);
    }

    public final void paint(Graphics graphics) {
        // Any exception during a frame is printed and swallowed, so painting never propagates an
        // error.
        try {
            // Example with screenWidth 240: midX is 115, leftPoint x is 2 and rightPoint x is 123.
            // Both points sit 2 pixels below the top of the bar.
            this.midX = (ScreenCanvas.screenWidth / 2) - 5;
            this.leftPoint = new Point(2, (ScreenCanvas.screenHeight - getHeight()) + 2);
            this.rightPoint = new Point((ScreenCanvas.screenWidth - this.midX) - 2, (ScreenCanvas.screenHeight - getHeight()) + 2);
            if (this.showBackground) {
                graphics.setColor(12632256);
                graphics.fillRect(0, ScreenCanvas.screenHeight - skin.getMenuHeight(), ScreenCanvas.screenWidth, skin.getMenuHeight());
            }
            if (this.leftButton != null) {
                this.leftButton.setWidth(this.midX);
                this.leftButton.setLocation(this.rightPoint);
                this.leftButton.paint(graphics);
            }
            // With zero or one item, the lone item takes the right button's slot at leftPoint and
            // no pop-up list is drawn.
            if (this.items.size() <= 1) {
                if (this.items.size() == 1 && this.items.elementAt(this.selectedIndex) != null) {
                    ((MenuButton) this.items.elementAt(this.selectedIndex)).setWidth(this.midX);
                    ((MenuButton) this.items.elementAt(this.selectedIndex)).setLocation(this.leftPoint);
                    ((MenuButton) this.items.elementAt(this.selectedIndex)).paintHighlight(graphics, !this.expanded);
                }
                return;
            } else if (this.rightButton != null) {
                this.rightButton.setWidth(this.midX);
                this.rightButton.setLocation(this.leftPoint);
                this.rightButton.paintHighlight(graphics, !this.expanded);
            }
            if (!this.expanded) {
                return;
            }
            // Example with visibleCount 4 and itemHeight 20: submenuHeight is 90, and the box is
            // 87 high, ending just above the bar.
            int itemHeight = ((MenuButton) this.items.elementAt(0)).getHeight();
            int submenuHeight = (this.visibleCount * itemHeight) + 10;
            int width = ScreenCanvas.screenWidth - 2;
            graphics.setColor(12632256);
            graphics.fillRect(1, (ScreenCanvas.screenHeight - getHeight()) - submenuHeight, width, submenuHeight - 3);
            this.scrollBar.paint(graphics);
            paintItems(graphics);
        } catch (Exception ex) {
            System.out.println("GLeftRightButtonPanel.drawIt->" + ex);
        }
    }

    private void paintItems(Graphics graphics) {
        int selectedRow = 0;
        // Keep the selected item inside the visible window of rows.
        if (this.lastSelected < this.selectedIndex && this.selectedIndex > this.visibleCount - 2) {
            if (this.scrollOffset <= this.selectedIndex - (this.visibleCount - 1)) {
                this.scrollOffset = this.selectedIndex - (this.visibleCount - 1);
            }
        } else if (this.lastSelected > this.selectedIndex && this.selectedIndex < this.scrollOffset) {
            this.scrollOffset = this.selectedIndex;
        }
        // lastIndex is exclusive. Example with 6 items, 4 visible, offset 0 and a move from 2 to
        // 3: the first step keeps offset 0 and lastIndex is 4. Since 3 is the last row and more
        // items remain, the offset becomes 1 and the list shows items 1 to 4.
        int lastIndex = Math.min(this.scrollOffset + this.visibleItems, this.items.size());
        if (this.selectedIndex == lastIndex - 1 && lastIndex < this.items.size()) {
            this.scrollOffset++;
            lastIndex++;
        } else if (this.selectedIndex == this.scrollOffset && this.scrollOffset > 0) {
            this.scrollOffset--;
            lastIndex--;
        }
        // Saved so the next paint can compare it against the new selection to find the direction.
        this.lastSelected = this.selectedIndex;
        int itemHeight = ((MenuButton) this.items.elementAt(0)).getHeight();
        Point leftPoint = new Point(2, (ScreenCanvas.screenHeight - getHeight()) + 2);
        Point rightPoint = new Point(2, (ScreenCanvas.screenHeight - getHeight()) + 2);
        // For any direction other than 0, rows start at x 20 instead of 2.
        if (strings.getDirection() != 0) {
            leftPoint.setX(20);
            rightPoint.setX(20);
        }
        int row = 0;
        int i = this.scrollOffset;
        while (i < lastIndex) {
            // Uses the same formula as selectByTouch, so a touch lands on the row painted there.
            leftPoint.setY(((ScreenCanvas.screenHeight - getHeight()) + 2) - (8 + (row + 1) * itemHeight));
            rightPoint.setY(((ScreenCanvas.screenHeight - getHeight()) + 2) - (8 + (row + 1) * itemHeight));
            if (i != this.selectedIndex) {
                if (strings.getDirection() != 0) {
                    ((MenuButton) this.items.elementAt(i)).setLocation(rightPoint);
                } else {
                    ((MenuButton) this.items.elementAt(i)).setLocation(leftPoint);
                }
                ((MenuButton) this.items.elementAt(i)).paintEdge(graphics, false, true);
            } else {
                // Only the row is noted here. The selected item is drawn with active=true after
                // the loop.
                selectedRow = row;
            }
            i++;
            row++;
        }
        // The selected item is painted last, after all other rows.
        leftPoint.setY(((ScreenCanvas.screenHeight - getHeight()) + 2) - (8 + (selectedRow + 1) * itemHeight));
        rightPoint.setY(((ScreenCanvas.screenHeight - getHeight()) + 2) - (8 + (selectedRow + 1) * itemHeight));
        // The selected item gets active true and expanded false in paintEdge, which fills the full
        // row width.
        if (strings.getDirection() != 0) {
            ((MenuButton) this.items.elementAt(this.selectedIndex)).setLocation(rightPoint);
        } else {
            ((MenuButton) this.items.elementAt(this.selectedIndex)).setLocation(leftPoint);
        }
        ((MenuButton) this.items.elementAt(this.selectedIndex)).paintEdge(graphics, true, false);
    }
}
