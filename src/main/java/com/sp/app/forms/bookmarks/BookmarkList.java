/*
 * Shows one page of bookmark Messages and routes actions on the selected one: open it, pick
 * recipients for a copy of it, confirm and send event 34, or in mode 1 hand it back to the caller
 * as event 43. Paging state is static and shared by all instances. The host sets totalCount and
 * pageSize, keyPressed moves pageOffset by 30 and asks the host for the page before or after the
 * loaded items (events 31 and 30), and setItems rebuilds the title and the button bar from those
 * values.
 */
package com.sp.app.forms.bookmarks;

import com.sp.app.forms.alerts.ConfirmAlert;
import com.sp.app.forms.menu.MainMenu;
import com.sp.app.forms.menu.MessagesMenu;
import com.sp.app.sobjects.Message;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import lib.com.sp.common.gis.items.LatLon;
import lib.com.sp.common.gui.ScreenCanvas;
import lib.com.sp.common.gui.components.buttons.LeftRightButtonPanel;
import lib.com.sp.common.gui.components.buttons.MenuButton;
import lib.com.sp.common.gui.components.buttons.SelectionListener;
import lib.com.sp.common.gui.forms.FormHost;
import lib.com.sp.common.gui.forms.alert.SimpleAlert;
import lib.com.sp.common.gui.forms.list.ScrollItemList;
import lib.com.sp.common.utils.GeneralUtils;

public final class BookmarkList extends ScrollItemList implements SelectionListener {

    /**
     * Mode 0 shows the select, show and info buttons. Any other mode shows only the choose button,
     * and mode 1 also sends event 43 with null when the list is left.
     */
    private byte mode = 0;

    private MenuButton chooseButton = new MenuButton(strings.getMessage(36));
    private MenuButton selectButton = new MenuButton(strings.getMessage(237));
    private MenuButton showButton = new MenuButton(strings.getMessage(16));
    private MenuButton infoButton = new MenuButton(strings.getMessage(10));

    /**
     * Copy of the selected message made by the show button. The default branch of handleEvent sets
     * its note and forwards it, so that branch needs this to have been set first.
     */
    public static Message selectedItem = null;

    /**
     * Zero-based index of the first loaded bookmark. It moves in fixed steps of 30, independent of
     * pageSize.
     */
    private static int pageOffset = 0;
    private static int totalCount = 0;
    private static int pageSize = 0;

    public static void setTotalCount(int pTotalCount) {
        totalCount = pTotalCount;
    }

    public static void setPageSize(int pPageSize) {
        pageSize = pPageSize;
    }

    public BookmarkList(FormHost listener, String title) {
        super(listener, title);

        margin = 4;
        selectedIndex = 0;
        buttonBar = new LeftRightButtonPanel();
        buttonBar.addItem(selectButton);
        buttonBar.addItem(showButton);
        buttonBar.addItem(infoButton);
        buttonBar.setListener(this);
        font = theme.getLabelFont();
        // Each row has room for two lines of text, because a selected row draws its text and its
        // date.
        itemHeight = topMargin + 2 * font.getHeight();
    }

    public final void configure(byte mode, FormHost listener) {
        this.listener = listener;
        this.mode = mode;
    }

    protected final void showNotify() {
        super.showNotify();
        buttonBar.reset();
    }

    public final void setItems(Vector pItems) {
        super.setItems(pItems);

        // Example: with pageOffset 30, pageSize 30 and totalCount 75, both title buttons show
        // because 30 is nonzero and 60 < 75. The title reads "31 - 60 of 75", the right label is
        // "61" since 61 < 75, and the left label is "30".
        if (totalCount > 0) {
            title.setLeftButton(pageOffset != 0);

            if ((pageOffset + 30) < totalCount) {
                title.setRightButton(true);
            } else {
                title.setRightButton(false);
            }

            setTitle((pageOffset + 1) + " - " + (pageOffset + pageSize) + " of " + totalCount);

            if ((pageOffset + pageSize + 1) < totalCount) {
                title.setRightLabel(("" + (pageOffset + pageSize + 1) + ""));
            } else {
                title.setRightLabel(null);
            }

            if ((pageOffset) > 0) {
                title.setLeftLabel(("" + (pageOffset) + ""));
            } else {
                title.setLeftLabel(null);
            }
        }

        // The bar is refilled only when items is non-empty, so an empty list has no action
        // buttons. A selectedIndex past the new list falls back to 0.
        buttonBar.clear();

        if (items.size() > 0) {
            if (selectedIndex > (items.size() - 1)) {
                selectedIndex = 0;
            }

            if (mode == 0) {
                buttonBar.addItem(selectButton);
                buttonBar.addItem(showButton);
                buttonBar.addItem(infoButton);
            } else {
                buttonBar.addItem(chooseButton);
            }
        }
    }

