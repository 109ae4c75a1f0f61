/*
 * Shows a scrollable list of Person entries that the user can mark, search by first name and act
 * on through a pop-up button menu. Key and pointer input toggle marks, drive an incremental name
 * search and move the selection. onAction turns each menu button into an alert, an edit form, a
 * message composer, a phone call, an SMS or an event to the host. handleEvent receives the results
 * of those alerts and forms and usually passes them on to the host. The marks live in each
 * Person's verified flag, which attach resets from MainMenu.selection whenever the form is
 * attached to a host.
 */
package com.sp.app.forms.group;

import com.sp.app.AppSettings;
import com.sp.app.forms.alerts.ConfirmAlert;
import com.sp.app.forms.menu.MainMenu;
import com.sp.app.sobjects.Icons;
import com.sp.app.sobjects.Person;

import javax.microedition.lcdui.Graphics;

import lib.com.sp.common.gui.components.buttons.LeftRightButtonPanel;
import lib.com.sp.common.gui.components.buttons.MenuButton;
import lib.com.sp.common.gui.components.buttons.SelectionListener;
import lib.com.sp.common.gui.components.items.TextInputItem;
import lib.com.sp.common.gui.forms.BaseForm;
import lib.com.sp.common.gui.forms.FormHost;
import lib.com.sp.common.gui.forms.alert.SimpleAlert;
import lib.com.sp.common.gui.forms.list.ScrollItemList;
import lib.com.sp.common.sms.SmsSender;
import lib.com.sp.common.utils.GeneralUtils;

/**
 * The class paints its own rows through paintItem and reads the mediumIcons and smallIcons arrays
 * by each entry's category.
 */
public final class GroupForm extends ScrollItemList implements SelectionListener, Icons {

    
    private MenuButton selectButton = new MenuButton(strings.getMessage(27));
    private MenuButton editButton = new MenuButton(strings.getMessage(9));
    private MenuButton callButton = new MenuButton(strings.getMessage(24));
    private MenuButton infoButton = new MenuButton(strings.getMessage(10));
    private MenuButton questButton = new MenuButton(strings.getMessage(190));
    private MenuButton addButton = new MenuButton(strings.getMessage(126));
    private MenuButton sendButton = new MenuButton(strings.getMessage(188));

    private MenuButton smsButton = new MenuButton(strings.getMessage(165));
    /**
     * The search box is hidden until a typing key arrives. It is laid out once in the constructor
     * over the title bar, to the right of a 25 pixel strip.
     */
    private TextInputItem searchField = new TextInputItem(this, (byte) 1);


    public GroupForm(FormHost listener, String title) {
        super(listener, title);
        margin = 4;
        selectedIndex = 0;
        font = theme.getLabelFont();
        // Each row is tall enough for two lines of label text plus the top margin; the label
        // painter relies on this for its second line.
        itemHeight = topMargin + 2 * font.getHeight();
        buttonBar = new LeftRightButtonPanel();
        // Buttons are added only if the list already holds entries; attach later clears the bar
        // and adds its own set and order.
        if (super.items.size() > 0) {
            buttonBar.addItem(selectButton);            
            buttonBar.addItem(editButton);
            buttonBar.addItem(callButton);            
            buttonBar.addItem(infoButton);            
            buttonBar.addItem(questButton);
            buttonBar.addItem(addButton);
        }
        
        // This form receives every button press through onAction.
        this.buttonBar.setListener(this);
        searchField.setFont(theme.getSmallFont());
        searchField.setVisible(false);
        searchField.setX(25);
        searchField.setY(1);
        searchField.setWidth(screenWidth - 25);
        searchField.setHeight(theme.getTitleHeight() - 1);
    }

