/*
 * Pop-up list of MenuButtons drawn in rows stacked upward from the panel's bottom edge, with a
 * ScrollBar beside them. addItem sizes each item and keeps visibleCount at most maxVisible.
 * setOpen(true) builds the ScrollBar, so it should follow the last addItem, and paint draws
 * nothing until the panel is open and non-empty. selectNext and selectPrevious wrap selectedIndex
 * and update the bar, while drawItems slides firstVisible to keep the selection on screen.
 * confirmSelected clears the highlight and passes the item to the listener.
 */
package lib.com.sp.common.gui.components.buttons;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import lib.com.sp.common.gui.ScreenCanvas;
import lib.com.sp.common.gui.components.Widget;
import lib.com.sp.common.gui.components.frame.ScrollBar;
import lib.com.sp.common.gui.draw.Point;

public final class SubPanel extends Widget
{
	protected boolean open=false;
	protected SelectionListener selectionListener=null;
  protected Vector items=null;	
	protected int selectedIndex=0;
  
	int panelWidth=0;

	protected int firstVisible=0;
	protected int lastSelected=0;
	int maxVisible=4;
	int visibleCount=0;
	protected ScrollBar scrollBar=null;
	
  public SubPanel() {
    items = new Vector(2);
    // The panel is 60 pixels narrower than the screen, and addItem gives every item this width.
    this.panelWidth = ScreenCanvas.screenWidth-60;
  }

  public final int getCount() {
    if (items != null)
      return items.size();
    return 0;
  }

  public final void setListener(SelectionListener listener) {
		this.selectionListener=listener;
	}

	public final void reset() {
    selectedIndex=0;
    open=false;
  }

  public final void setOpen(boolean open) {
    this.open=open;
    // The bar is rebuilt on each open, and the first item's height serves as the row height. For
    // example, visibleCount 4 and rowHeight 20 give panelHeight 90. The bar position counts from
    // the last item, so with 5 items and selectedIndex 0 the position is 4, because rows are drawn
    // upward.
    if (open && items.size() > 0) {
      final MenuButton tmpButton=(MenuButton) items.elementAt(0);
    	int rowHeight=tmpButton.getHeight();
    	int panelHeight=5+5+visibleCount*rowHeight;
    	scrollBar=new ScrollBar(ScreenCanvas.screenHeight - (getHeight() + panelHeight-2));
    	scrollBar.setTotal(items.size());
    	scrollBar.setPosition(items.size()-1-selectedIndex);
    }
  }

  public final void setSelected(int selected) {
		this.selectedIndex=selected;
	}

  public final void addItem(MenuButton item) {
		// Each item is 4 pixels shorter than the panel widget. visibleCount ends up as min(size,
		// maxVisible): the third item gives 3, and the sixth leaves it at 4.
		item.setHeight(getHeight()-4);
    item.setWidth(panelWidth);
    items.addElement(item);
    visibleCount=maxVisible;
    if (items.size() <= maxVisible)
      visibleCount=items.size();
  }

	/**
	 * Wraps from the first item to the last; on an empty list selectedIndex becomes -1.
	 */
	public final void selectPrevious() {
		if (-1 < selectedIndex - 1)
			--selectedIndex;
		else
			selectedIndex=items.size() - 1;
		// scrollBar stays null until setOpen(true) runs, so the selection can move before the
		// panel is first opened.
		if (scrollBar != null)
			scrollBar.setPosition(items.size() - selectedIndex - 1);
	}

	public final void selectNext() {
		// This wraps from the last item back to 0, and an empty list leaves the index at 0.
		if (items.size() > selectedIndex + 1)
			++selectedIndex;
		else
			selectedIndex=0;
		if (scrollBar != null)
			scrollBar.setPosition(items.size() - selectedIndex - 1);
	}

	public final void highlightSelected() {
    // elementAt throws if the list is empty or selectedIndex is out of range.
    final MenuButton tmpButton=(MenuButton) items.elementAt(selectedIndex);
		tmpButton.setHighlighted(true);
	}

	public final void confirmSelected() {
    final MenuButton tmpButton=(MenuButton) items.elementAt(selectedIndex);
    tmpButton.setHighlighted(false);
		// The listener is called without a null check, so setListener must run before any confirm.
		selectionListener.onAction((MenuButton) items.elementAt(selectedIndex));
	}
	
	public final void paint(Graphics g) {
		try {
			if(items.size() > 0 && open) {
        final MenuButton tmpButton=(MenuButton) items.elementAt(0);
				// width2 holds the row height here and is reused below for the panel width.
				int width2=tmpButton.getHeight();
				int panelHeight=5+5+visibleCount*width2;
				width2=this.panelWidth;
				int ptX=ScreenCanvas.screenWidth / 2 - width2 / 2;

				g.setColor(0x808080);
				// The gray backing is 20 pixels wider than the items to make room for the scroll
				// bar. It extends upward from the panel's top edge at screenHeight minus
				// getHeight().
				g.fillRect(ptX, ScreenCanvas.screenHeight - getHeight() - panelHeight, width2 + 20, panelHeight-3);

        // A nonzero text direction moves the bar one full panel width further left than the
        // default position at the items' left edge.
        if(Widget.strings.getDirection() != 0) {
					scrollBar.drawAt(g, ScreenCanvas.screenWidth / 2 - width2 / 2 - width2 + 2);
        } else {
					scrollBar.drawAt(g, ScreenCanvas.screenWidth / 2 - width2 / 2 + 2);
        }
        drawItems(g, ScreenCanvas.screenWidth / 2 - width2 / 2);
      }
		} catch(Exception e) {
			// Exceptions are printed rather than thrown, so a failure skips the rest of this
			// paint.
			System.out.println("SubPanel.drawIt->" + e);
		}
	}

  private void drawItems(Graphics g, int ptX) {
    MenuButton tmpButton;
    int end;
    // keep the selected item inside the visible window
    if(lastSelected < selectedIndex && selectedIndex > visibleCount - 2) {
      if(firstVisible <= selectedIndex - (visibleCount - 1))
        firstVisible=selectedIndex - (visibleCount - 1);
    } else if(lastSelected > selectedIndex && selectedIndex < firstVisible)
      firstVisible=selectedIndex;
      // end is the exclusive end index, capped at the list size.
      end=Math.min(firstVisible + maxVisible, items.size());
      // The window shifts one more step whenever the selection sits on an edge with more items
      // beyond it. Example: 6 items, window 0..3, moving from 2 to 3 gives end 4, which shifts to
      // firstVisible 1 and end 5.
      if(selectedIndex == end - 1 && end < items.size()) {
        firstVisible++;
        end++;
      } else if(selectedIndex == firstVisible && firstVisible > 0) {
        firstVisible--;
        end--;
    }
    // lastSelected records this index, and the next paint compares against it to tell the
    // direction of travel.
    lastSelected=selectedIndex;

    tmpButton=(MenuButton) items.elementAt(0);
    final int rowHeight=tmpButton.getHeight();
    int count=0;
    final Point pt=new Point(ptX + 5, ScreenCanvas.screenHeight - getHeight() + 2);
    for(int i=firstVisible; i < end; i++) {
      // Row k is drawn 8 + rowHeight*(k+1) above the panel's bottom line. With rowHeight 20, the
      // first row sits 28 pixels up and the second 48.
      pt.setY(ScreenCanvas.screenHeight - getHeight() + 2 - (8 + rowHeight * (count + 1)));
      tmpButton=(MenuButton) items.elementAt(i);
      tmpButton.setLocation(pt);
      tmpButton.paintEdge(g, i == selectedIndex, true);
      count++;
    }
  }
	
}
