/*
 * Abstract base for scrolling list forms: it keeps the item vector, the selected index and the
 * topIndex window, and paints the visible slice through the subclass's paintItem. Key and pointer
 * input move the list selection, or the button bar's menu when that bar is expanded. The key
 * handlers call buttonBar without a null check, so a subclass must create it before input arrives.
 * The horizontally scrolling text state is static and shared by every instance.
 */
package lib.com.sp.common.gui.forms.list;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import lib.com.sp.common.gui.components.buttons.LeftRightButtonPanel;
import lib.com.sp.common.gui.forms.BaseForm;
import lib.com.sp.common.gui.forms.FormHost;

public abstract class ScrollItemList extends BaseForm {

	protected int topIndex = 0;
	protected int itemHeight = 0;
	/**
	 * Selection seen at the previous paint; comparing it with selectedIndex tells paintItems which
	 * way the user moved.
	 */
	protected int lastSelected = 0;
	protected int topMargin = 3;
	protected Font font = null;
	protected LeftRightButtonPanel buttonBar = null;

	protected Vector items = new Vector(5);	
	protected int selectedIndex = 0;

	/**
	 * Static x position of scrolling text; -1000 on every selection change, then advanced by
	 * drawScrollingText.
	 */
	protected static int scrollOffset = -1000;
	protected static int scrollStep = 10;
	/**
	 * Number of drawScrollingText calls to wait before scrolling starts; scrollCount counts them
	 * and only increases.
	 */
	protected static int scrollPause = 10;
	protected static int scrollCount = 0;

	public ScrollItemList(FormHost host, String title) {
		super(host, title);
		margin = Graphics.LEFT;
		selectedIndex = 0;
	}

	/**
	 * Keeps the caller's vector itself, so the caller's later changes show up in the list;
	 * selectedIndex is not reset.
	 */
	public void setItems(Vector items){
		this.items = items;
		scrollBar.setTotal(this.items.size());
	}
	
	/**
	 * Wraps to 0 past the end. On an empty list selectedIndex stays 0; selectPrevious on an empty
	 * list gives -1.
	 */
	public final void selectNext() {
		if (selectedIndex < items.size() - 1)
			selectedIndex++;
		else
			selectedIndex = 0;
		scrollOffset = -1000;
	}

