/*
 * A list form for picking an entry: the action button, or a key that translates to -23, copies the
 * selected item's text and description into the app's GPS address and name, then sends event 16 to
 * the listener. If that fails, it sends event 4 with the exception message instead. The other
 * button sends event 11. Every path then hides the form and asks the listener to refresh.
 */
package com.sp.app.forms.gis;

import lib.com.sp.common.gui.components.buttons.LeftRightButtonPanel;
import lib.com.sp.common.gui.components.buttons.MenuButton;
import lib.com.sp.common.gui.components.items.ItemDescriptor;
import lib.com.sp.common.gui.forms.FormHost;
import lib.com.sp.common.gui.forms.list.ItemListForm;
import lib.com.sp.common.location.LocationConfig;

public final class MapListForm extends ItemListForm {
    /**
     * onAction tells this button apart by reference, so this instance must be the one added to the
     * button bar.
     */
    private MenuButton actionButton = new MenuButton(strings.getMessage(3));

    public MapListForm(FormHost host, LocationConfig conf, String title) {
        super(host, title);

        this.buttonBar = new LeftRightButtonPanel();
        this.buttonBar.setLeftLabel(strings.getMessage(4));
        this.buttonBar.addItem(this.actionButton);
        // With this form as the listener, both the left button and actionButton reach onAction.
        this.buttonBar.setListener(this);
        // The progressBar is switched to mode 2 and enabled as soon as the form is built.
        progressBar.setMode((byte) 2);
        progressBar.setEnabled(true);
    }

    /**
     * Events from the host are ignored.
     */
    public final void handleEvent(int eventId, Object data) {
    }

    /**
     * Any button other than actionButton takes the else branch. Both branches then hide the form
     * and refresh the listener.
     */
    public final void onAction(MenuButton button) {
        if (button == this.actionButton) {
            progressBar.setEnabled(true);

            try {
                // An exception from reading the selection or from either setter skips event 16 and
                // goes to the catch block.
                ItemDescriptor selected = this.getSelectedItem();
                app.setGpsAddress(selected.getText());
                app.setGpsName(selected.getDescription());
                this.listener.handleEvent(16, null);

            } catch (Exception e) {
                this.listener.handleEvent(4, e.getMessage());
            }

        } else {
            this.listener.handleEvent(11, null);
        }

        this.markHidden();
        this.listener.refresh();
    }

    protected final void keyPressed(int keyCode) {
        // The base form handles the key first, so the selection read below reflects that key.
        super.keyPressed(keyCode);
        int command;
        // -23 behaves like the action button
        if ((command = this.translateKey(keyCode)) == -23) {
            progressBar.setEnabled(true);

            try {
                ItemDescriptor selected = this.getSelectedItem();
                app.setGpsAddress(selected.getText());
                app.setGpsName(selected.getDescription());
                this.listener.handleEvent(16, null);

            } catch (Exception e) {
                this.listener.handleEvent(4, e.getMessage());
            }

            this.markHidden();
            this.listener.refresh();
        }

        // Repaints after every key, not only after -23.
        this.repaint();
    }
}
