package com.sp.app.forms.gis;

import com.sp.app.forms.menu.MainMenu;
import com.sp.app.sobjects.Icons;
import com.sp.app.sobjects.Person;

import javax.microedition.lcdui.Graphics;

import lib.com.sp.common.gui.components.buttons.LeftRightButtonPanel;
import lib.com.sp.common.gui.components.buttons.MenuButton;
import lib.com.sp.common.gui.components.buttons.SelectionListener;
import lib.com.sp.common.gui.forms.BaseForm;
import lib.com.sp.common.gui.forms.FormHost;
import lib.com.sp.common.gui.forms.alert.SimpleAlert;
import lib.com.sp.common.gui.forms.list.ScrollItemList;
import lib.com.sp.common.sms.SmsSender;
import lib.com.sp.common.utils.GeneralUtils;

/**
 * The ItemListForm class displays a list of items composed of icons and text.
 */

public final class ItemListForm extends ScrollItemList implements SelectionListener, Icons {
	
	//fields
	private MenuButton 
	viewButton = new MenuButton(strings.getMessage(27)),
	composeButton = new MenuButton(strings.getMessage(188)),
	toggleButton = new MenuButton(strings.getMessage(266));
	
	/**
	 * Toggled by paintItemDetails so the selected row alternates between distance and location
	 * time; blinkCounter counts repaints between flips.
	 */
	boolean blinkOn = true;
	int blinkCounter = 0;
	
	//methods
	/**
	 * Creates a new ItemListForm form.
	 * <br><code>Postconditions:</code> This form is initialized.
	 * @param the host application
	 * @param the title of this form
	 */
	public ItemListForm(FormHost host, String title){
		super(host, title);
		// The created SmsSender is not kept; only its constructor runs here.
		new SmsSender(app.getSmsPort());
		
		margin = 4; // Sets the location of the gutter to be on the left of the screen
		selectedIndex = 0;
		font = theme.getLabelFont();
		// Row height fits two text lines (name and detail line) plus the top margin.
		itemHeight = topMargin + 2 * font.getHeight();
		
		buttonBar = new LeftRightButtonPanel();		

		// Label 266 is shown while the map selector is toggled and 267 otherwise; the same choice
		// is repeated in showNotify and onAction.
		if (MainMenu.overlay.isPersonLayerVisible()){
			toggleButton.setLabel(strings.getMessage(266));
		} else{
			toggleButton.setLabel(strings.getMessage(267));
		}
		
		buttonBar.addItem(viewButton);
		buttonBar.addItem(composeButton);
		buttonBar.addItem(toggleButton);
		buttonBar.setListener(this);
	}
	
	// Inherits javadoc comment
	public final void showNotify(){
		super.showNotify();
		// Keeps the selection made earlier on the map selector; a negative index means none and
		// leaves the current selection unchanged.
		if (MainMenu.overlay.getPersonIndex()>-1){
			selectedIndex = MainMenu.overlay.getPersonIndex();
		}
		
		if (MainMenu.overlay.isPersonLayerVisible()){
			toggleButton.setLabel(strings.getMessage(266));
		} else {
			toggleButton.setLabel(strings.getMessage(267));
		} 
	}
	
	private Person getSelectedItem(){
		// Null if the list is empty or selectedIndex is out of range.
		if (selectedIndex < 0 || selectedIndex >= items.size()) {
			return null;
		}
		Person contact = (Person)items.elementAt(selectedIndex);
		return contact;
	}
	
	private void goBack(){
		// markHidden runs before the display switches so this form can finish its own state first.
		markHidden();
		MainMenu.activeForm = listener;
		app.getDisplay().setCurrent(listener.getDisplayable());
		listener.refresh();
	}
	
	// Inherits javadoc comment
	public final void onAction(MenuButton component){
		if (component == toggleButton) {
			MainMenu.overlay.setPersonLayerVisible(!MainMenu.overlay.isPersonLayerVisible());
			if (MainMenu.overlay.isPersonLayerVisible()){
				toggleButton.setLabel(strings.getMessage(266));
			} else {
				toggleButton.setLabel(strings.getMessage(267));
			} 
			buttonBar.reset();
		} else if (component == composeButton){
			// With an empty or unselected list the error alert is shown instead of opening the
			// message form.
			if (selectedIndex > -1 && getSelectedItem() != null) {
				Person contact = getSelectedItem();
				// The "u" prefix makes sn at least one character long, so the length check below
				// never fails.
				String sn = "u" + contact.getSerialNumber();

				if (sn.length() < 1) {
					app.getDisplay().setCurrent(
							new SimpleAlert(this, SimpleAlert.TYPE_ERROR,
									strings.getMessage(136)));
				} else {
					String[] recipient = { sn, getSelectedItem().getFirstName() };
					// Setting this form as previous form lets the message form return here rather
					// than to the listener.
					MainMenu.activeForm = this;
					MainMenu.messageComposer.setParent(this);
					MainMenu.messageComposer.loadMessage(recipient);
					app.getDisplay().setCurrent(MainMenu.messageComposer);
				}
			} else {
				app.getDisplay().setCurrent(
						new SimpleAlert(this, SimpleAlert.TYPE_ERROR,
								strings.getMessage(136)));
			}
			buttonBar.reset();
		} else if (component == viewButton) {
			// Only items with a location can be shown on the map; event 66 passes their
			// coordinates to the listener before returning to it.
			if (getSelectedItem() != null && getSelectedItem().getLocation() != null) {
				MainMenu.overlay.setPersonIndex(selectedIndex);
				listener.handleEvent(66, getSelectedItem().getLocation().toGisItem());
				goBack();
			}
			buttonBar.reset();
		} else if (buttonBar.getRightButton() == component){
			// Right button expands the button panel
			if (!buttonBar.isExpanded()){
				buttonBar.setExpanded(true);
			} else{
				//Already expanded: collapse the panel
				buttonBar.reset();
			}

		} else if (buttonBar.getLeftButton() == component){
			// Left button closes the form unless the panel is expanded
			if (!buttonBar.isExpanded()){
				goBack();
			}
			buttonBar.reset();
		}
	}
	
