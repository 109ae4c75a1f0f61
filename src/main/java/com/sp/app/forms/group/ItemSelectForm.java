package com.sp.app.forms.group;

import com.sp.app.forms.menu.MainMenu;
import com.sp.app.sobjects.Icons;
import com.sp.app.sobjects.Person;

import javax.microedition.lcdui.Graphics;

import lib.com.sp.common.gui.ScreenCanvas;
import lib.com.sp.common.gui.components.buttons.LeftRightButtonPanel;
import lib.com.sp.common.gui.components.buttons.MenuButton;
import lib.com.sp.common.gui.components.buttons.SelectionListener;
import lib.com.sp.common.gui.components.items.TextInputItem;
import lib.com.sp.common.gui.forms.BaseForm;
import lib.com.sp.common.gui.forms.FormHost;
import lib.com.sp.common.gui.forms.alert.SimpleAlert;
import lib.com.sp.common.gui.forms.list.ScrollItemList;

/**
 * {@code ItemSelectForm} provides a list UI for selecting items with
 * check marks. It integrates with a bottom button bar, handles
 * search-as-you-type navigation and dispatches the selection to a
 * listener form.
 */
public final class ItemSelectForm extends ScrollItemList implements SelectionListener, Icons {

    /**
     * -1 means no action mode has been set yet and falls to the default submit behaviour.
     */
    private byte actionCode=-1;

    private MenuButton submitButton = new MenuButton(ScreenCanvas.strings.getMessage(36));
    private MenuButton altButton = new MenuButton(ScreenCanvas.strings.getMessage(15));
    private TextInputItem searchField = new TextInputItem(this, (byte) 1);

    /**
     * @param parent host form
     * @param title form title
     */
    public ItemSelectForm(FormHost parent, String title) {
        super(parent,title);
        margin = 4;
        selectedIndex = 0;

        font = ScreenCanvas.theme.getLabelFont();
        itemHeight = topMargin + (2 * font.getHeight());
        buttonBar = new LeftRightButtonPanel();
        buttonBar.setListener(this);

        searchField.setFont(ScreenCanvas.theme.getSmallFont());
        searchField.setVisible(false);
        searchField.setX(25);
        searchField.setY(1);
        searchField.setWidth(ScreenCanvas.screenWidth - 25);
        searchField.setHeight(ScreenCanvas.theme.getTitleHeight()-1);
    }

    /***
     * Sets the context action mode for item selection. The action code
     * determines how selected entities are interpreted and which
     * auxiliary controls are presented.
     *
     * @param code action code to apply to the selection
     * @param host host listener receiving events from this form
     */
    public final void setActionMode(byte code, FormHost host) {
        listener = host;
        actionCode = code;
        
        buttonBar.clear();

        // With an empty list the bar is left cleared, so neither the submit nor the alternate
        // button is placed.
        if (items.size() > 0) {
            switch (actionCode) {
                // Codes 26 and 60 relabel the submit button and place the alternate button in the
                // bar; only 26 (Find Me) places the submit button too, which sends at once.
                case 26:
                    buttonBar.addItem(submitButton);
                case 60:
                {
                    submitButton.setLabel(ScreenCanvas.strings.getMessage(16));
                    buttonBar.addItem(altButton);
                    break;
                }
                default:
                    submitButton.setLabel(ScreenCanvas.strings.getMessage(36));
                    buttonBar.addItem(submitButton);
            }
        }
    }

    /**
     * Handles form hide events by delegating to the superclass.
     */
    public final void hideNotify() {
        super.hideNotify();
    }
    
    /**
     * Returns to the active main menu form.
     */
    private void goBack() {
        MainMenu.activeForm = listener;
        ScreenCanvas.app.getDisplay().setCurrent(listener.getDisplayable());
        listener.refresh();
    }

    /**
     * Returns the currently highlighted item, or {@code null}
     * if there is no valid selection.
     *
     * @return current selected item or {@code null}
     */
    private com.sp.app.sobjects.Person getCurrentItem() {
        com.sp.app.sobjects.Person item = null;

        // try to select the item at the selected index
        if (items.size() > 0
                && selectedIndex > -1
                && selectedIndex < items.size()) {
            item = (com.sp.app.sobjects.Person)items.elementAt(selectedIndex);
        }
        return item;
    }

