package lib.com.sp.common.gui.forms.menu;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lib.com.sp.common.gui.components.buttons.LeftRightButtonPanel;
import lib.com.sp.common.gui.components.frame.StatusBar;
import lib.com.sp.common.gui.components.items.ItemDescriptor;
import lib.com.sp.common.gui.forms.BaseForm;
import lib.com.sp.common.gui.forms.FormHost;

/**
 * Menu form that draws rows either as raised rounded boxes (style 0) or as plain rows (any other
 * style).
 */
public abstract class MenuForm extends BaseForm {

	// This is the menu
	protected Vector items = null;
	protected int selectedIndex = 0;

	/**
	 * The status bar is static and shared by every menu. It is created hidden by the first
	 * constructed menu.
	 */
	protected static StatusBar indicator = null;
	
	//The button bar with the left and right buttons
	protected LeftRightButtonPanel buttonBar = null;
	//Keeps track of whether a button is currently pressed
	private boolean touched = false;
	//The padding for the row menu items
	protected int rowPadding = 8;
	
	private byte style = 1;
	
	private int scrollTop = 0;
	private int lastSelected = 0;

	public MenuForm(FormHost host,int padding, byte rowStyle) {
		super(host);
		items = new Vector(3);
		style = rowStyle;
		margin = Graphics.LEFT;
		rowPadding = padding;
		if(indicator==null)
		{
			indicator = new StatusBar();
			indicator.setVisible(false);
		}		
	}
	
	public MenuForm(FormHost host, String title, int padding,byte rowStyle) {
		super(host, title);
		items = new Vector(3);
		style = rowStyle;
		margin = Graphics.LEFT;
		rowPadding = padding;
		
		if(indicator==null)
		{
			indicator = new StatusBar();
			indicator.setVisible(false);
		}		
	}
	
	/**
	 * Wrapping to the first row also resets scrollTop. Wrapping backwards leaves scrollTop for
	 * paintRows to adjust.
	 */
	public final void selectNext() {
		if (selectedIndex < items.size() - 1)
			selectedIndex++;
		else{
			selectedIndex = 0;
			scrollTop = 0;
		}
	}

