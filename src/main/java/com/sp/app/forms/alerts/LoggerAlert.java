/*
 * Collects log lines in memory, echoes each one to standard output, and shows the collected text
 * in a scrollable alert with a clear button. appendLog only grows the string. The shown text and
 * the scroll range are refreshed from it in showNotify, on clear, and when the size cap resets the
 * log.
 */
package com.sp.app.forms.alerts;

import lib.com.sp.common.gui.components.buttons.LeftRightButtonPanel;
import lib.com.sp.common.gui.components.buttons.MenuButton;
import lib.com.sp.common.gui.components.buttons.SelectionListener;
import lib.com.sp.common.gui.forms.FormHost;
import lib.com.sp.common.gui.forms.alert.BaseAlert;

public final class LoggerAlert extends BaseAlert implements SelectionListener {

    private MenuButton clearButton = new MenuButton(strings.getMessage(10));

    private String logText = "";

    public LoggerAlert(FormHost listener) {
        super(listener, "Logger", "", null);

        buttons = new LeftRightButtonPanel();
        buttons.addItem(clearButton);
        buttons.setListener(this);

        messageItem.setFont(theme.getLabelFont());
    }

    public final void appendLog(String s) {
        System.out.println(s);
        // Start over once the log grows beyond 5000 characters
        if (logText.length() > 5000) {
            logText = "--Cleaned--";
            messageItem.setText(logText);
            scrollBar.setTotal(messageItem.getLineCount());
            System.gc();
        }
        logText += (s + "\n");
    }

    public final void showNotify() {
        super.showNotify();
        messageItem.setText(logText);
        scrollBar.setTotal(messageItem.getLineCount());
    }

    public final void onAction(MenuButton button) {
        if (clearButton == button) {
            logText = "";
            messageItem.setText(logText);
            scrollBar.setTotal(messageItem.getLineCount());
        }

        // The clear button keeps the alert open; only the left button leaves it.
        if (buttons.getLeftButton() == button) {
            dismiss();
        }
    }
}