    /***
     * Collects the serial numbers of all verified items into a comma
     * separated string, each prefixed by a caller supplied string, and
     * clears the verified flag of those items.
     *
     * @param sep prefix written before each serial number
     * @return comma separated list of selected serial numbers
     */
    private String collectSelectedNames(String sep) {
        String s = "";
        for (int n = 0; n < items.size(); n++) {
            if (((com.sp.app.sobjects.Person)items.elementAt(n)).getVerified()) {
                s += sep + ((com.sp.app.sobjects.Person)items.elementAt(n)).getSerialNumber() + ",";
                ((com.sp.app.sobjects.Person)items.elementAt(n)).setVerified(false);
            }
        }
        return s;
    }
    
    /**
     * Builds a composite key string for all verified items based on
     * their first and middle name. Used when multiple selections must
     * be reported back to the host form.
     *
     * @return concatenated key string for selected items
     */
    private String collectSelectedKeys() {
        String s = "";
        for (int n = 0; n < items.size(); n++) {
            if (((com.sp.app.sobjects.Person)items.elementAt(n)).getVerified()) {
                s += ((com.sp.app.sobjects.Person)items.elementAt(n)).getFirstName()
                        + "@" + ((com.sp.app.sobjects.Person)items.elementAt(n)).getPhoneNumber() + ",";
            }
        }
        return s;
    }

    /**
     * Handles button activations on the bottom button bar and dispatches
     * selected items to the listener for the configured action code.
     *
     * @param button originating button
     */
    public final void onAction(MenuButton button) {
        if (button == submitButton) {
            String ids="", keys="";

            switch (actionCode) {
                case 26:
                case 27:
                case 28: {
                    ids = collectSelectedNames("u");
                    if (ids.endsWith(",")) {
                        ids = ids.substring(0, ids.length()-1);
                    }
                    break;
                }
                case 23: {
                    ids = collectSelectedNames("");
                    if (ids.endsWith(",")) {
                        ids = ids.substring(0, ids.length()-1);
                    }
                    break;
                }
                // The key string must be built before collectSelectedNames, because that call
                // clears every verified flag and a later key pass would then find nothing
                // selected.
                case 42: {
                    // keys first: collecting the names clears the verified flags
                    keys = collectSelectedKeys();
                    ids = collectSelectedNames("u");
                    if (keys.endsWith(",")) {
                        keys = keys.substring(0, keys.length()-1);
                    }
                    if (ids.endsWith(",")) {
                        ids = ids.substring(0, ids.length()-1);
                    }
                    break;
                }
                // Without a multi-select action the highlighted item alone is sent; getCurrentItem
                // returns null on an empty list or an out-of-range index, so this path expects a
                // valid highlight.
                default: {
                    if (ids.length() == 0) {
                        ids = String.valueOf(getCurrentItem().getSerialNumber());
                    }
                }
            }

            // An empty result means nothing was checked; an error alert is shown on this form and
            // the listener is not called.
            if (ids.length() < 1) {
                ScreenCanvas.app.getDisplay().setCurrent(new SimpleAlert(this,
                        SimpleAlert.TYPE_ERROR,
                        ScreenCanvas.strings.getMessage(136)));
            }
            else {
                // Action 42 sends both lists as a two-element array, serial numbers first and name
                // keys second; every other action sends a single string.
                if (actionCode == 42) {
                    String [] items = {ids, keys};
                    listener.handleEvent(actionCode, items);
                }
                else listener.handleEvent(actionCode, ids);
            }
            buttonBar.reset();
        }
        else if (button == altButton) {
            // Collecting here also clears the verified flags, so after a reset the check marks are
            // gone even if the listener alert is dismissed.
            String ids = collectSelectedNames("u");
            if (ids.endsWith(",")) {
                ids = ids.substring(0, ids.length() - 1);
            }
            
            if (ids.length() > 0) {
                // Only code 26 resets the primary set; every other code that reaches this button,
                // such as 60, resets the secondary set.
                if (actionCode == 26) {
                    ScreenCanvas.app.setFindMeRecipients(ids);
                }
                else {
                    ScreenCanvas.app.setSosRecipients(ids);
                }
                ScreenCanvas.app.saveData();

                ScreenCanvas.app.getDisplay().setCurrent(new SimpleAlert(listener,
                        SimpleAlert.TYPE_INFO,
                        ScreenCanvas.strings.getMessage(247)));
            }
            else {
                ScreenCanvas.app.getDisplay().setCurrent(new SimpleAlert(this,
                        SimpleAlert.TYPE_ERROR,
                        ScreenCanvas.strings.getMessage(136)));
            }
            buttonBar.reset();
        }
        else if (button == buttonBar.getRightButton()) {
            if (!buttonBar.isExpanded()) {
                buttonBar.setExpanded(true);
            }
            else buttonBar.reset();
        }
        else if (button == buttonBar.getLeftButton()) {
            if (!buttonBar.isExpanded()) {
                goBack();
            }
            buttonBar.reset();
        }
    }

