/*
 * Shows a yes/cancel confirmation alert and reports the answer to the host as a Boolean through
 * handleEvent, tagged with the caller's request code. Both constructors build a left-right button
 * panel whose left button cancels and whose added item confirms. They differ only in whether the
 * two labels come from the string table or from the caller. onAction records that an answer was
 * given, and showNotify reads that record and plays the confirmation sound each time the alert
 * appears.
 */
package com.sp.app.forms.alerts;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

import lib.com.sp.common.gui.components.buttons.LeftRightButtonPanel;
import lib.com.sp.common.gui.components.buttons.MenuButton;
import lib.com.sp.common.gui.components.buttons.SelectionListener;
import lib.com.sp.common.gui.forms.FormHost;
import lib.com.sp.common.gui.forms.alert.BaseAlert;

public final class ConfirmAlert extends BaseAlert implements SelectionListener {

    private MenuButton yesButton = new MenuButton(strings.getMessage(1));

    private int requestCode = -1;
    /**
     * Set by onAction on any button press and never cleared, so every later showing of this
     * instance takes the dismiss path in showNotify.
     */
    private boolean answered = false;

    public ConfirmAlert(FormHost listener, String title, String message,
                        Image image, int requestCode) {
        super(listener, title, message, image);
        this.requestCode = requestCode;
        this.buttons = new LeftRightButtonPanel();
        buttons.setLeftLabel(strings.getMessage(2));
        buttons.addItem(yesButton);
        buttons.setListener(this);
    }

    public ConfirmAlert(FormHost listener, String title, String message,
                        Image image, int requestCode, String yesLabel, String cancelLabel) {
        super(listener, title, message, image);
        this.requestCode = requestCode;
        this.buttons = new LeftRightButtonPanel();
        yesButton.setLabel(yesLabel);
        buttons.setLeftLabel(cancelLabel);
        buttons.addItem(yesButton);
        buttons.setListener(this);
    }

    public final void showNotify() {
        // A ConfirmAlert shown again after an answer returns to its host before the base class
        // runs its own show logic.
        if (answered) {
            dismiss();
        }
        super.showNotify();
        // A failure to play the sound is only printed; the alert is still shown.
        try {
            AlertType.CONFIRMATION.playSound(app.getDisplay());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void onAction(MenuButton button) {
        answered = true;

        // With a request code of zero or more, the left button answers FALSE and every other
        // button answers TRUE. The method returns before the negative-code branch below.
        if (requestCode > -1) {
            if (buttons.getLeftButton() == button) {
                listener.handleEvent(requestCode, Boolean.FALSE);
            } else {
                listener.handleEvent(requestCode, Boolean.TRUE);
            }

            return;
        }

        // With a negative request code, only the yes and left buttons answer. Any other button
        // just returns to the host.
        if (yesButton == button) {
            listener.handleEvent(requestCode, Boolean.TRUE);
        } else if (buttons.getLeftButton() == button) {
            listener.handleEvent(requestCode, Boolean.FALSE);
        } else {
            dismiss();
        }
    }
}