	public final void selectPrevious() {
		if (selectedIndex > 0)
			selectedIndex--;
		else
			selectedIndex = items.size() - 1;
		scrollOffset = -1000;
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * No range check; paintItems and getSelectedItem cope with out-of-range values.
	 */
	public final void setSelectedIndex(int index) {
		selectedIndex = index;
	}

	// Canvas

	protected void paint(Graphics g) {
		// Rows are painted after the title background but before its chrome and text, so the title
		// draws over any row that overlaps it.
		title.paint(g);
		paintItems(g);
		title.drawChrome(g);
		title.drawText(g);

		// Paint the scroll bar
		scrollBar.paint(g);

		// Paint the menu buttons
		if (buttonBar != null)
			buttonBar.paint(g);
		
		if (progressBar.isVisible())
			progressBar.paint(g);
	}

	protected void keyPressed(int key) {

		// Keys are not translated here; subclasses translate before calling super. Code -23
		// presses select only while the bar is expanded, while -22 and -21 always act.
		if (buttonBar.isExpanded()) {
			if (key == -23)
				buttonBar.pressSelect();
		}

		if (key == -22) {
			buttonBar.pressLeft();
		} else if (key == -21) {
			buttonBar.pressSelect();
		}

		// While the bar is expanded, -1 and -6 move its menu; otherwise they move the list
		// selection backward and forward.
		if (buttonBar.isExpanded()) {
			if (key == -1)
				buttonBar.selectNext();
			if (key == -6)
				buttonBar.selectPrevious();
		} else {
			if (key == -1) {
				selectPrevious();
			}
			if (key == -6) {
				selectNext();
			}

			scrollBar.setPosition(selectedIndex);
		}
	}

	protected void keyRepeated(int key) {
		// Unlike keyPressed, this handler translates the key itself; repeats move the list only
		// while the bar is collapsed.
		key = translateKey(key);
		if (!buttonBar.isExpanded()) {
			if (key == -1)
				selectPrevious();
			if (key == -6)
				selectNext();
			scrollBar.setPosition(selectedIndex);
		}

		repaint();
	}

	protected void keyReleased(int key) {

		if (buttonBar.isExpanded()) {
			if (key == -23)
				buttonBar.releaseSelect();
		}

		if (key == -22) {
			buttonBar.releaseLeft();
		} else if (key == -21) {
			buttonBar.releaseSelect();
		}
	}

	public final void paintItems(Graphics g) {

		try {
			// Area of the items panel in the form
			int row = theme.getTitleHeight() + 7;
			int col = theme.getMarginLeft() + 1;
			
			if (items.size() > 0) 
			{
				// Moving down past row rows-2 shifts the window so the selection sits in the last
				// row; moving up above topIndex shifts it so the selection is the top row. An
				// itemHeight of 0 makes this division throw; the catch prints the exception and no
				// rows are painted.
				int rows = getContentHeight() / itemHeight;

				// Calculate the top index from the selected index
				if (lastSelected < selectedIndex && selectedIndex > (rows - 2)) 
				{					
					int mx = selectedIndex - (rows - 1);
					if (topIndex <= mx)
						topIndex = selectedIndex - (rows - 1);
				}	
				else if (lastSelected > selectedIndex && selectedIndex < topIndex) 
				{
					topIndex = selectedIndex;
				}

				int endIndex = Math.min(topIndex + rows, items.size());
				
				// Keeps one neighbour visible past the selected edge row. Example: with rows 5,
				// topIndex 0 and selection 4 of 10 items, endIndex 5 becomes 6 and topIndex
				// becomes 1.
				if (selectedIndex == endIndex - 1 && endIndex < items.size()) {
					topIndex++;
					endIndex++;
				} else if (selectedIndex == topIndex && topIndex > 0) {
					topIndex--;
					endIndex--;
				}

				// Stored so the next paint skips the direction test when the selection has not
				// changed.
				lastSelected = selectedIndex;

				// Display each item from the top index.				
				for (int i = topIndex; i < endIndex; i++) {
					
					// The selected row gets a full-width fill in the selection colour; paintItem
					// may still set its own colours.
					if (i == selectedIndex) {						
						g.setColor(theme.getSelectionColor());
						g.fillRect(col, row, getContentWidth() , itemHeight);
						g.setColor(theme.getTextColor());
					} else {
						g.setColor(theme.getTitleTextColor());
					}	
						
					
					paintItem(g, items.elementAt(i), col, row, i == selectedIndex);	

					row += itemHeight;
				}
			} 
			else 
			{
				drawEmptyMessage(g,strings.getMessage(259) , col, row);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void drawEmptyMessage(Graphics g, String message, int x, int y) {

		g.setColor(theme.getTextColor());
		
		int anchor = margin | Graphics.TOP;
		
		g.setFont(theme.getLabelFont());
		g.drawString(message, x, y, anchor);		
	}
	
	/**
	 * The text is drawn at the shared scrollOffset, then the offset moves for the next paint. Once
	 * scrollPause calls have passed and the text is wider than the content width allows, it moves
	 * left by scrollStep each call. When the text's right end passes scrollLimitX, it restarts at
	 * resetOffset - scrollStep.
	 */
	public static void drawScrollingText(Graphics g,Font font,  String text,int scrollLimitX, int y, int resetOffset,int anchor) {
						
		g.drawString(text, scrollOffset, y, anchor);
		
		int textWidth = font.stringWidth(text);
		if (scrollLimitX + textWidth > getContentWidth()) {
			if (scrollCount++ > scrollPause) {					
				scrollOffset =  scrollOffset - scrollStep;
				if (scrollOffset < scrollLimitX - textWidth) {
						scrollOffset = resetOffset - scrollStep;
				}					
			}
		}

	}	

	public abstract void paintItem(Graphics g, Object item, int x, int y,
			boolean selected);

	/**
	 * Presses are checked against the buttons first, then the scroll bar column, whose edges count
	 * as outside it. The expanded bar picks an entry by y; otherwise a row is selected.
	 */
	public void pointerPressed(int x, int y) {

		// Check for press on the buttons
		if (buttonBar.isOverLeftButton(x, y)) {
			buttonBar.pressSelect();
		} else if (buttonBar.isOverRightButton(x, y)) {
			buttonBar.pressLeft();
		}else if (x > scrollBar.getX() && x < scrollBar.getX() + scrollBar.getWidth() )
        {
            // Ignore touches on the scroll bar
        	return;
        }
		else {
			// Check for selection of an item
			if (buttonBar.isExpanded()){
				buttonBar.selectByTouch(y);
			}else{				
				selectItemAt(y);
			}
		}

	}

	public void pointerReleased(int x, int y) {

		// Check for pointer release at menu buttons
		if (buttonBar.isOverLeftButton(x, y)) {
			buttonBar.releaseSelect();
		} else if (buttonBar.isOverRightButton(x, y)) {
			buttonBar.releaseLeft();
		}

	}
	
	/**
	 * The loop runs to the end of the list, not just the visible window, so a y below the last
	 * visible row can select a row further down.
	 */
	public  void  selectItemAt(int y) {

		// Area of the items panel in the form
		int row = theme.getTitleHeight() + 7;

		// Find the row where the pointer was pressed
		for (int i = topIndex; i < items.size(); i++) {

			if (y > row && y < row + itemHeight) {
				if (selectedIndex == i) {
					tapCount++;
				}
				selectedIndex = i;
				break;
			} else {
				row += itemHeight;
			}
		}

		// If user has pressed on the selected item twice, then select the item
		if (tapCount > 0) {
			tapCount = 0;
			buttonBar.releaseSelect();
		}

		scrollBar.setPosition(selectedIndex);
		repaint();
	}

}