    // This form is purely a UI form - no events are handled here, therefore,
    // the generic event receiver simply relays the event to the set listener
    /**
     * Relays a generic form event to the registered listener form.
     *
     * @param event event identifier
     * @param data optional payload
     */
    public final void handleEvent(int event, Object data) {
        listener.handleEvent(event, data);
    }

    /***
     * Renders the item list and the search field.
     *
     * @param g graphics context
     */
    protected final void paint(Graphics g) {
        super.paint(g);
        if (searchField.isVisible()) searchField.paint(g);
    }

    /***
     * Handles key events for navigation, check mark toggling and
     * search-as-you-type behavior.
     *
     * @param keyCode key code value
     */
    protected final void keyPressed(int keyCode) {
        keyCode = translateKey(keyCode);

        if (!buttonBar.isExpanded()) {
            // toggle the check mark of the highlighted item
            if (keyCode == -23 && getCurrentItem() != null) {
                Person aux = (Person)items.elementAt(selectedIndex);
                ((Person)items.elementAt(selectedIndex)).setVerified(!aux.getVerified());
            }
        }

        // The first positive key, or -8, while the search field is hidden opens it, passes that
        // key in and jumps to a match.
        if (!searchField.isVisible()
                && (keyCode == -8 || keyCode > 0)) {
            searchField.setVisible(true);
            searchField.onKeyPressed(keyCode);
            searchField.setSelected(true);
            advanceSearch();
        }

        // Keys -2, -8 and positive codes edit the search text and jump to a match; -5 jumps to the
        // next match without editing; any other key closes and empties the search field.
        else if (searchField.isVisible()) {
            if (keyCode == -2
                    || keyCode == -8
                    || keyCode > 0) {
                searchField.onKeyPressed(keyCode);
                advanceSearch();
            }
            else if (keyCode == -5) advanceSearch();
            else {
                searchField.setVisible(false);
                searchField.setSelected(false);
                searchField.setValue("");
            }
        }


        super.keyPressed(keyCode);
        
        repaint();
    }

    /**
     * Consumes key release events and forwards them to the superclass.
     *
     * @param keyCode key code value
     */
    protected final void keyReleased(int keyCode) {
        super.keyReleased(translateKey(keyCode));
        repaint();
    }
    
    /***
     * Advances the current search highlight to the next matching item
     * when the search field contains text.
     */
    private void advanceSearch() {
        String searchText = searchField.getValue();
        if (searchText.length() > 0) {
            // The search starts after the current item; if the selection is unchanged it retries
            // from index 0, so matches wrap around. On the last item it starts at 0 directly.
            if (selectedIndex < items.size() - 1) {
                int old = selectedIndex;
                
                findMatchingItem(selectedIndex + 1);
                // no match after the current item: wrap around to the start
                if (old == selectedIndex)
                    findMatchingItem(0);
            }
            else findMatchingItem(0);
        }
    }