    /** Attaches the form to a host and rebuilds the buttons and selection states. */
    public void attach(FormHost listener) {
        // The bar is cleared first so that repeated attaches do not add the buttons twice; with an
        // empty list it stays without menu entries.
        this.listener = listener;
        this.buttonBar.clear();
        if (super.items.size() > 0) {
            setTitle(strings.getMessage(78));
            selectButton.setLabel(strings.getMessage(27));
            buttonBar.addItem(selectButton);            
            buttonBar.addItem(sendButton);
            buttonBar.addItem(callButton);
            buttonBar.addItem(addButton);
            buttonBar.addItem(questButton);
            buttonBar.addItem(editButton);
            buttonBar.addItem(infoButton);
            buttonBar.addItem(smsButton);
        }
        
        // first clear selection states
        for (int i = 0; i < super.items.size(); i++) {
            ((Person) super.items.elementAt(i)).setVerified(false);
        }
        
        // apply selection state from the main menu's selected contacts
        if (MainMenu.selection.size() > 0) {
            // Each selection element from this index on is matched against every list entry by
            // serial number, so duplicates in either list only set the same flag again.
            for (int i = 1; i < MainMenu.selection.size(); i++) {
                Person contPicked = (Person) MainMenu.selection.elementAt(i);
                for (int j = 0; j < this.items.size(); j++) {
                    if (((Person) super.items.elementAt(j)).getSerialNumber() == contPicked.getSerialNumber()) {
                        ((Person) super.items.elementAt(j)).setVerified(true);
                    }
                }
            }
        }
    }


    /** Called before this Displayable is closed. */
    public void hideNotify() {
        super.hideNotify();
    }

    /**
     * Returns to the host. activeForm is set before the host is shown, and refresh is called once
     * it is current.
     */
    private void goBack() {
        MainMenu.activeForm = this.listener;
        app.getDisplay().setCurrent(this.listener.getDisplayable());
        listener.refresh();
    }

    /**
     * Returns null for an empty list or an out-of-range index, so callers must check before
     * dereferencing the result.
     */
    private Person selectedContact() {
        if (super.items.size() > 0 && this.selectedIndex > -1 && this.selectedIndex < super.items.size()) {
            return (Person) super.items.elementAt(this.selectedIndex);
        } else {
            return null;
        }
    }
    
    /**
     * Builds prefix + serial number + comma for every marked entry in list order. For example,
     * with serials 7 and 9 marked and prefix "u" it gives "u7,u9,"; callers strip the trailing
     * comma, and nothing marked gives an empty string.
     */
    private String joinSelectedIds(String insertOnSelection) {
        String ids = "";
        for (int i = 0; i < super.items.size(); i++) {
            if (((Person) super.items.elementAt(i)).getVerified()) {
                ids += insertOnSelection + ((Person) super.items.elementAt(i)).getSerialNumber() + ",";
            }
        }
        return ids;
    }

