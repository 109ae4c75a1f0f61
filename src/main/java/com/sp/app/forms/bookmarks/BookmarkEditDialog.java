/*
 * Collects a name, a category and an address for a location and, on save, packs them into a
 * Message with a location attachment that goes to the host as event 14. The LatLon constructor
 * prefills the name with the given name plus the current time and sends the LatLon to the host as
 * event 25. The GeoLocation constructor fills the name and the address directly from the location.
 * showStatus later fills the address field from a status string, and handleEvent forwards every
 * event from child alerts to the host.
 */
package com.sp.app.forms.bookmarks;

import com.sp.app.forms.menu.MainMenu;
import com.sp.app.sobjects.Attachment;
import com.sp.app.sobjects.Message;

import lib.com.sp.common.gis.items.LatLon;
import lib.com.sp.common.gui.components.buttons.LeftRightButtonPanel;
import lib.com.sp.common.gui.components.buttons.MenuButton;
import lib.com.sp.common.gui.components.buttons.SelectionListener;
import lib.com.sp.common.gui.components.items.ChoiceItem;
import lib.com.sp.common.gui.components.items.TextInputItem;
import lib.com.sp.common.gui.components.items.WrappedText;
import lib.com.sp.common.gui.forms.FormHost;
import lib.com.sp.common.gui.forms.alert.SimpleAlert;
import lib.com.sp.common.gui.forms.dialog.BaseDialog;
import lib.com.sp.common.location.GeoLocation;
import lib.com.sp.common.utils.GeneralUtils;

public final class BookmarkEditDialog extends BaseDialog implements SelectionListener {

    private MenuButton saveButton = new MenuButton(strings.getMessage(15));

    private TextInputItem nameField = new TextInputItem(this);
    private TextInputItem locationField = new TextInputItem(this);
    private ChoiceItem categoryChoice = new ChoiceItem(this);

    private WrappedText headerItem = new WrappedText(strings.getMessage(92),
            app.loadImage("loc_mess.png"));

    /**
     * Stays null when the GeoLocation constructor gets null, and save then builds its GeoLocation
     * from that null.
     */
    private LatLon location;

    public BookmarkEditDialog(FormHost listener, String title, String selectedName,
                              LatLon location) {
        super(listener, title, 5);

        this.location = location;
        buildForm(true);
        nameField.setValue(selectedName + "[" + GeneralUtils.formatNow() + "]");
        // Sent last, after the form is built, so any address that comes back through showStatus
        // has a field to land in.
        this.listener.handleEvent(25, this.location);
    }

    public BookmarkEditDialog(FormHost listener, String title, String selectedName,
                              GeoLocation location) {
        super(listener, title, 5);

        if (location != null) {
            this.location = location.toGisItem();

            nameField.setValue(selectedName + "[" + GeneralUtils.formatNow() + "]");
            locationField.setValue(location.getAddress());
        }

        buildForm(true);
    }


    /**
     * The message must not be null, since startsWith is called on it. A string starting with "err"
     * shows an error alert and leaves the address field unchanged.
     */
    public final void showStatus(String message) {
        if (message.startsWith("err")) {
            app.getDisplay().setCurrent(new SimpleAlert(this,
                    SimpleAlert.TYPE_ERROR,
                    strings.getMessage(162) + " " + strings.getMessage(219)));
            return;
        }

        locationField.setValue(message);
    }

    /**
     * Both constructors pass true. With false, the form would have no save button and no category
     * choice.
     */
    private void buildForm(boolean segment) {
        buttons = new LeftRightButtonPanel();
        buttons.setListener(this);
        nameField.setLabel(strings.getMessage(161) + ":");
        locationField.setLabel(strings.getMessage(162) + ":");

        if (segment) {
            buttons.addItem(saveButton);
            categoryChoice.setLabel(strings.getMessage(157) + ":");

            // A category's index in MainMenu.intervalOptions becomes the Message kind at save,
            // cast to a byte. Reordering the options therefore changes the kind stored for the
            // same choice.
            for (int i = 0; i < MainMenu.intervalOptions.size(); i++) {
                categoryChoice.addChoice(((String) MainMenu.intervalOptions.elementAt(i)));
            }
        }

        this.addItem(headerItem);
        this.addItem(nameField);

        if (segment) {
            this.addItem(categoryChoice);
        }

        this.addItem(locationField);
        nameField.setSelected(true);
    }

    public final void onAction(MenuButton button) {
        if (button == saveButton) {
            // The trimmed name needs at least 3 characters. For example, "ab " trims to "ab" of
            // length 2, which shows error message 45 instead of saving.
            if (nameField.getValue().trim().length() > 2) {
                Message mes = new Message();
                mes.setText(nameField.getValue().trim());
                mes.setCreatedTime(System.currentTimeMillis());
                mes.setKind((byte) categoryChoice.getSelectedIndex());

                Attachment attachment = Attachment.create((byte) 1, true, true);

                // The GeoLocation is built from the stored LatLon, which is null when the
                // GeoLocation constructor was given null.
                GeoLocation loc = new GeoLocation(location);

                // The address is attached only when its trimmed text has more than 2 characters;
                // otherwise the location goes without one.
                if (locationField.getValue().trim().length() > 2) {
                    loc.setAddress(locationField.getValue().trim());
                }

                attachment.setLocation(loc);
                mes.addAttachment(attachment);

                // The host receives the message before goBack switches back to it and refreshes
                // it.
                listener.handleEvent(14, mes);

                goBack();
            } else {
                app.getDisplay().setCurrent(new SimpleAlert(this,
                        SimpleAlert.TYPE_ERROR,
                        strings.getMessage(45)));
            }

            // The panel is reset after either outcome, including when the error alert was shown.
            buttons.reset();
        } else if (buttons.getRightButton() == button) {
            if (!buttons.isExpanded()) {
                buttons.setExpanded(true);
            } else {
                buttons.reset();
            }
        } else if (buttons.getLeftButton() == button) {
            if (!buttons.isExpanded()) {
                goBack();
            }
            buttons.reset();
        }
    }

    private void goBack() {
        app.getDisplay().setCurrent(listener.getDisplayable());
        listener.refresh();
    }

    public final void handleEvent(int command, Object data) {
        listener.handleEvent(command, data);
    }

    protected final void keyReleased(int keyCode) {
        super.keyReleased(keyCode);

        int key = translateKey(keyCode);

        if (buttons.isExpanded() && key == -23) {
            buttons.releaseSelect();
        }

        repaint();
    }

    public final void keyPressed(int keyCode) {
        super.keyPressed(keyCode);

        int key = translateKey(keyCode);

        // The select key presses the expanded panel's selection here and releases it in
        // keyReleased, so the two handlers work as a pair. Each key event repaints.
        if (buttons.isExpanded() && key == -23) {
            buttons.pressSelect();
        }

        repaint();
    }
}