    private Message getSelectedItem() {
        // Vector.elementAt throws when selectedIndex is outside items. The action buttons that
        // call this exist only when items is non-empty.
        return (Message) (items.elementAt(selectedIndex));
    }

    public final void onAction(MenuButton button) {
        if (button == chooseButton) {
            listener.handleEvent(43, getSelectedItem());
            buttonBar.reset();
        } else if (button == infoButton) {
            if (getSelectedItem() != null) {
                // Request code 34 brings the user's answer back into handleEvent's command 34
                // branch.
                app.getDisplay().setCurrent(new ConfirmAlert(this,
                        strings.getMessage(204),
                        strings.getMessage(189) + " " + strings.getMessage(205) +
                                ": " + getSelectedItem().getText(),
                        app.loadImage("al_quest.png"),
                        34));
            } else {
                app.getDisplay().setCurrent(
                        new SimpleAlert(this, SimpleAlert.TYPE_ERROR,
                                strings.getMessage(136)));
            }

            buttonBar.reset();
        } else if (button == selectButton) {
            buttonBar.reset();
            selectCurrent();
        } else if (button == showButton) {
            // Makes this list the active form, copies the selected message into selectedItem, and
            // opens the recipients form with action mode 27 and this list as its listener.
            MainMenu.activeForm = this;
            selectedItem = new Message(this.getSelectedItem());
            MainMenu.recipientsForm.setItems(MainMenu.friends);
            MainMenu.recipientsForm.setActionMode((byte) 27, this);
            app.getDisplay().setCurrent(MainMenu.recipientsForm);
            MainMenu.recipientsForm.refresh();
            getSelectedItem().setSelected(false);
            buttonBar.reset();
        } else if (buttonBar.getRightButton() == button) {
            if (buttonBar.isExpanded()) {
                buttonBar.reset();
            } else {
                buttonBar.setExpanded(true);
            }
        } else if (buttonBar.getLeftButton() == button) {
            // In mode 1, leaving the list tells the caller through event 43 with null instead of a
            // message.
            if (!buttonBar.isExpanded()) {
                goBack();
            }
            buttonBar.reset();

            if (mode == 1) {
                listener.handleEvent(43, null);
            }
        }
    }

