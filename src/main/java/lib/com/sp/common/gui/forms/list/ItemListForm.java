/*
 * Builds a list of ItemDescriptor rows from a string table and paints each one with an optional
 * check box and icon, plus a second description line when it is the selected row. Scrolling,
 * selection and button-bar handling come from ScrollItemList. Key handlers here translate the key
 * before passing it up, and repaint after it is handled. A pointer tap on the row that is already
 * selected counts as a second tap and releases the select button.
 */
package lib.com.sp.common.gui.forms.list;

import javax.microedition.lcdui.Graphics;

import lib.com.sp.common.gui.components.buttons.SelectionListener;
import lib.com.sp.common.gui.components.items.ItemDescriptor;
import lib.com.sp.common.gui.forms.BaseForm;
import lib.com.sp.common.gui.forms.FormHost;

public abstract class ItemListForm extends ScrollItemList implements
		SelectionListener {

	/**
	 * Each row is tall enough for two font lines plus topMargin, so the selected row can show text
	 * and description; e.g. font height 12 and topMargin 3 give itemHeight 27.
	 */
	public ItemListForm(FormHost host, String title) {
		super(host, title);
		margin = Graphics.LEFT;
		selectedIndex = 0;

		font = theme.getLabelFont();
		itemHeight = topMargin + 2 * font.getHeight();
	}

	/**
	 * Replaces all items, taking text from column 0 and description from column 1 of each row. Any
	 * exception, such as a row with fewer than two entries, is swallowed and leaves the rows added
	 * so far. An empty table leaves selectedIndex and the scroll bar total unchanged.
	 */
	public final void setItemsFromArray(String info[][]) {
		try {
			items.removeAllElements();
			progressBar.setVisible(false);
			for (int i = 0; i < info.length; i++) {
				String row[] = info[i];
				String text = row[0];
				String description = row[1];
				ItemDescriptor item = new ItemDescriptor(text, description);
				items.addElement(item);
			}

			if (items.size() > 0) {
				selectedIndex = 0;
				scrollBar.setTotal(items.size());
			}

		} catch (Exception e) {
		}
	}

	public final ItemDescriptor getSelectedItem() {
		ItemDescriptor item = null;
		// Returns null when selectedIndex is -1 or past the end of the list.
		if (selectedIndex > -1 && items.size() > selectedIndex) {
			item = (ItemDescriptor) items.elementAt(selectedIndex);
		}
		return item;
	}

	// Canvas

	protected void keyPressed(int key) {

		// Translating before super means the base navigation and the -23 check both see the same
		// code; handleEvent runs after the base class has moved the selection.
		key = translateKey(key);
		super.keyPressed(key);

		if (key == -23)
			handleEvent(0, null);

		repaint();
	}

	protected void keyReleased(int key) {
		key = translateKey(key);
		super.keyReleased(key);
		repaint();
	}

	// Display items
	public final void paintItem(Graphics g, Object item, int x, int y,
			boolean selected) {

		ItemDescriptor inf = (ItemDescriptor) item;
		// This local shadows the margin field; text is indented 10 px, or size + 7 px when an
		// expanded item gets a check box. Example with font height 12 and itemHeight 27: the box
		// is drawn at x+5, yy = y+7, and the text starts at x+19.
		int margin = 10;
		if (inf.isExpanded()) {
			int size = font.getHeight();
			margin = size + 7;
			int yy = y + (itemHeight - size) / 2;
			BaseForm.drawCheckBox(g, inf.isActive(), x + 5, yy, size, selected);
		}

		drawItemContent(g, inf, x + margin, y, selected);
	}

	private void drawItemContent(Graphics g, ItemDescriptor inf, int x, int y,
			boolean selected) {

		g.setFont(font);
		g.setColor(theme.getTextColor());

		// Here margin is the field holding the horizontal alignment, not the pixel indent from
		// paintItem.
		int anchor = margin | Graphics.TOP;

		int lineOffset = topMargin + font.getHeight();
		
		if (inf.getIcon() != null) {
			drawItemIcon(g, inf, x, y);
			// Icon rows shift text right by icon width + 5; selected ones add the description one
			// line lower, unselected ones show only the text, 2 px down, in the label font.
			if (selected) {
				g
						.drawString(inf.getText(),
								x + inf.getIcon().getWidth() + 5, y, anchor);
				g.drawString(inf.getDescription(), x + inf.getIcon().getWidth()
						+ 5, y + lineOffset, anchor);
			} else {
				g.setFont(theme.getLabelFont());
				g.drawString(inf.getText(),
						x + inf.getIcon().getWidth() + 5, y + 2, anchor);

			}
		} else {
			// Without an icon the description is shown only on the selected row and only when it
			// is longer than one character; getDescription must not return null.
			if (selected && inf.getDescription().length() > 1) {
				g.drawString(inf.getText(), x, y, anchor);
				g.drawString(inf.getDescription(), x, y + lineOffset, anchor);
			} else {
				g.setFont(theme.getLabelFont());
				g.drawString(inf.getText(), x, y, anchor);
			}
		}
	}

	private void drawItemIcon(Graphics g, ItemDescriptor inf, int x, int y) {
		int iconY = 0;
		iconY = y + itemHeight / 2;

		// The icon is centred on the row's middle; for any alignment other than LEFT it is
		// anchored on its right edge at screenWidth - x.
		if (margin == Graphics.LEFT) {
			g.drawImage(inf.getIcon(), x, iconY, Graphics.LEFT | Graphics.VCENTER);
		} else {
			int iconX = 0;
			iconX = screenWidth - x;
			g.drawImage(inf.getIcon(), iconX, iconY, Graphics.RIGHT
					| Graphics.VCENTER);
		}
	}

	/**
	 * Unlike the base class there is no scroll-bar check, so every press outside the two buttons
	 * goes to row selection.
	 */
	public void pointerPressed(int x, int y) {

		// Check for press on the buttons
		if (buttonBar.isOverLeftButton(x, y)) {
			buttonBar.pressSelect();
		} else if (buttonBar.isOverRightButton(x, y)) {
			buttonBar.pressLeft();
		} else {
			selectItemAt(y);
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
	 * Rows start 7 px below the title and are walked from topIndex; a y exactly on a row boundary
	 * matches none and keeps the selection. Example: title height 20 and itemHeight 27 put
	 * topIndex's row at 27..54, so y = 60 selects topIndex+1.
	 */
	public final void selectItemAt(int y) {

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