	public final void selectPrevious() {
		if (selectedIndex > 0)
			selectedIndex--;
		else
			selectedIndex = items.size() - 1;
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * Every added item resets the selection to the first row.
	 */
	public final void addItem(ItemDescriptor inf) {

		items.addElement(inf);

		scrollBar.setTotal(items.size());
		
		selectedIndex = 0;
	}

	/**
	 * -1 means no selection. selectPrevious would then move it to the last row.
	 */
	public final void clearItems() {
		items.removeAllElements();
		selectedIndex = -1;
	}

	public final ItemDescriptor getItem(int index) {
		return (ItemDescriptor) items.elementAt(index);
	}
	
	//Set while a button is pressed
	public final void setTouched(boolean pressed)
    {	
        this.touched = pressed;
    }

	// Canvas

	protected void paint(Graphics g) {
		title.paint(g);
		paintRows(g);
		title.drawChrome(g);
		title.drawText(g);
		
		// Paint the scroll bar
		scrollBar.paint(g);

		// Paint the menu buttons
		if (buttonBar != null)
			buttonBar.paint(g);
		
		if (indicator.isVisible())
			indicator.paint(g);
		
		// Paint the ticker
		paintBanner(g);
		
		if (progressBar.isVisible())
			progressBar.paint(g);							
	}

	protected final void paintRows(Graphics g) {

		try {
			g.setFont(theme.getLabelFont());

			// Area of the items panel in the form
			int row = theme.getTitleHeight() + 7;
			
			int col  = 5;

			// Row height is the font height plus padding on both sides, minus 3. selectItemAt must
			// use the same formula or taps land on the wrong rows.
			int height = theme.getLabelFont().getHeight() + 2 * rowPadding - 3;
			ItemDescriptor inf;
			
			int alignment = getMargin();
			
			int rowX = 0;
			// With a right margin, rows start at the space left of the content area minus 8.
			if (alignment == Graphics.RIGHT)
				rowX = getWidth() - getContentWidth() - 8;
			else
				rowX = col;
			

			// The same windowing as ScrollItemList: scroll down so the selection is last, scroll
			// up to it, then keep one row of context.
			int rows = getContentHeight() / height;

			// Calculate the top index from the selected index
			if (lastSelected < selectedIndex && selectedIndex> (rows-2))				
			{					
					int mx = selectedIndex - (rows - 1);
					if (scrollTop <= mx)
						scrollTop = selectedIndex - (rows - 1);
			}	
			else if (lastSelected > selectedIndex && selectedIndex < scrollTop) 
			{
					scrollTop = selectedIndex;
			}

			int endIndex = Math.min(scrollTop + rows, items.size());
			
			if (selectedIndex == endIndex - 1 && endIndex < items.size()) {
				scrollTop++;
				endIndex++;
			} else if (selectedIndex == scrollTop && scrollTop > 0) {
				scrollTop--;
				endIndex--;
			}

			lastSelected = selectedIndex;
				
			// Display each item starting from the calculated topindex
			for (int i = scrollTop; i < endIndex; i++) {

				inf = (ItemDescriptor) items.elementAt(i);

				if (style == 0)
					drawRoundedRow(g, inf, i, rowX,row, height);
				else
					drawPlainRow(g, inf, i, rowX - 5, row, height);

				// Move to the next row
				row += height;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void drawRoundedRow(Graphics g, ItemDescriptor inf, int i, int x, int y, int height){
		
		//Offset for the text and icon of the raised selected row
		int raiseOffset = 0;
				
		Image icon = inf.getIcon();
		int iconWidth = 0;
		if (icon != null)
			iconWidth = icon.getWidth();

		// Is row selected and not touched
		if (i == selectedIndex && !touched) {
			g.setColor(theme.getOutlineColor());
			g.fillRoundRect(x + 2, y + 5, getContentWidth() - 7 , height + 1, 20, 20);

			g.setColor(theme.getPanelColor());
			g.fillRoundRect(x - 2, y + 1,getContentWidth() - 7 ,height + 1, 20, 20);				
			g.setColor(theme.getTitleTextColor());
			
			raiseOffset = -4;
		} else {
			if (i == selectedIndex) {
				g.setColor(theme.getPanelColor());
				g.fillRoundRect(x + 2, y + 5, getContentWidth() - 7 , height + 1, 20, 20);
				
				g.setColor(theme.getOutlineColor());
				g.drawRoundRect(x + 2 , y + 5, getContentWidth() - 7 , height + 1,20,20);

				g.setColor(theme.getTitleTextColor());					
			} else {			

				//Fill the inside of the rounded rectangle
				g.setColor(theme.getPanelColor());
				g.fillRoundRect(x + 2 , y + 5, getContentWidth() - 7 , height + 1,20,20);

				//Draw the border of the rounded rectangle
				g.setColor(theme.getOutlineColor());
				g.drawRoundRect(x + 2 , y + 5, getContentWidth() - 7 , height + 1,20,20);
				
			}
		}
		
		
		if (margin == Graphics.HCENTER) {

			g.drawString(strings.identity(inf.getText()), screenWidth / 2, y + height, Graphics.BOTTOM | Graphics.HCENTER);

		} else if (margin == Graphics.LEFT) {
			g.drawString(strings.identity(inf.getText()), (x + iconWidth + 3)+ 4, y + height+raiseOffset, Graphics.BOTTOM | Graphics.LEFT);

			if (icon != null)
				g.drawImage(icon, x + 4 , y + 1 + height + raiseOffset, Graphics.BOTTOM
						| Graphics.LEFT);
		} else {
			g.drawString(strings.identity(inf.getText()), screenWidth - x - iconWidth - 5 + 4, y + height + raiseOffset,Graphics.BOTTOM | Graphics.RIGHT);
			if (icon != null)
				g.drawImage(icon, screenWidth - icon.getWidth() - x - 4, y + 1 + height + raiseOffset,Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	private void drawPlainRow(Graphics g, ItemDescriptor inf, int i, int x, int y, int height){
		
		Image icon = inf.getIcon();
		int iconWidth = 0;
		if (icon != null) {
			iconWidth = icon.getWidth();
		}
		
		// Is row selected
		if (i == selectedIndex) {
			g.setColor(theme.getSelectionColor());
			g.fillRect(x, y + 2, getContentWidth(), height - 1);
			g.setColor(theme.getTextColor());
		} else {
			g.setColor(theme.getTitleTextColor());
		}

		if (margin == Graphics.HCENTER) {

			g
					.drawString(strings.identity(inf.getText()), screenWidth / 2, y
							+ (height - rowPadding), Graphics.BOTTOM
							| Graphics.HCENTER);

		} else if (margin == Graphics.LEFT) {
			g.drawString(strings.identity(inf.getText()), (iconWidth +  5 )+ 5 ,y+ (height - rowPadding), Graphics.BOTTOM | Graphics.LEFT);

			if (icon != null)
				g.drawImage(icon, x + 5, y + 2 + height / 2, Graphics.LEFT
						| Graphics.VCENTER);
		} else {
			g.drawString(strings.identity(inf.getText()), screenWidth - iconWidth - 5 - 5,y+ (height - rowPadding), Graphics.BOTTOM | Graphics.RIGHT);
			if (icon != null)
				g.drawImage(icon, screenWidth - icon.getWidth() - x - 5, y + 2 + height / 2,Graphics.LEFT | Graphics.VCENTER);
		}

		// Marked rows get a separator line under them. The top line is skipped on the selected row
		// so the highlight stays unbroken.
		if (inf.isMarked()) {
			g.setColor(theme.getGridColor());

			if (i != selectedIndex)
				g.drawLine(x, y + height, x + getContentWidth() - 1, y + height);

			g.drawLine(x, y + (height + 1), x + getContentWidth() - 1, y + (height + 1));

			g.drawLine(x, y + (height + 2), x + getContentWidth() - 1, y + (height + 2));
		}
	}

	protected void keyPressed(int key) {
		
		key = translateKey(key);
		super.keyPressed(key);

		// While the popup is shown, only '0' closes it. The arrow and shortcut handling below
		// still runs.
		if (progressBar.isVisible()){			
			if(key == '0')
			{
				progressBar.setVisible(false);
			}
			
		}else{
			if (key == -22) {
				buttonBar.pressLeft();
			} else if (key == -21) {
				//Set the touch variable to true
				setTouched(true);
				buttonBar.pressSelect();
			}
			else if (key == -23) { 
				//Set the touch variable to true
				setTouched(true);
				buttonBar.pressSelect(); 
			} 
					
		}

		if (buttonBar.isExpanded()){
			if (key == -1)
				buttonBar.selectNext();
			if (key == -6)
				buttonBar.selectPrevious();
		}else{
			if (key == -1)
				selectPrevious();
			if (key == -6)
				selectNext();
		}
		
		// Key 35 ('#') toggles the shared status bar for every menu.
		if (key == KEY_POUND) {
			if (MenuForm.indicator.isVisible()) 
				MenuForm.indicator.setVisible(false);
			else 
				MenuForm.indicator.setVisible(true);			
		}
				
		// Key '1' toggles the ticker and plays the info alert sound when it starts.
		if (key == '1') {
			
			if (!isMarqueeShown())
			{
				AlertType.INFO.playSound(app.getDisplay());
				showMarquee("Test for the ticker string");
			}else{
				hideMarquee();
			}
		}
		
		scrollBar.setPosition(selectedIndex);
		
		repaint();
	}

	protected void keyReleased(int key) {
		
		key = translateKey(key);
		super.keyReleased(key);
		
		if (key == -22) {
			buttonBar.releaseLeft();
		} else if (key == -21) {
			//Set the touch variable to False
			setTouched(false);
			buttonBar.releaseSelect();
		}
		else if (key == -23) { 
			//Set the touch variable to false
			setTouched(false);
			buttonBar.releaseSelect(); 
		} 

		repaint();
	}
	
	public void pointerPressed(int x, int y) {

		// Check for press on the buttons
		if (buttonBar.isOverLeftButton(x, y)) {
			//Set the touch variable to true
			setTouched(true);
			buttonBar.pressSelect();
			return;
		} else if (buttonBar.isOverRightButton(x, y)) {
			//Set the touch variable to true
			setTouched(true);
			buttonBar.pressLeft();
			return;
		}
		
		else if (x > scrollBar.getX() && x < scrollBar.getX() + scrollBar.getWidth() )
        {
            // Ignore touches on the scroll bar
        	return;
        }

		// Check for selection of an item
		selectItemAt(y);
		
	}

	public void pointerReleased(int x, int y) {

		// Check for pointer release at menu buttons
		if (buttonBar.isOverLeftButton(x, y)) {
			//Set the touch variable to false
			setTouched(false);
			buttonBar.releaseSelect();
			return;
			
		} else if (buttonBar.isOverRightButton(x, y)) {
			//Set the touch variable to false
			setTouched(false);
			buttonBar.releaseLeft();
			return;
		}

	}
	
	public final void  selectItemAt(int y) {

		// Area of the items panel in the form
		int row = theme.getTitleHeight() + 7;
		int height = theme.getLabelFont().getHeight() + 2 * rowPadding - 3;
				
		// Find the row where the pointer was pressed
		for (int i = scrollTop; i < items.size(); i++) 
		{
			//y is the point pressed by the user
	
			if (y > row && y < row + height ) {
				if (selectedIndex == i) {
					// A tap on the already selected row counts as confirmation and releases the
					// select button. That release runs its action and clears the pressed look.
					tapCount++;
				}
				selectedIndex = i;
				break;
			} else {
				row += height;
			}
		}

		// If user has pressed on the selected item twice, then select the item 
		if (tapCount > 0) {
			tapCount = 0;
			//Set the touch variable to false
			setTouched(false);
			buttonBar.releaseSelect();
		}
		
		scrollBar.setPosition(selectedIndex);
		
		repaint();
	}
}
