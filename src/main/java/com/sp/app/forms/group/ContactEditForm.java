/*
 * Builds a dialog whose contents depend on the mode byte: mode 7 asks only for a country and phone
 * number, mode 69 shows only a call button, and any other mode asks for a name and phone number to
 * create or edit a Person. The OK button validates the inputs and sends the listener an event
 * whose id equals the mode, carrying either the trimmed number or a new Person. The call button
 * builds a tel: URI and hands it to the platform. Choosing a country, through the choice item or
 * through event 62, resets the phone field to that country's dialing code.
 */
package com.sp.app.forms.group;

import com.sp.app.forms.menu.MainMenu;
import com.sp.app.forms.support.UnitListForm;
import com.sp.app.sobjects.Person;

import javax.microedition.lcdui.Graphics;

import lib.com.sp.common.gui.components.Widget;
import lib.com.sp.common.gui.components.WidgetListener;
import lib.com.sp.common.gui.components.buttons.LeftRightButtonPanel;
import lib.com.sp.common.gui.components.buttons.MenuButton;
import lib.com.sp.common.gui.components.buttons.SelectionListener;
import lib.com.sp.common.gui.components.items.ChoiceItem;
import lib.com.sp.common.gui.components.items.TextInputItem;
import lib.com.sp.common.gui.components.items.WrappedText;
import lib.com.sp.common.gui.forms.FormHost;
import lib.com.sp.common.gui.forms.alert.SimpleAlert;
import lib.com.sp.common.gui.forms.dialog.BaseDialog;
import lib.com.sp.common.utils.GeneralUtils;

/**
 * The "ContactEditForm" form class allows the user to create or edit 
 * contacts.
 */

public final class ContactEditForm extends BaseDialog implements SelectionListener, WidgetListener{

	private MenuButton
	okButton = new MenuButton(strings.getMessage(3)), 
	callButton = new MenuButton(strings.getMessage(24));
	
	private TextInputItem 
	nameInput = new TextInputItem(this), 
	phoneInput = new TextInputItem(this, (byte) 3);
	
	/**
	 * The item for choosing the country dialing code
	 */
	private ChoiceItem countryChoice = new ChoiceItem(this);
	
	private WrappedText titleLabel = new WrappedText(strings.getMessage(74));

	/**
	 * Chooses both the constructor's layout and the OK button's behaviour; 7, 8, 45 and 69 are the
	 * values the code checks.
	 */
	private byte mode = 0;
	
	/**
	 * Null when creating a contact; when editing, it supplies the starting values and the serial
	 * number.
	 */
	private Person contact = null;
	
	/**
	 * Creates a new ContactEditForm form.
	 * <br><code>Postconditions:</code> This form is initialized.
	 * @param the host application
	 * @param the title of this form
     * @param mode of this form
	 * @param contact current Person
	 */
	public ContactEditForm(FormHost host, String title, byte m, Person c) {
		super(host, title, 5);
		
		mode = m;
		contact = c;
		
		buttons = new LeftRightButtonPanel();
		phoneInput.setLabel(strings.getMessage(30) + ":");
		phoneInput.setPhoneState();
		
		nameInput.setNormalState();
		
		countryChoice.setLabel(strings.getMessage(222));
		
		// Choice index i matches country index i in the locale, so getCountryCode can take the
		// selected index directly.
		for (int i = 0; i < strings.getCountryCount(); i++){
			countryChoice.addChoice("(" + strings.getCountryCode(i) + ") " + strings.getCountryName(i));
		}
		
		int index = strings.indexOfCode(app.getCountryCode());
		// An unknown app country code falls back to the first country rather than leaving the
		// choice unselected.
		if (index<0) index = 0;
		
		countryChoice.setSelectedIndex(index);
		countryChoice.setListener(this);
		// The phone field starts out holding only the dialing code of the selected country.
		phoneInput.setValue("" + strings.getCountryCode(countryChoice.getSelectedIndex()));
		
		if (mode == 7) {
			titleLabel.setAlignment(Graphics.HCENTER);
			addItem(titleLabel);
			addItem(countryChoice);
			addItem(phoneInput);
			phoneInput.setSelected(true);
			// Index 2 is the phone input, the third item after the title and country choice, so
			// focus starts on the number.
			selectedIndex = 2;
			okButton.setLabel(strings.getMessage(31));
			buttons.addItem(okButton);
		} else if (mode == 69) {
			buttons.addItem(callButton);
		} else{
			nameInput.setLabel(strings.getMessage(28) + ":");
			
			addItem(titleLabel);
			addItem(nameInput);
			nameInput.setSelected(true);
			// Index 1 is the name input, directly after the title label.
			selectedIndex = 1;
			//When creating a new Person, add a region chooser to the form
			if (contact == null) {			
				titleLabel.setText(strings.getMessage(97));
				nameInput.setValue("");
				addItem(countryChoice);
			} else{
				titleLabel.setText(strings.getMessage(201));
				nameInput.setValue(contact.getFirstName());
				phoneInput.setValue(contact.getPhoneNumber());
				phoneInput.setMode((byte) 2);
			}
			addItem(phoneInput);
			buttons.addItem(okButton);
		}
		
		buttons.setListener((SelectionListener) this);
		repaint();
	}
	