    /**
     * Scans every item for the id and records the matching index on the overlay. A message with
     * data opens in the message catalog; otherwise one with a location opens on the map via event
     * 15; any other opens in the labels view. The loop does not stop at a match, so each item with
     * that id is opened in turn. Any exception is printed, and System.gc runs either way.
     */
    public final void openById(long msgId) {
        try {
            for (int i = 0; i < items.size(); i++) {
                Message m = (Message) items.elementAt(i);
                if (m.getMessageId() == msgId) {
                    MainMenu.overlay.setBookmarkIndex(i);

                    if (m.findData() != null) {
                        MessagesMenu.messageCatalog.showMessage(this, m, 15);
                        app.getDisplay().setCurrent(
                                MessagesMenu.messageCatalog);
                    } else if (m.findLocation() != null) {
                        LatLon gisItem = m.findLocation().toGisItem();
                        MainMenu.mapForm.setParent(this);
                        app.getDisplay().setCurrent(MainMenu.mapForm);
                        MainMenu.mapForm.handleEvent(15, gisItem);

                    } else {
                        MessagesMenu.messageLabels.showMessage(this, m, 15);
                        app.getDisplay().setCurrent(
                                MessagesMenu.messageLabels);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        System.gc();
    }

    protected final void paint(Graphics g) {
        super.paint(g);
    }

    private void goBack() {
        app.getDisplay().setCurrent(listener.getDisplayable());
        listener.refresh();
    }

    public final void handleEvent(int command, Object data) {
        // Answer from the ConfirmAlert opened by the info button. TRUE shows the progress bar and
        // forwards the selected item, and both answers make this list current again.
        if (command == 34) {
            boolean answer = ((Boolean) data).booleanValue();
            if (answer) {
                progressBar.setVisible(true);
                listener.handleEvent(34,
                        this.getSelectedItem());
            }
            app.getDisplay().setCurrent(this);
        } else if (command == 25) {
            listener.handleEvent(command, data);
        } else {
            // Any other command is treated as a String note, and other data throws
            // ClassCastException here.
            String details = (String) data;
            selectedItem.setNote(details);
            listener.handleEvent(command,
                    selectedItem);
        }
    }

    /**
     * A refresh goes to whichever message viewer is showing. The list itself refreshes and
     * repaints only when neither viewer is showing.
     */
    public final void refresh() {
        if (((ScreenCanvas) MessagesMenu.messageCatalog).isShown()) {
            MessagesMenu.messageCatalog.refresh();
        } else if (((ScreenCanvas) MessagesMenu.messageLabels).isShown()) {
            MessagesMenu.messageLabels.refresh();
        } else {
            super.refresh();
            repaint();
        }
    }

    private void selectCurrent() {
        if (selectedIndex > -1) {
            MainMenu.overlay.setBookmarkIndex(selectedIndex);
            markSelected();

            // Messages whose content is all encoded open here through openById; others go to the
            // host as event 35.
            if (getSelectedItem().allEncoded()) {
                openById(getSelectedItem().getMessageId());
            } else {
                listener.handleEvent(35, getSelectedItem());
            }
        }
    }

    /**
     * Leaves exactly one item flagged: the one at selectedIndex.
     */
    private void markSelected() {
        for (int i = 0; i < items.size(); i++) {
            Message item = (Message) items.elementAt(i);

            if (i != selectedIndex) {
                item.setSelected(false);
            } else {
                item.setSelected(true);
            }
        }
    }

    protected final void keyPressed(int keyCode) {
        int key = translateKey(keyCode);

        // The base class gets the already translated key rather than the raw keyCode.
        super.keyPressed(key);

        if (title.isLeftButton() && key == -2) {
            // Request the previous page, starting from the first loaded bookmark
            pageOffset -= 30;

            long msgId = ((Message) items.elementAt(0)).getMessageId();
            listener.handleEvent(31, (msgId + ""));


        } else if (title.isRightButton() && key == -5) {
            // Request the next page, starting from the last loaded bookmark
            pageOffset += 30;

            int sz = items.size();
            long msgId = ((Message) items.elementAt(sz - 1)).getMessageId();
            listener.handleEvent(30, (msgId + ""));

        } else if (key == -23) {
            buttonBar.pressSelect();
        }

        repaint();
    }

    /**
     * Key -22 releases the left button, and -21 or -23 release the select button.
     */
    protected final void keyReleased(int keyCode) {
        int key;
        if ((key = translateKey(keyCode)) == -22) {
            buttonBar.releaseLeft();
        } else if (key == -21) {
            buttonBar.releaseSelect();
        }

        if (key == -23) {
            buttonBar.releaseSelect();
        }
        repaint();
    }

    public final void paintItem(Graphics g, Object obj, int pX, int pY, boolean selected) {
        Message item = (Message) obj;

        // Rows are shifted 7 pixels right before the icon and the text are drawn.
        pX += 7;
        drawItemIcon(g, item, pX, pY);
        drawItemText(g, item, pX, pY, selected);
    }

    private void drawItemText(Graphics g, Message item, int pX, int pY, boolean selected) {
        g.setFont(font);
        g.setColor(theme.getTextColor());
        // Graphics.LEFT is 4, so the default margin of 4 anchors text at its left edge. The same
        // margin decides the icon side in drawItemIcon.
        int anchor = margin | Graphics.TOP;
        int delta = topMargin + font.getHeight();

        // A selected row draws the text in the list font with the date one line below. An
        // unselected row draws only the text, in the label font. With an icon, the text starts 5
        // pixels past the icon's width, and unselected rows sit 2 pixels lower.
        if (item.getIcon() != null) {
            if (selected) {
                g.drawString(item.getText(), pX + item.getIcon().getWidth() + 5, pY, anchor);
                g.drawString(GeneralUtils.formatDateTime(item.getCreatedTime()), pX + item.getIcon().getWidth() + 5, pY + delta, anchor);
            } else {
                g.setFont(theme.getLabelFont());
                g.drawString(item.getText(), pX + item.getIcon().getWidth() + 5, pY + 2, anchor);
            }
        } else {
            if (selected) {
                g.drawString(item.getText(), pX, pY, anchor);
                g.drawString(GeneralUtils.formatDateTime(item.getCreatedTime()), pX, pY + delta, anchor);
            } else {
                g.setFont(theme.getLabelFont());
                g.drawString(item.getText(), pX, pY, anchor);
            }
        }
    }

    private void drawItemIcon(Graphics g, Message item, int pX, int pY) {
        // An item without an icon draws none; drawItemText then starts its text at pX.
        if (item.getIcon() == null) {
            return;
        }
        // The icon is centred vertically in the row.
        pY += (itemHeight / 2);

        if (margin == 4) {
            g.drawImage(item.getIcon(), pX, pY, Graphics.VCENTER | Graphics.LEFT);
        } else {
            // For any margin other than 4, the icon is mirrored: its x is measured back from the
            // right screen edge and anchored on its right side.
            pX = screenWidth - pX;
            g.drawImage(item.getIcon(), pX, pY, Graphics.VCENTER | Graphics.RIGHT);
        }
    }
}
