package lib.com.sp.common.gui.components.buttons;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import lib.com.sp.common.gui.ScreenCanvas;
import lib.com.sp.common.gui.components.Widget;
import lib.com.sp.common.gui.components.frame.ScrollBar;
import lib.com.sp.common.gui.draw.Point;

/**
 * Popup list of MenuButtons drawn above the bottom edge; shows at most maxVisible rows and scrolls
 * with the selection.
 */
public final class SubPanel extends Widget
{
	protected boolean open=false;
	protected SelectionListener listener3=null;
  protected Vector items=null;	
	protected int selected2=0;
  
	int width2=0;

	protected int firstVisible=0;
	protected int lastSelected=0;
	int maxVisible=4;
	int visibleCount=0;
	protected ScrollBar scrollBar=null;
	
  public SubPanel() {
    items = new Vector(2);
    this.width2 = ScreenCanvas.screenWidth-60;
  }

  public final int getCount() {
    if (items != null)
      return items.size();
    return 0;
  }

  public final void setListener(SelectionListener listener) {
		this.listener3=listener;
	}

	public final void reset() {
    selected2=0;
    open=false;
  }

  /**
   * Builds a fresh ScrollBar on each open, sized to the visible rows; row height is taken from the
   * first item, so all items are assumed equally tall.
   */
  public final void setOpen(boolean open) {
    this.open=open;
    if (open && items.size() > 0) {
      final MenuButton tmpButton=(MenuButton) items.elementAt(0);
    	int width2=tmpButton.getHeight();
    	int height2=5+5+visibleCount*width2;
    	scrollBar=new ScrollBar(ScreenCanvas.screenHeight - (getHeight() + height2-2));
    	scrollBar.setTotal(items.size());
    	// The bar position is inverted (size-1 minus selected) because rows stack upward from the
    	// bottom; index 0 maps to the last position.
    	scrollBar.setPosition(items.size()-1-selected2);
    }
  }

  public final void setSelected(int selected) {
		this.selected2=selected;
	}

  /**
   * Appends the item and resizes it to the panel; visibleCount stays at min(size, maxVisible),
   * e.g. 6 items give 4 rows.
   */
  public final void setLocation(MenuButton item) {
		item.setHeight(getHeight()-4);
    item.setWidth(width2);
    items.addElement(item);
    visibleCount=maxVisible;
    if (items.size() <= maxVisible)
      visibleCount=items.size();
  }

	/**
	 * Wraps from the first item to the last; on an empty list selected2 becomes -1.
	 */
	public final void selectPrevious() {
		if (-1 < selected2 - 1)
			--selected2;
		else
			selected2=items.size() - 1;
		if (scrollBar != null)
			scrollBar.setPosition(items.size() - selected2 - 1);
	}

	/**
	 * Wraps from the last item back to 0.
	 */
	public final void selectNext() {
		if (items.size() > selected2 + 1)
			++selected2;
		else
			selected2=0;
		if (scrollBar != null)
			scrollBar.setPosition(items.size() - selected2 - 1);
	}

	public final void highlightSelected() {
    final MenuButton tmpButton=(MenuButton) items.elementAt(selected2);
		tmpButton.setHighlighted(true);
	}

	/**
	 * Throws NullPointerException if no listener was set or the list is empty.
	 */
	public final void confirmSelected() {
    final MenuButton tmpButton=(MenuButton) items.elementAt(selected2);
    tmpButton.setHighlighted(false);
		listener3.onAction((MenuButton) items.elementAt(selected2));
	}
	
	/**
	 * Draws nothing until open and non-empty; exceptions are printed, not propagated, so a paint
	 * error only drops the frame.
	 */
	public final void paint(Graphics g) {
		try {
			if(items.size() > 0 && open) {
        final MenuButton tmpButton=(MenuButton) items.elementAt(0);
				int width2=tmpButton.getHeight();
				int height2=5+5+visibleCount*width2;
				width2=this.width2;
				int ptX=ScreenCanvas.screenWidth / 2 - width2 / 2;

				g.setColor(0x808080);
				g.fillRect(ptX, ScreenCanvas.screenHeight - getHeight() - height2, width2 + 20, height2-3);

        // Non-zero text direction moves the scroll bar one panel width further left.
        if(Widget.strings.getDirection() != 0) {
					scrollBar.drawAt(g, ScreenCanvas.screenWidth / 2 - width2 / 2 - width2 + 2);
        } else {
					scrollBar.drawAt(g, ScreenCanvas.screenWidth / 2 - width2 / 2 + 2);
        }
        drawItems(g, ScreenCanvas.screenWidth / 2 - width2 / 2);
      }
		} catch(Exception e) {
			System.out.println("SubPanel.drawIt->" + e);
		}
	}

  /**
   * Adjusts firstVisible from the movement direction since the last paint, so scrolling depends on
   * paint being called after each move.
   */
  private void drawItems(Graphics g, int ptX) {
    MenuButton tmpButton;
    int e;
    // keep the selected item inside the visible window
    if(lastSelected < selected2 && selected2 > visibleCount - 2) {
      if(firstVisible <= selected2 - (visibleCount - 1))
        firstVisible=selected2 - (visibleCount - 1);
    } else if(lastSelected > selected2 && selected2 < firstVisible)
      firstVisible=selected2;
      // e is the exclusive end index, capped at the list size.
      e=Math.min(firstVisible + maxVisible, items.size());
      if(selected2 == e - 1 && e < items.size()) {
        firstVisible++;
        e++;
      } else if(selected2 == firstVisible && firstVisible > 0) {
        firstVisible--;
        e--;
    }
    lastSelected=selected2;

    tmpButton=(MenuButton) items.elementAt(0);
    final int height2=tmpButton.getHeight();
    int count=0;
    final Point pt=new Point(ptX + 5, ScreenCanvas.screenHeight - getHeight() + 2);
    for(int i=firstVisible; i < e; i++) {
      // Rows are placed bottom-up: row count sits (count+1) row heights plus 8 pixels above the
      // panel's top.
      pt.setY(ScreenCanvas.screenHeight - getHeight() + 2 - (8 + height2 * (count + 1)));
      tmpButton=(MenuButton) items.elementAt(i);
      tmpButton.setLocation(pt);
      tmpButton.paintEdge(g, i == selected2, true);
      count++;
    }
  }
	
}