	/**
	 * @see lib.com.sp.common.gui.components.buttons.SelectionListener#onAction(MenuButton button)
	 */
	public final void onAction(MenuButton component){		
		if (component == okButton){
			// A single leading plus is removed before validation, so "+4412" becomes "4412" in
			// both the check and the value passed on.
			if (phoneInput.getValue().startsWith("+")){
				String newNumber = phoneInput.getValue().substring(1);
				phoneInput.setValue(newNumber);
			}
			
			// Only modes 45 and 8 have a name field, so only they reject a name shorter than two
			// characters after trimming.
			if (nameInput.getValue().trim().length() < 2 
				&& (mode == 45 || mode == 8)){
				app.getDisplay().setCurrent(new SimpleAlert(
						this, SimpleAlert.TYPE_ERROR, strings.getMessage(202)));
			} else if (!GeneralUtils.isPhoneNumber(phoneInput.getValue().trim())){
				app.getDisplay().setCurrent(new SimpleAlert(
						this, SimpleAlert.TYPE_ERROR, strings.getMessage(41)));
			} else if (mode == 7) {
				listener.handleEvent(7, phoneInput.getValue().trim());
			} else if (mode == 8) {
				// A fresh Person is sent rather than the edited one; only the serial number is
				// copied from the original when editing.
				Person contact = new Person();
				contact.setFirstName(nameInput.getValue().trim());
				contact.setPhoneNumber(phoneInput.getValue().trim());
				contact.setBaseNumber(-1L);
				if (this.contact != null) {
					contact.setSerialNumber(this.contact.getSerialNumber());
				}
				listener.handleEvent(8, contact);
			} else if (mode == 45) {
				if (phoneInput.getValue().startsWith("+")){
					String newNumber = phoneInput.getValue().substring(1);
					phoneInput.setValue(newNumber);
				}
				Person contact = new Person();
				contact.setFirstName(nameInput.getValue().trim());
				contact.setPhoneNumber(phoneInput.getValue().trim());
				contact.setBaseNumber(-1L);
				if (this.contact != null) {
					contact.setSerialNumber(this.contact.getSerialNumber());
				}
				listener.handleEvent(45, contact);
			}
			// Collapses the button panel after every OK press, whether validation failed or an
			// event was sent.
			buttons.reset();
		} else if (component == callButton) {
			if (phoneInput.getValue().startsWith("+")){
				String newNumber = phoneInput.getValue().substring(1);
				phoneInput.setValue(newNumber);
			}
			if (!GeneralUtils.isPhoneNumber(phoneInput.getValue().trim())) {
				app.getDisplay().setCurrent(new SimpleAlert(
						this, SimpleAlert.TYPE_ERROR, strings.getMessage(41)));
			} else {
				try {
					StringBuffer sb = new StringBuffer();
					sb.append("tel:");
					// The URI has the form tel:[+]<number>, with the plus added when
					// GeneralUtils.startsWithAny matches the untrimmed value against the locale
					// strings.
					if (phoneInput.getValue().trim().startsWith("+")) {
						sb.append(phoneInput.getValue().trim());
					} else {
						if (GeneralUtils.startsWithAny(phoneInput.getValue(), strings)) {
							sb.append("+");
						}
						sb.append(phoneInput.getValue().trim());
					}
					
					// Above string will be formatted as follows:
					// tel:[+<intl dialing code>]<phone number>

					app.getMidlet().platformRequest(sb.toString());

				} catch (Exception e) {
					// A failed platform request is only printed and the form stays on screen.
					e.printStackTrace();
				}
			}
			buttons.reset();
		} else if (buttons.getRightButton() == component){
			// Right button expands the button panel
			if (!buttons.isExpanded()){
				buttons.setExpanded(true);
			} else{
				//Already expanded: collapse the panel
				buttons.reset();
			}
			
		} else if (buttons.getLeftButton() == component){
			// Left button closes the form unless the panel is expanded
			if (!buttons.isExpanded()){
				// When the panel is expanded the left button only collapses it, through the reset
				// below, instead of closing the form.
				goBack();
			}
			buttons.reset();
		}
	}
	

	
	private void goBack(){
		// Setting activeForm before switching the display makes MainMenu treat the listener as the
		// current form again.
		MainMenu.activeForm = listener;
		app.getDisplay().setCurrent(listener.getDisplayable());
		listener.refresh();
	}
	
	/**
	 * Handles an event: a country selection updates the dialing code,
	 * any other event is passed on to the listener.
	 */
	public final void handleEvent(int eventID, Object eventData) {
		// Event 62 carries an Integer country index; applying it discards any digits already typed
		// and puts the new dialing code in the phone field.
		if (eventID == 62) {
			Integer sel = (Integer)eventData;
			countryChoice.setSelectedIndex(sel.intValue());
			phoneInput.setValue("" + strings.getCountryCode(countryChoice.getSelectedIndex()));
			repaint();
		} else {
			// Every other event id is passed on to the listener unchanged.
			listener.handleEvent(eventID, eventData);
		}
	}

	/** 
	 * @see lib.com.sp.common.gui.components.WidgetListener#onAction(Widget i)
	 */
	public final void onAction(Widget i) {
		// Ignores which widget fired and always rewrites the phone field with the selected
		// country's code.
		phoneInput.setValue("" + strings.getCountryCode(countryChoice.getSelectedIndex()));	
	}
	
	protected final void keyPressed(int keyCode){
		// The superclass receives the raw key code; the translated code is used only for the
		// country-chooser check below.
		super.keyPressed(keyCode);
		
		keyCode = translateKey(keyCode);
		
		// Translated key -23 on the focused, enabled country choice opens a separate list form
		// instead of cycling choices in place.
		if (countryChoice != null 
				&& countryChoice.isEnabled()
				&& countryChoice.isSelected() 
				&& keyCode == -23) {
			
			// This dialog is passed as the first argument of the list form.
			app.getDisplay().setCurrent(
					new UnitListForm(this, strings.getMessage(246)));
			
		}
	}
}