    /***
     * Finds the next item whose first name contains the current search
     * string, starting at the specified index.
     *
     * @param start starting index for the search
     * @return index of the matching item, or the unchanged selected
     * index when no match is found
     */
    private int findMatchingItem(int start) {
        String searchText = searchField.getValue();

        Person item;
        int n = start,
            matchPos;
        int length = items.size();
        while (n < length) {
            item = (Person)items.elementAt(n);

            // Matching is a case-insensitive substring test on the first name only.
            matchPos = item.getFirstName().toLowerCase().indexOf(searchText.toLowerCase());
            if (matchPos > -1) {
                selectedIndex = n;
                break;
            }
            n++;
        }
        
        // The scroll position is updated even when nothing matched, keeping the view on the
        // unchanged selection.
        scrollBar.setPosition(selectedIndex);
        return selectedIndex;
    }

    /***
     * Paints a single list row including the verification checkbox,
     * icons, and name text.
     *
     * @param g graphics context to draw into
     * @param data item to render for this row
     * @param x left coordinate of the item cell
     * @param y top coordinate of the item cell
     * @param isSelected whether the row is currently selected
     */
    public final void paintItem(Graphics g, Object data, int x, int y, boolean isSelected) {
        Person item = (Person)data;
        int fontHeight = font.getHeight();
        // The check box is centred vertically in the row; for example a row height of 30 and font
        // height 12 put it 9 pixels below the row top.
        int checkY = y + (itemHeight-fontHeight)/2;

        // Icons start past the check box: one font height wide plus a 7 pixel gap.
        int iconX = x + fontHeight + 7;

        BaseForm.drawCheckBox(g, item.getVerified(), x + 5, checkY, fontHeight, isSelected);

        drawItemIcons(g, item, iconX, y);
        
        drawItemText(g, item, iconX, y, isSelected);
        
    }
    
    /**
     * Draws the primary and secondary label text for an item.
     *
     * @param g graphics context to draw into
     * @param item item being rendered
     * @param iconX x coordinate of the icon area
     * @param y top coordinate of the item cell
     * @param isSelected whether the row is currently selected
     */
    private void drawItemText(Graphics g, Person item, int iconX, int y, boolean isSelected) {
        g.setFont(font);
        g.setColor(ScreenCanvas.theme.getTextColor());
        int textY = y;
        int anchor = Graphics.TOP | margin;
        int secondLineY = textY + topMargin + (font.getHeight());

        // When the type has a medium icon, text is shifted right by the icon width plus 5 pixels.
        if (mediumIcons[item.getCategory()] != null) {
            // Only the selected row shows the middle name as a second line; other rows show just
            // the first name in the small font.
            if (isSelected) {
                g.drawString(item.getFirstName(), iconX + mediumIcons[item.getCategory()].getWidth() + 5, textY, anchor);
                g.drawString(item.getPhoneNumber(), iconX + mediumIcons[item.getCategory()].getWidth() + 5, secondLineY, anchor);
            }
            else {
                g.setFont(ScreenCanvas.theme.getSmallFont());
                g.drawString(item.getFirstName(), iconX + mediumIcons[item.getCategory()].getWidth()+5, textY + 2, anchor);
            }
        }
        else {
            if (isSelected) {
                g.drawString(item.getFirstName(), iconX, textY, anchor);
                g.drawString(item.getPhoneNumber(), iconX, secondLineY, anchor);
            }
            else {
                g.setFont(ScreenCanvas.theme.getSmallFont());
                g.drawString(item.getFirstName(), iconX, textY, anchor);
            }
        }
    }