    /**
     * Counts the marked entries; keyPressed uses this count to enforce the limit on marks.
     */
    private int countSelected() {
        int count = 0;
        for (int i = 0; i < super.items.size(); i++) {
            if (((Person) super.items.elementAt(i)).getVerified()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Builds firstName@phone pairs, each followed by a comma, for the marked entries in the same
     * order as joinSelectedIds, so both strings line up entry by entry.
     */
    private String joinSelectedNamesAndPhones() {
        String ids = "";
        for (int i = 0; i < super.items.size(); i++) {
            if (((Person) super.items.elementAt(i)).getVerified()) {
                ids += "" + ((Person) super.items.elementAt(i)).getFirstName() + '@' + ((Person) super.items.elementAt(i)).getPhoneNumber() + ",";
            }
        }
        return ids;
    }

    // commands
    public void onAction(MenuButton command) {
        // Sending needs a highlighted entry and at least one marked entry; either failure shows
        // the same error alert. The composer gets the prefixed id list and the name/phone list as
        // a two-element array.
        if (command == sendButton) {
            if (selectedContact() != null) {
                String namesAndPhones = this.joinSelectedNamesAndPhones();
                String sent = this.joinSelectedIds("u");
                if (namesAndPhones.endsWith(",")) {
                    namesAndPhones = namesAndPhones.substring(0, namesAndPhones.length() - 1);
                }
                if (sent.endsWith(",")) {
                    sent = sent.substring(0, sent.length() - 1);
                }
                if (sent.length() < 1) {
                    app.getDisplay().setCurrent(new SimpleAlert(this, SimpleAlert.TYPE_ERROR, strings.getMessage(248)));
                } else {
                    String[] contData = {sent, namesAndPhones};
                    MainMenu.messageComposer.setParent(this);
                    MainMenu.messageComposer.loadMessage(contData);
                    app.getDisplay().setCurrent(MainMenu.messageComposer);
                }
            } else {
                app.getDisplay().setCurrent(new SimpleAlert(this, SimpleAlert.TYPE_ERROR, strings.getMessage(248)));
            }
            // Every branch resets the button bar so that the menu closes after an action.
            this.buttonBar.reset();
        } else if (command == addButton) {
            // New entries are refused once the list holds AppSettings.maxFriends entries.
            if (super.items.size() < AppSettings.maxFriends) {
                // The new form is kept in MainMenu.contactEditForm and is created with event code
                // 45, which handleEvent catches when the form reports back.
                MainMenu.contactEditForm = new ContactEditForm(this, strings.getMessage(138),
                        (byte) 45, null);
                app.getDisplay().setCurrent(MainMenu.contactEditForm);
            } else {
                app.getDisplay().setCurrent(new SimpleAlert(this, SimpleAlert.TYPE_ERROR, strings.getMessage(95)));
            }
            this.buttonBar.reset();
        } else if (command == questButton) {
            // quests
            if (selectedContact() != null) {
                // The rank of the highlighted entry picks the alert text and the event code it
                // returns, 37 or 48; both codes are handled the same way in handleEvent.
                if (selectedContact().getRank() != 1) {
                    app.getDisplay().setCurrent(new ConfirmAlert(this, strings.getMessage(200),
                            strings.getMessage(189) + " " + strings.getMessage(212) + ": " +
                            selectedContact().getFirstName(), app.loadImage("al_quest.png"),
                            37));
                } else {
                    app.getDisplay().setCurrent(new ConfirmAlert(this, strings.getMessage(213),
                            strings.getMessage(189) + " " + strings.getMessage(213) + ": " +
                            selectedContact().getFirstName(), app.loadImage("al_quest.png"),
                            48));
                }
            } else {
                app.getDisplay().setCurrent(new SimpleAlert(this, SimpleAlert.TYPE_ERROR, strings.getMessage(136)));
            }
            this.buttonBar.reset();
        } else if (command == editButton) {
            // edit
            if (selectedContact() != null) {
                // pass selected item into edit form
                app.getDisplay().setCurrent(new ContactEditForm(
                        this, strings.getMessage(139),
                        (byte) 8, selectedContact()));
            } else {
                app.getDisplay().setCurrent(new SimpleAlert(this, SimpleAlert.TYPE_ERROR, strings.getMessage(136)));
            }
            this.buttonBar.reset();
        } else if (command == infoButton) {
            if (selectedContact() != null) {
                // A positive answer to this alert arrives in handleEvent as code 22.
                app.getDisplay().setCurrent(new ConfirmAlert(this, strings.getMessage(146),
                    strings.getMessage(147) + ": " + selectedContact().getFirstName() + " " +
                    strings.getMessage(148),
                    app.loadImage("al_quest.png"),
                    22));
            } else {
                app.getDisplay().setCurrent(new SimpleAlert(this, SimpleAlert.TYPE_ERROR, strings.getMessage(136)));
            }
            this.buttonBar.reset();
        } else if (command == selectButton) {
            // select
            String sent = this.joinSelectedIds("");
            if (sent.endsWith(",")) {
                sent = sent.substring(0, sent.length() - 1);
            }
            if (sent.length() < 1) {
                app.getDisplay().setCurrent(new SimpleAlert(this, SimpleAlert.TYPE_ERROR, strings.getMessage(136)));
            } else {
                listener.handleEvent(23, sent);
            }
            this.buttonBar.reset();
        } else if (command == this.callButton) {
            // call
            try {
                // Builds a "tel:" URI for platformRequest. A number that already starts with "+"
                // is used as is, and otherwise a "+" is prepended only when
                // GeneralUtils.startsWithAny matches the number against strings.
                StringBuffer sMakeCall = new StringBuffer();
                sMakeCall.append("tel:");
                if (selectedContact().getPhoneNumber().startsWith("+")) {
                    sMakeCall.append(selectedContact().getPhoneNumber());
                } else {
                    if (GeneralUtils.startsWithAny(selectedContact().getPhoneNumber(), strings)) {
                        sMakeCall.append("+");
                    }
                    sMakeCall.append(selectedContact().getPhoneNumber());
                }
                app.getMidlet().platformRequest(sMakeCall.toString());
            } catch (Exception e) {
                // Any exception thrown while building or issuing the request is printed, and the
                // form stays shown.
                e.printStackTrace();
            }
            this.buttonBar.reset();
        } else if (command == this.smsButton) {
            // send an SMS to the selected contact
            if (this.selectedIndex > -1) {
                MainMenu.activeForm = this;
                if (selectedContact() != null) {
                    String number = this.selectedContact().getPhoneNumber();
                    // The SMS body is the profile's first name followed by its phone number in
                    // brackets, sent through the application's SMS port.
                    SmsSender sms = new SmsSender(app.getSmsPort());
                    // The number gets a leading "+" unless it has one.
                    sms.send((number.startsWith("+") ? "" : "+") + number, app.getProfile().getFirstName() + " [" + app.getProfile().getPhoneNumber() + "]", this);
                }
            }
            this.buttonBar.reset();
        } else if (buttonBar.getRightButton() == command) {
            // The first press of the right button only opens the menu and returns early, skipping
            // the reset; a press while the menu is open closes it.
            if (!buttonBar.isExpanded()) {
                buttonBar.setExpanded(true);
                return;
            }
            buttonBar.reset();
        } else if (buttonBar.getLeftButton() == command) {
            // With the menu open, the left button only closes it. With the menu closed, it leaves
            // the form.
            if (!buttonBar.isExpanded()) {
                goBack();
            }
            buttonBar.reset();
        }
    }

    public void handleEvent(int cmd, Object result) {
        // Alert results are cast to Boolean; a result of another type would throw
        // ClassCastException here.
        Boolean confirmed;
        switch (cmd) {
            case 22:
                // Only a confirmed alert shows the progress bar and forwards the selected entry.
                // This form is shown again either way.
                if (((confirmed = (Boolean) result)).booleanValue()) {
                    progressBar.setVisible(true);
                    listener.handleEvent(22, selectedContact());
                }
                app.getDisplay().setCurrent(this);
                break;
            case 48:
            case 37:
                // Same pattern as code 22, but the original code is forwarded so the host can tell
                // the two quest variants apart.
                if (((confirmed = (Boolean) result)).booleanValue()) {
                    progressBar.setVisible(true);
                    listener.handleEvent(cmd, selectedContact());
                }
                app.getDisplay().setCurrent(this);
                break;
            case 8:
                // store values of contact item returned from ContactEditForm
                Person retPers = (Person) result;
                // Only the first name is copied into the highlighted entry before the whole edited
                // Person is forwarded to the host.
                selectedContact().setFirstName(retPers.getFirstName());
                listener.handleEvent(cmd, result);
                app.getDisplay().setCurrent(this);
                break;
            // Codes 45 and 41 fall through on purpose: both make this form the active one and then
            // reach the default forwarding.
            case 45:
                MainMenu.activeForm = this;
            case 41:
                MainMenu.activeForm = this;
            default:
                listener.handleEvent(cmd, result);
                break;
        }
    }


    // Canvas
    /** Paints the current Canvas. */
    protected void paint(Graphics g) {
        super.paint(g);
        if (searchField.isVisible()) searchField.paint(g);
    }

    /** Called when a key is pressed. */
    protected void keyPressed(int key) {
        // Key codes are translated before every check below, so the constants compared here are
        // translated values.
        key = translateKey(key);

        Person p;

        // contact selection set with star 
        if (!buttonBar.isExpanded() && key == -23 && selectedContact() != null) {
            p = (Person) super.items.elementAt(this.selectedIndex);

            // check for limit
            if (p.getVerified() || countSelected() < 12) {
                (((Person) super.items.elementAt(this.selectedIndex))).setVerified(!p.getVerified());
            } else {
                app.getDisplay().setCurrent(new SimpleAlert(this, SimpleAlert.TYPE_ERROR,
                        strings.getMessage(95)));
            }
        }

        // search field
        if (!searchField.isSelected() && (key == -8 || key > 0)) {
            // While the field is closed, a positive code or -8 opens it, passes in the first key
            // and jumps to the first match after the current entry.
            searchField.setVisible(true);
            searchField.onKeyPressed(key);
            searchField.setSelected(true);
            advanceSearch();
        } else if (searchField.isSelected()) {
            // While the field is open, -2, -8 and positive codes edit the text and search again,
            // -5 jumps to the next match, and any other key closes and clears the field.
            if (key == -2 || key == -8 || key > 0) {
                searchField.onKeyPressed(key);
                advanceSearch();
            } else if (key == -5) {
                advanceSearch();
            } else {
                searchField.setVisible(false);
                searchField.setSelected(false);
                searchField.setValue("");
            }
        }
        
        // The key still reaches the list after search handling, so navigation keys move the
        // selection as well.
        super.keyPressed(key);
        repaint();
    }
    
    /** Called when a key is released. */
    protected void keyReleased(int key) {
        // Releases are translated the same way as presses so the superclass sees consistent codes.
        super.keyReleased(translateKey(key));
        repaint();
    }

    // search field stuff

    /** Show next matching entry */
    private void advanceSearch() {
        String lastStr = searchField.getValue();
        // An empty search text leaves the selection where it is.
        if (lastStr.length() > 0) {
            if (this.selectedIndex < this.items.size() - 1) {
                int lastIdx = this.selectedIndex;
                // If nothing matches after the current entry the index is unchanged, and the
                // search wraps to the start. For example, with 5 entries, entry 2 selected and the
                // only match at 1, the search from 3 finds nothing and the search from 0 selects
                // 1.
                findMatchFrom(this.selectedIndex + 1);
                // wrap if no more values
                if (lastIdx == this.selectedIndex) {
                    findMatchFrom(0);
                }
            } else {
                // From the last entry there is nothing further ahead, so the search starts at the
                // top.
                findMatchFrom(0);
            }
        }
    }

    /** Selects the first matching entry from idx on and returns the selected index */
    private int findMatchFrom(int idx) {
        String lastStr = searchField.getValue();

        // search forward
        int numRecs = this.items.size();
        Person curCont;
        for (int i = idx; i < numRecs; i++) {
            curCont = (Person) this.items.elementAt(i);
            // Matching is a case-insensitive substring test on the first name; if no entry
            // matches, selectedIndex keeps its old value.
            if (curCont.getFirstName().toLowerCase().indexOf(lastStr.toLowerCase()) > -1) {
                this.selectedIndex = i;
                break;
            }
        }
        // The scroll bar is moved even without a match, which keeps it in step with the unchanged
        // selection.
        this.scrollBar.setPosition(this.selectedIndex);
        return this.selectedIndex;
    }
    
    /**
     * Counts paints of a highlighted entry that has a fixed location; paintItemLabels uses it to
     * alternate the second line.
     */
    int blink = 0;

    /**
     * Paints one list entry.
     *
     * @param g
     * @param item
     * @param x
     * @param y
     * @param highlighted
     */
    public void paintItem(Graphics g, Object item, int x, int y, boolean highlighted) {
        Person cont = (Person) item;
        
        // checkbox size follows the font height
        int iconHeight = this.font.getHeight();
        
        //
        // verification checkbox
        //
        int boxY = y + (itemHeight - iconHeight) / 2;
        // The checkbox is a square with sides equal to the font height, placed 2 pixels left of
        // where the icon starts. For example, with a font height of 12 and x = 0, the box covers
        // 5..17 and the icon starts at 19.
        x = x + iconHeight + 7;
        BaseForm.drawCheckBox(g, cont.getVerified(), x - iconHeight - 2, boxY, iconHeight, highlighted);

        //
        // paint item icons
        //
        paintItemIcons(g, cont, x, y);

        //
        // paint item labels
        //
        paintItemLabels(g, cont, x, y, highlighted);
    }

    private void paintItemLabels(Graphics g, Person cont, int x, int y, boolean highlighted) {
        // paint title texts
        g.setFont(this.font);
        g.setColor(theme.getTextColor());
        // Graphics.LEFT has the value 4, so with the default margin of 4 the anchor is LEFT | TOP.
        int txtAnchor = margin | Graphics.TOP;
        int secondLineOffset = topMargin + this.font.getHeight();

        // Labels are drawn only when the category has a medium icon, because the text indent comes
        // from that icon's width.
        if (mediumIcons[cont.getCategory()] != null) {
            int textIndent = mediumIcons[cont.getCategory()].getWidth() + 5;
            if (highlighted) {
                
                // concat details (selected)
                g.drawString(cont.getFirstName(), x + mediumIcons[cont.getCategory()].getWidth() + 5, y, txtAnchor);
                if (cont.getLocation() != null && cont.getLocation().isFixed()) {
                    // The cast to int drops the fractional part of the distance before it is shown
                    // in metres.
                    int distance = (int) app.getLocation().distanceTo(cont.getLocation());                    
                    // The post-increment reaches 21 before the test passes, so blinkOn flips once
                    // every 22 paints, switching the second line between the location text and the
                    // distance.
                    if (blink++ > 20) {
                        blink = 0;
                        this.blinkOn = !this.blinkOn;
                    }
                    if (!blinkOn) {
                        g.drawString(cont.getLocation().toString(), x + textIndent , y + secondLineOffset, txtAnchor);
                    } else {
                        g.drawString(String.valueOf(distance) + " (m)", x + mediumIcons[cont.getCategory()].getWidth() + 5, y + secondLineOffset, txtAnchor);
                    }
                } else {
                    g.drawString(cont.getLabel(), x + textIndent , y + secondLineOffset, txtAnchor);
                }
                
            } else {
                // only display the first name (list)
                 g.setFont(theme.getSmallFont());
                g.drawString(cont.getFirstName(), x + textIndent, y + 2, txtAnchor);
            }
        }
    }

    /**
     * Chooses which second line a highlighted located entry shows; it starts on the distance.
     */
    boolean blinkOn = true;

    

    /**
     * @param g
     * @param cont
     * @param x
     * @param y
     */
    private void paintItemIcons(Graphics g, Person cont, int x, int y) {
        // An entry whose category has no medium icon gets no icon, as it gets no label.
        if (mediumIcons[cont.getCategory()] == null) {
            return;
        }
        // iconY is the vertical centre of the row, and the icon is centred on it, so iconY +
        // iconHeight / 2 is the icon's bottom edge.
        int iconY = y + (itemHeight / 2);
        int iconHeight = mediumIcons[cont.getCategory()].getHeight();
        int iconWidth = mediumIcons[cont.getCategory()].getWidth();

        // Only margin 4 gives the left layout; any other margin mirrors the icon to the right edge
        // as screenWidth - x.
        if (margin == 4) {
            // paint icon at left
            g.drawImage(mediumIcons[cont.getCategory()], x, iconY, Graphics.VCENTER | Graphics.LEFT);
            // The small badge is anchored at the icon's bottom corner. State code 1 is checked
            // first, so it wins over rank 1 when both hold.
            if(cont.getStateCode() == 1) {
                g.drawImage(smallIcons[2], x + iconWidth, iconY + iconHeight / 2,
                        Graphics.BOTTOM | Graphics.RIGHT);
            } else if(cont.getRank() == 1) {
                g.drawImage(smallIcons[3], x + iconWidth, iconY + iconHeight / 2,
                        Graphics.BOTTOM | Graphics.RIGHT);
            } 
        } else {
            // paint symbols at right
            x = screenWidth - x;
            g.drawImage(mediumIcons[cont.getCategory()], x, iconY, Graphics.VCENTER | Graphics.RIGHT);
            if(cont.getStateCode() == 1) {
                g.drawImage(smallIcons[2], x - iconWidth, iconY + iconHeight / 2,
                        Graphics.BOTTOM | Graphics.LEFT);
            } else if(cont.getRank() == 1) {
                g.drawImage(smallIcons[3], x - iconWidth, iconY + iconHeight / 2,
                        Graphics.BOTTOM | Graphics.LEFT);
            } 
        }
    }


    // pointer support
    /**
     * Handles a pointer press on the button bar or selects the list entry under the pointer.
     *
     * @param   x      x of pointer
     * @param   y      y of pointer
     */
    public void pointerPressed(int x, int y) {
        // A press over the right button area goes to pressLeft and one over the left area goes to
        // pressSelect; pointerReleased uses the same pairing, so press and release stay matched
        // per button.
        if (this.buttonBar.isOverRightButton(x, y)) {
            buttonBar.pressLeft();
            return;
        } else if (buttonBar.isOverLeftButton(x, y)) {
            buttonBar.pressSelect();
            return;
        }
        // scrollBar
        if (x > this.scrollBar.getX() && x < this.scrollBar.getX() + this.scrollBar.getWidth()) {
            return;
        }
        selectItemAt(y);
    }
    
    /**
     * Handles a pointer release on the button bar or in the open menu.
     *
     * @param   x      x of pointer
     * @param   y      y of pointer
     */
    public void pointerReleased(int x, int y) {
        // Releases over the buttons complete the press started in pointerPressed.
        if (this.buttonBar.isOverRightButton(x, y)) {
            buttonBar.releaseLeft();
            return;
        } else if (this.buttonBar.isOverLeftButton(x, y)) {
            buttonBar.releaseSelect();
            return;
        }
        // With the menu open, the release picks the menu entry at this height.
        if (this.buttonBar.isExpanded()) {
            buttonBar.selectByTouch(y);
        }
    }
    
    /**
     * Selects the entry at the given pointer position; tapping the selected entry again toggles its mark.
     *
     * @param   y    y coordinate of pointer
     */
    public void selectItemAt(int y) {
        // Rows start 7 pixels below the title bar and are tested from topIndex downward with
        // strict bounds, so a y exactly on a row edge selects nothing. For example, with a title
        // height of 20 and a row height of 30, y = 40 lies in (27, 57) and hits the topIndex row.
        int yCur = theme.getTitleHeight() + 7;
        for (int i = this.topIndex; i < super.items.size(); i++) {
            if (y > yCur && y < yCur + this.itemHeight) {
                // repeated selection of same item activates item
                if (this.selectedIndex == i) {
                    // lastKey rises only when the tapped row is already selected, so a first tap
                    // just selects it and a second tap on the same row toggles its mark.
                    lastKey++;
                }
                this.selectedIndex = i;
                break;
            } else {
                yCur += this.itemHeight;
            }
        }
        // The counter is reset before toggling so that the next tap on a different row only
        // selects it.
        if (lastKey > 0) {
            // mark or unmark the current item
            lastKey = 0;
            // The toggle here does not check the 12-mark limit that keyPressed enforces.
            Person ct = (Person) super.items.elementAt(this.selectedIndex);

            (((Person) super.items.elementAt(this.selectedIndex))).setVerified(!ct.getVerified());
        }
        // The scroll bar follows the new selection before the repaint.
        scrollBar.setPosition(selectedIndex);
        repaint();
    }

}