	public final void handleEvent(int eventId, Object data){
		listener.handleEvent(eventId, data);
	}

	// Inherits javadoc comment
	protected final void keyPressed(int keyCode){
		keyCode = translateKey(keyCode);
		
		super.keyPressed(keyCode);
		
		// Key code -23 (after translation) flips the check box of the selected item, but only
		// while the button panel is collapsed.
		if (buttonBar.isExpanded() == false && keyCode == -23 && getSelectedItem() != null) {
			Person c = (Person) items.elementAt(selectedIndex);
			
			Person contact = (Person) items.elementAt(selectedIndex);
			contact.setVerified(!c.getVerified());
		}
		
		repaint();
	}
	
	// Inherits javadoc comment
	protected final void keyReleased(int keyCode){
		super.keyReleased(translateKey(keyCode));
		repaint();
	}

	/**
	 * Draws one list item: a check box, the category icon and the item details.
	 */
	public final void paintItem(Graphics g, Object item, int x, int y, boolean isSelected){
		Person contact = (Person)item;
		
		//y is the y cordinate to start drawing
		//x is the x cordinate to start drawing
		
		//Find middle y coordinate
		int yMidBar = y + (itemHeight - font.getHeight()) / 2;
		//x coordinate where the icon and text start
		int xMidBar = x; 

		// The icon and text start one font height plus 7 pixels right of the row start, leaving
		// room for the check box.
		xMidBar += font.getHeight() + 7;
		x+= 5;
		
		BaseForm.drawCheckBox(g, contact.getVerified(), x, yMidBar, font.getHeight(), isSelected);

		paintItemIcon(g, contact, xMidBar, y);
		paintItemDetails(g, contact, xMidBar, y, isSelected);
	}
	
	/**
	 * Draws the name of the item and, when it is selected, its label,
	 * distance or location time below it.
	 */
	private void paintItemDetails(Graphics g, Person contact, int x, int y, boolean isSelected) {
		g.setFont(font);
		g.setColor(theme.getTextColor());
	
		// margin is OR-ed into the anchor, so it must be a horizontal anchor value; 4 matches
		// Graphics.LEFT.
		int drawOptions = Graphics.TOP | margin;
		
		int bottomLineY = topMargin + font.getHeight();
			
		int leftIndent = 0;
		// Rows whose category has no medium icon draw no text at all.
		if(Icons.mediumIcons[contact.getCategory()] != null) {
			leftIndent = Icons.mediumIcons[contact.getCategory()].getWidth() + 5;
		} else {
			return;
		}
		
		if (isSelected) {
			
			if(Icons.mediumIcons[contact.getCategory()] != null) {
				g.drawString(contact.getFirstName(), 
						x + Icons.mediumIcons[contact.getCategory()].getWidth() + 5, 
						y, drawOptions);
			}
			
			if (contact.getLocation() == null 
					|| !contact.getLocation().isFixed() 
					|| app.getLocation() == null) {
				g.drawString(contact.getLabel(), 
						x + leftIndent, 
						y + bottomLineY, drawOptions);
				
			} else {
				// Distance from the current position, truncated to whole units and shown with
				// "(m)".
				int d = (int)app.getLocation().distanceTo(contact.getLocation());
				
				// The detail line flips between distance and timestamp every 21 paints of a
				// selected row.
				if (blinkCounter++ > 20) {
					blinkCounter = 0;
					blinkOn = !blinkOn;
				}
				if (!blinkOn){
					g.drawString(
							GeneralUtils.formatDateTimeFull(contact.getLocation().getTimestamp()), 
							x + leftIndent, 
							y + bottomLineY, drawOptions);
				} else {
					g.drawString(
							String.valueOf(d) + " (m)", 
							x + leftIndent, 
							y + bottomLineY, drawOptions);
				}
			}
		} else {
			g.setFont(theme.getSmallFont());
			g.drawString(contact.getFirstName(), x + leftIndent, y+2, drawOptions);
		}
	}

	/**
	 * Draws the category icon of the item, vertically centered.
	 */
	private void paintItemIcon(Graphics g, Person contact, int x, int y) {
		// A category without a medium icon draws none, as paintItemDetails draws no text for it.
		if (Icons.mediumIcons[contact.getCategory()] == null) {
			return;
		}
		y += itemHeight / 2;
		// With margin 4 the icon is anchored from the left; any other margin mirrors it against
		// the screen width and anchors it right.
		if (margin == 4) {
			g.drawImage(Icons.mediumIcons[contact.getCategory()], 
					x, 
					y, Graphics.LEFT + Graphics.VCENTER);		
		} else {
			x = screenWidth - x;		
			g.drawImage(Icons.mediumIcons[contact.getCategory()], 
					x, 
					y, Graphics.RIGHT + Graphics.VCENTER);
		}
	}
}