    /**
     * Draws icons associated with an item such as device type and
     * status icons. The layout is direction aware, adapting to
     * left-to-right and right-to-left margins.
     *
     * @param g graphics context to draw into
     * @param item item being rendered
     * @param iconX x coordinate of the icon area
     * @param y top coordinate of the item cell
     */
    private void drawItemIcons(Graphics g, Person item, int iconX, int y) {
        // A type without a medium icon draws none; drawItemText then starts the text at iconX.
        if (mediumIcons[item.getCategory()] == null) {
            return;
        }
        int iconY = y + (itemHeight / 2);

        int h = mediumIcons[item.getCategory()].getHeight(),
            w = mediumIcons[item.getCategory()].getWidth();

        // A margin of 4 is laid out left to right; other margins mirror the icon position against
        // the screen width.
        if (margin == 4) {
            g.drawImage(mediumIcons[item.getCategory()],
                    iconX,
                    iconY,
                    Graphics.VCENTER | Graphics.LEFT);
            
            // A state code of 1 takes precedence over rank 1; at most one small overlay icon is
            // drawn at the bottom corner of the medium icon.
            if (item.getStateCode() == 1) {
                g.drawImage(smallIcons[2], iconX + w, iconY + h/2,
                        Graphics.BOTTOM | Graphics.RIGHT);
            }
            else if (item.getRank() == 1) {
                g.drawImage(smallIcons[3], iconX + w, iconY + h/2,
                        Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
        else {
            int mirroredX = ScreenCanvas.screenWidth - iconX;
            
            g.drawImage(mediumIcons[item.getCategory()],
                    mirroredX,
                    iconY,
                    Graphics.VCENTER | Graphics.RIGHT);

            if (item.getStateCode() == 1) {
                g.drawImage(smallIcons[2], mirroredX - w, iconY + h/2,
                        Graphics.BOTTOM | Graphics.LEFT);
            }
            else if (item.getRank() == 1) {
                g.drawImage(smallIcons[3], mirroredX - w, iconY + h/2,
                        Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }

    /**
     * Handles pointer presses and routes interaction either to the
     * scroll bar, to the button bar, or to list selection.
     *
     * @param x horizontal pointer coordinate
     * @param y vertical pointer coordinate
     */
    public final void pointerPressed(int x, int y) {

        // The left button region maps to pressSelect and the right to pressLeft; pointerReleased
        // pairs them with releaseSelect and releaseLeft.
        if (buttonBar.isOverLeftButton(x,y)) {
            buttonBar.pressSelect();
        }
        else if (buttonBar.isOverRightButton(x,y)) {
            buttonBar.pressLeft();
        }
        else if (x > scrollBar.getX()
                && x < scrollBar.getX() + scrollBar.getWidth()) {
            return;
        }
        else selectItemAt(y);

    }
    
    /**
     * Handles pointer release events, dispatching button actions when
     * interacting with the bottom button bar.
     *
     * @param x horizontal pointer coordinate
     * @param y vertical pointer coordinate
     */
    public final void pointerReleased(int x, int y) {
        if (buttonBar.isOverLeftButton(x,y)) {
            buttonBar.releaseSelect();
        }
        else if (buttonBar.isOverRightButton(x,y)) {
            buttonBar.releaseLeft();
        }
    }

    /***
     * Selects the item under the given vertical coordinate, toggling
     * verification state on double tap.
     *
     * @param y vertical coordinate within the list
     */
    public final void selectItemAt(int y) {
        // Rows begin 7 pixels below the header; the loop walks rows from topIndex, adding one row
        // height per step.
        int top = ScreenCanvas.theme.getTitleHeight() + 7;

        int stop = top, i;
        for (i = topIndex; i < items.size(); i++) {
            if (y > stop && y < stop + itemHeight) {
                // Tapping the already selected row counts as a second tap and toggles its check
                // mark below; a tap on a new row only selects it.
                if (selectedIndex == i) {
                    ScreenCanvas.tapCount++;
                }
                selectedIndex = i;
                break;
            }
            else stop += itemHeight;
        }

        // The counter is reset after each toggle, so every further tap on the same row toggles
        // again.
        if (ScreenCanvas.tapCount > 0) {
            ScreenCanvas.tapCount = 0;
            
            Person aux = (Person)items.elementAt(selectedIndex);
            ((Person)items.elementAt(selectedIndex)).setVerified(!aux.getVerified());
        }

        scrollBar.setPosition(selectedIndex);
        repaint();
    }
}
