/*
 * Shows one page of messages as a scrolling list and turns buttons, keys and returned events into
 * actions on the selected message. The constructor builds the button bar, and setItems rebuilds it
 * along with the title's paging arrows and labels, using static paging state shared by every
 * instance. Button actions open alerts or other forms, and their answers come back through
 * handleEvent under the codes passed to them (34, 37, -11); handleEvent then forwards the current
 * message to the listener. keyPressed shifts the page offset by 30 and asks the listener for the
 * neighbouring page. paintItem draws each row as text plus an icon.
 */
package com.sp.app.forms.messages;

import com.sp.app.AppSettings;
import com.sp.app.forms.alerts.ConfirmAlert;
import com.sp.app.forms.bookmarks.BookmarkList;
import com.sp.app.forms.menu.MainMenu;
import com.sp.app.forms.menu.MessagesMenu;
import com.sp.app.sobjects.Message;
import com.sp.app.sobjects.Person;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lib.com.sp.common.gui.components.buttons.LeftRightButtonPanel;
import lib.com.sp.common.gui.components.buttons.MenuButton;
import lib.com.sp.common.gui.components.buttons.SelectionListener;
import lib.com.sp.common.gui.forms.FormHost;
import lib.com.sp.common.gui.forms.alert.SimpleAlert;
import lib.com.sp.common.gui.forms.list.ScrollItemList;
import lib.com.sp.common.utils.GeneralUtils;

public final class MessagesForm extends ScrollItemList
  implements SelectionListener
{
  /**
   * Each button is created once per form and re-added by setItems, so the identity comparisons in
   * onAction keep matching.
   */
  private MenuButton selectButton = new MenuButton(strings.getMessage(237)),
                     replyButton = new MenuButton(strings.getMessage(244)),
                     askButton = new MenuButton(strings.getMessage(10)),
                     locateButton = new MenuButton(strings.getMessage(190)),
                     addContactButton = new MenuButton(strings.getMessage(223));

  /**
   * Static, so the page position outlives any one form. It is the zero-based index of the first
   * message on the page, moved in steps of 30 by keyPressed.
   */
  private static int pageOffset = 0;
  /**
   * While this stays 0, setItems leaves the title's arrows, labels and text untouched.
   */
  private static int totalCount = 0;
  private static int pageSize = 0;

  public static void setTotalCount(int count) {
    totalCount = count;
  }

  public static void setPageSize(int size) {
    pageSize = size;
  }

  public MessagesForm(FormHost parent, String title)
  {
    super(parent, title);

    margin = 4;
    selectedIndex = 0;

    buttonBar = new LeftRightButtonPanel();
    buttonBar.addItem(selectButton);
    buttonBar.addItem(replyButton);
    buttonBar.addItem(addContactButton);
    buttonBar.addItem(askButton);
    buttonBar.addItem(locateButton);
    buttonBar.setListener(this);

    font = theme.getLabelFont();
    // One row holds two text lines plus the top margin; drawMessageRow puts its second line at
    // topMargin plus one font height.
    itemHeight = topMargin + 2 * font.getHeight();
  }

  /**
   * Call setTotalCount and setPageSize first: the title text and paging arrows are computed here
   * from those static values.
   */
  public final void setItems(Vector vector)
  {
    super.setItems(vector);

    if (totalCount > 0) {
      if (pageOffset == 0) {
        title.setLeftButton(false);
      }
      else {
        title.setLeftButton(true);
      }

      // The right-arrow test uses the fixed step of 30. With offset 30 and total 75, 60 < 75 shows
      // the arrow; with offset 60, 90 < 75 fails and hides it.
      if (pageOffset + 30 < totalCount)
        title.setRightButton(true);
      else {
        title.setRightButton(false);
      }
        // With offset 30, pageSize 30 and total 75, the title reads "31 - 60 of 75".
        setTitle((pageOffset + 1) + " - " + (pageOffset + pageSize) + " of " + totalCount);

      // The left label holds the one-based index just past this page. With the numbers above, 61 <
      // 75 gives "61"; at offset 60 the test 91 < 75 fails and clears the label.
      if (pageOffset + pageSize + 1 < totalCount)
        title.setLeftLabel(""+(pageOffset + pageSize + 1));
      else
        title.setLeftLabel(null);
        
      // The right label shows the raw offset, for example "30", and is cleared on the first page.
      if (pageOffset > 0)
        title.setRightLabel(""+(pageOffset));
      else
        title.setRightLabel(null);
    }

    // Buttons are re-added only when the page has items, so an empty page leaves no message
    // buttons in the bar.
    buttonBar.clear();

    if (items.size() > 0) {
      // Keeps the selection inside the new page. An index of 12 on a 5-item page becomes 0.
      if (selectedIndex > items.size() - 1)
        selectedIndex = 0;

      buttonBar.addItem(selectButton);
      buttonBar.addItem(replyButton);
      buttonBar.addItem(addContactButton);
      buttonBar.addItem(askButton);
      buttonBar.addItem(locateButton);
    }
  }

  protected final void showNotify()
  {
    super.showNotify();

    // Collapses the bar each time the form is shown again.
    buttonBar.reset();
  }

  private Message currentMessage()
  {
    // Depends on selectedIndex being a valid position in items; setItems resets it when the page
    // shrinks.
    return (Message)items.elementAt(selectedIndex);
  }

  /**
   * @param button MenuButton
   */
  public final void onAction(MenuButton button)
  {
    // Reply builds the three-element detail the composer loads: a "u"-prefixed recipient id, a
    // display name, and "Re:" followed by the original text.
    if (button == replyButton) {
      if (currentMessage() != null) {

        Person p = MainMenu.findFriend(currentMessage().getContactId());
        
        String name = null;
        String contactId = null;

        // A known friend supplies the first name and serial number. Otherwise the message's
        // caption and contact id are used.
        if (p != null) {
          name = p.getFirstName();
          contactId = "u" + p.getSerialNumber();
        }
        else {
          name = currentMessage().getCaption();
          contactId = "u" + currentMessage().getContactId();
        }

        if (contactId.length() < 1) {
          app.getDisplay().setCurrent(
              new SimpleAlert(this, SimpleAlert.TYPE_ERROR,
              strings.getMessage(245))
          );
        }
        else {
          String[] detail = new String[3];

          detail[0] = contactId;
          detail[1] = name;
          detail[2] = "Re:" + currentMessage().getText();

          // The parent is set before loading so that the composer's parent is this form.
          MainMenu.messageComposer.setParent(this);
          MainMenu.messageComposer.loadMessage(detail);
          
          app.getDisplay().setCurrent(MainMenu.messageComposer);
        }
      }
      else {
        app.getDisplay().setCurrent(
            new SimpleAlert(this, SimpleAlert.TYPE_ERROR,
            strings.getMessage(136))
        );
      }

      // Every action branch resets the bar afterwards, collapsing the menu.
      buttonBar.reset();
    }
    else if (button == addContactButton) {
      // Only an unknown sender becomes a new Person, built from the contact id and caption and
      // raised as event 65 after this form is recorded as MainMenu.activeForm. A known friend
      // instead gets an error alert beginning with their phone number.
      Person person = MainMenu.findFriend(currentMessage().getContactId());

      if (person == null) {
        person = new Person();

        person.setSerialNumber(currentMessage().getContactId());
        person.setFirstName(currentMessage().getCaption());

        MainMenu.activeForm = this;
        listener.handleEvent(65, person);
      }
      else {
        app.getDisplay().setCurrent(
            new SimpleAlert(this, SimpleAlert.TYPE_ERROR,
            person.getPhoneNumber() + " " + strings.getMessage(94)
            )
            );

      }

      buttonBar.reset();
    }
    else if (button == locateButton) {
      if (currentMessage() != null) {
        Person p = MainMenu.findFriend(currentMessage().getContactId());

        // For a known friend, the generic third phrase is replaced by the friend's first name. The
        // ConfirmAlert carries code 37, which handleEvent treats as the answer.
        String question = strings.getMessage(189) + " " + strings.getMessage(190) + " " + strings.getMessage(207);
        if (p != null)
          question = strings.getMessage(189) + " " + strings.getMessage(190) + ": " + p.getFirstName();

        app.getDisplay().setCurrent(
            new ConfirmAlert(this,
            strings.getMessage(198),
            question,
            app.loadImage("al_quest.png"),
            37
            )
        );

      }
      else {
        app.getDisplay().setCurrent(
            new SimpleAlert(this, SimpleAlert.TYPE_ERROR,
            strings.getMessage(136))
        );
      }

      buttonBar.reset();
    }
    else if (button == askButton) {
      if (currentMessage() != null) {
        Person p = MainMenu.findFriend(currentMessage().getContactId());

        // Same pattern as locate, with code 34 routed back through handleEvent.
        String question = strings.getMessage(189) + " " + strings.getMessage(208);
        if (p != null)
          question = strings.getMessage(189) + " " + strings.getMessage(209) + ": " + p.getFirstName();

          app.getDisplay().setCurrent(
              new ConfirmAlert(this,
              strings.getMessage(199), question,
              app.loadImage("al_quest.png"),
              34
              )
        );

      }
      else {
        app.getDisplay().setCurrent(
            new SimpleAlert(this, SimpleAlert.TYPE_ERROR,
            strings.getMessage(136))
        );
      }

      buttonBar.reset();
    }
    else if (button == selectButton) {
      // The bar is reset before the viewer opens, so it is not left expanded.
      buttonBar.reset();
      openSelected();
    }
    else if (buttonBar.getRightButton() == button) {
      // The right soft button toggles the expanded menu.
      if (!buttonBar.isExpanded()) {
        buttonBar.setExpanded(true);
      }
      else {
        buttonBar.reset();
      }
    }
    else if (buttonBar.getLeftButton() == button) {
      // The left soft button leaves the form only when the menu is collapsed; when expanded it
      // just collapses it.
      if (!buttonBar.isExpanded())
        goBack();
      buttonBar.reset();
    }
  }

  /**
   * Scans the page for messages whose id matches and picks a viewer for each match. With no
   * location and no long attachment, a message with data opens the catalog and one without opens
   * the labels viewer. Otherwise, find-me or SOS messages open the map, "Where you are?" asks via
   * code -11, data opens the catalog, and a missing location shows nothing. Every other case falls
   * through to the labels viewer.
   */
  public final void showMessageViewer(long messageId)
  {
    if (AppSettings.debugEnabled)
      AppSettings.Logger.appendLog("showMessageViewer(mid)->" + messageId);

    // Any exception raised while choosing or opening a viewer is printed and swallowed, leaving
    // the current screen as it was.
    try {
      for (int i = 0; i < items.size(); i++)
      {
        Message msg = (Message)items.elementAt(i);
        // A match also updates the overlay's message index before its viewer is chosen.
        if (msg.getMessageId() == messageId) {
          // select message
          MainMenu.overlay.setMessageIndex(i);
        }
        else
          continue;

        if (msg.findLocation() == null &&
            msg.findLongAttachment() == -1) {
          if (msg.findData() != null) {
            MessagesMenu.messageCatalog.showMessage(this, msg, 36);
            app.getDisplay().setCurrent(MessagesMenu.messageCatalog);

            continue;
          }
        }
        else {
          // Find-me and SOS messages are matched by category or by text prefix. The map is opened
          // for the current selection, not for msg, so it relies on the overlay and
          // selectedIndex pointing at the same entry.
          if (msg.getCategory() == Message.KIND_FIND_ME ||
              msg.getCategory() == Message.KIND_SOS ||
              msg.getText().startsWith("Find Me") ||
              msg.getText().startsWith("SOS"))
          {
            String request = String.valueOf(currentMessage().getContactId());
            if (currentMessage().findLocation() != null) {
              MainMenu.mapForm.setParent(this);
              listener.handleEvent(36,
                                   currentMessage().findLocation().toGisItem());
            }
            continue;
          }
          else if (msg.getText().startsWith("Where you are?")) {
            app.getDisplay().setCurrent(
                new ConfirmAlert(this,
                                 strings.getMessage(178),
                                 msg.getCaption() + "\n" +
                                 strings.getMessage(181) + ".\n" +
                                 strings.getMessage(180) + "?",
                                 app.loadImage("where.png"),
                                 -11
            )
            );
            continue;
          }
          else if (msg.findData() != null) {
            MessagesMenu.messageCatalog.showMessage(this, msg, 36);
            app.getDisplay().setCurrent(MessagesMenu.messageCatalog);

            continue;
          }
          else if (msg.findLocation() == null)
            continue;
        }

        // Reached only by the two fall-through cases; each continue above skips this line.
        MessagesMenu.messageLabels.showMessage(this, msg, 36);
        app.getDisplay().setCurrent(MessagesMenu.messageLabels);
      }

      // Runs after the scan.
      Runtime.getRuntime().gc();

    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }

  }

  protected final void paint(Graphics g)
  {
    super.paint(g);
  }

  private void goBack() {
    // Returns the display to the listener's screen, then asks the listener to refresh.
    app.getDisplay().setCurrent(listener.getDisplayable());
    listener.refresh();
  }

  /**
   * Receives answers from alerts and events from child screens. Codes 34, 37 and -11 carry a
   * Boolean confirmation; each acts only on true and shows this form again either way. Other known
   * codes are passed to the listener unchanged, and unknown codes only redisplay this form.
   */
  public final void handleEvent(int event, Object data)
  {
    if (AppSettings.debugEnabled)
      AppSettings.Logger.appendLog("processEvent(event)->" + event);

    if (event == 25) {
      listener.handleEvent(event, data);
    }
    else if (event == 34) {
      Boolean valid = (Boolean)data;
      if (valid.booleanValue()) {
        // The progress bar is shown before the request is forwarded.
        progressBar.setVisible(true);
        // The note is set before the message is handed to the listener.
        currentMessage().setNote("this");
        listener.handleEvent(34, currentMessage());
      }

      app.getDisplay().setCurrent(this);
    }
    else if (event == 37) {
      // locate person
      Boolean valid = (Boolean)data;
      if (valid.booleanValue()) {
        progressBar.setVisible(true);
        Person p =
            MainMenu.findFriend(currentMessage().getContactId());
        // A sender who is not a friend is blocked by the message's contact id.
        if (p == null) {
          p = new Person();
          p.setSerialNumber(currentMessage().getContactId());
        }

          listener.handleEvent(37, p);
      }

      app.getDisplay().setCurrent(this);
    }
    else if (event == -11) {
      Boolean valid = (Boolean)data;
      if (valid.booleanValue()) {
        // send my location to the asker as a Find Me
        listener.handleEvent(26, "u" + currentMessage().getContactId());
      }

      app.getDisplay().setCurrent(this);
    }
    else if (event == 41) {
      // Records this form as the active one before forwarding, as the add-contact action does.
      MainMenu.activeForm = this;
      listener.handleEvent(event, data);
    }
    else if (event == 14) {
      listener.handleEvent(event, data);
    }
    else if (event == 65) {
      listener.handleEvent(event, data);
    }
    else if (event == 27) {
      // Share from a viewer: the picked "u1,u2" becomes the note of the copy the viewer stored
      BookmarkList.selectedItem.setNote((String)data);
      listener.handleEvent(event, BookmarkList.selectedItem);
    }
    else {
      app.getDisplay().setCurrent(this);
    }

    return;
  }

  /**
   * The catalog refresh and the list refresh are independent. The list refreshes and repaints only
   * when the labels viewer is not shown, so it also refreshes while the catalog is on screen.
   */
  public final void refresh()
  {
    if (MessagesMenu.messageCatalog.isShown())
      MessagesMenu.messageCatalog.refresh();

    if (MessagesMenu.messageLabels.isShown()) {
      MessagesMenu.messageLabels.refresh();
    }
    else {
      super.refresh();
      repaint();
    }
  }

  private void openSelected() {
    // A negative index means nothing is selected; nothing happens in that case.
    if (selectedIndex > -1) {
      MainMenu.overlay.setMessageIndex(selectedIndex);
      markSelection();

      // When allEncoded() is true the message opens locally through showMessageViewer. Otherwise
      // event 35 passes it to the listener.
      if (currentMessage().allEncoded()) {
        showMessageViewer(currentMessage().getMessageId());
      }
      else {
        listener.handleEvent(35, currentMessage());
      }
    }
  }

  /**
   * Leaves exactly one message flagged, the selected one, through the selected flag. Every other
   * item on the page is cleared.
   */
  private void markSelection()
  {
    // Each item's selected flag is rewritten on every call, so a flag left from an earlier
    // selection is cleared.
    for (int i = 0; i < items.size(); i++) {
      Message msg = (Message)items.elementAt(i);

      if (i != selectedIndex) {
        msg.setSelected(false);
      }
      else {
        msg.setSelected(true);
      }
    }
  }

  protected final void keyPressed(int keyCode)
  {
    // The key is translated first so that the base list and the paging tests below see the same
    // code.
    int wrappedKeyCode =
        translateKey(keyCode);

    super.keyPressed(wrappedKeyCode);

    // Paging only acts while the matching title arrow is on. pageOffset moves before the request,
    // so the setItems that follows sees the new offset: from offset 30, left gives 0 and sends the
    // first message's id with event 33.
    if (title.isLeftButton() &&
        wrappedKeyCode == -2) {
      pageOffset -= 30;
      
      String arg = String.valueOf( ((Message)items.elementAt(0)).getMessageId() );

      listener.handleEvent(33, arg);
    }
    else if (title.isRightButton() &&
             wrappedKeyCode == -5) {
      // Right paging sends the last message's id with event 32, so the listener can continue after
      // it.
      pageOffset += 30;

      String arg = String.valueOf( ((Message)items.elementAt(items.size() - 1)).getMessageId() );
      listener.handleEvent(32, arg);
    }
    else if (wrappedKeyCode == -23) {
      // Code -23 presses select on the button bar; keyReleased releases it.
      buttonBar.pressSelect();
    }

    repaint();
  }

  protected final void keyReleased(int keyCode)
  {
    int wrappedKeyCode = translateKey(keyCode);
    // Releases go to the bar so pressed buttons return to their normal state.
    if (wrappedKeyCode == -22) {
      buttonBar.releaseLeft();
    }
    else if (wrappedKeyCode == -21) {
      buttonBar.releaseSelect();
    }

    if (wrappedKeyCode == -23) {
      buttonBar.releaseSelect();
    }

    repaint();
  }

  public final void paintItem(Graphics g, Object data, int x, int y, boolean isSelected)
  {
    Message msg = (Message)data;
    int lineHeight = font.getHeight();

    // Rows are indented 7 pixels before the text and icon are placed.
    x += 7;

    // The row is drawn first. A selected row's highlight fills the strip left of its text, and the
    // icon is then drawn on top of it.
    drawMessageRow(g, msg, x, y, isSelected);
    drawMessageIcon(g, msg, x, y);
  }

  private void drawMessageRow(Graphics g, Message msg,
                              int x, int y,
                              boolean isSelected)
  {
    g.setFont(font);

    int textAnchor;

    g.setColor(theme.getTextColor());

    textAnchor       = margin;
    // With margin 4, which equals Graphics.LEFT, the anchor becomes LEFT | TOP.
    textAnchor       |= Graphics.TOP;

    int secondLineHeight = topMargin + font.getHeight();

    // The value -1000 marks a reset scroller. The first row drawn after a reset zeroes the shared
    // count and stores where the scrolling text starts: x plus icon width plus 5.
    if (ScrollItemList.scrollOffset == -1000) {
      ScrollItemList.scrollCount = 0;
      ScrollItemList.scrollOffset = x + (msg.getIcon() != null ? msg.getIcon().getWidth() : 0) + 5;
    }

      // A selected row shows the text on line one and a scrolling caption and date on line two. An
      // unselected row shows only the text, in bold once its updated time is positive.
      if (msg.getIcon() != null) {
        if (isSelected) {
          g.drawString(msg.getText(),
                       x + msg.getIcon().getWidth() + 5, y,
                       textAnchor);

          // For example, with content width 240, x of 7 and a 16-pixel icon, the width is 240 - 7
          // + 16 + 5 - 1 = 253.
          int bigWidth = getContentWidth() - x + msg.getIcon().getWidth() + 5 - 1;

          drawScrollingText(g, font,
                            strings.getMessage(229)
                            +
                            ": " + msg.getCaption() + " - " +
                            GeneralUtils.formatDateTime(
                                msg.getCreatedTime()),
                            x + msg.getIcon().getWidth() + 5, y + secondLineHeight,
                            bigWidth,
                            textAnchor);

          // The highlight is painted after the text and covers only columns 0 up to where the text
          // starts, so it does not cover the text.
          g.setColor(theme.getHighlightColor());
          g.fillRect(0, y,
                     x + msg.getIcon().getWidth() + 5,
                     itemHeight);
        }
        else {
          if (msg.getUpdatedTime() > 0L) {
            g.setFont(theme.getBoldFont());
          }
          else {
            g.setFont(theme.getLabelFont());
          }

          // Unselected rows with an icon draw their text 2 pixels lower than the other row cases.
          g.drawString(msg.getText(),
                       x + msg.getIcon().getWidth() + 5,
                       y + 2,
                       textAnchor);

        }
      }
      else {
        if (isSelected) {
          g.drawString(msg.getText(),
                       x, y,
                       textAnchor);

          int bigWidth = getContentWidth() - x + 5 - 1;

          drawScrollingText(g, font,
                            (msg.getCaption() + " - " +
                             GeneralUtils.formatDateTime(
                                msg.getCreatedTime())),
                            x + 5, y + secondLineHeight,
                            bigWidth,
                            textAnchor);

          g.setColor(theme.getHighlightColor());
          g.fillRect(0, y,
                     x + 5,
                     itemHeight);
        }
        else {
          if (msg.getUpdatedTime() > 0L) {
            g.setFont(theme.getBoldFont());
          }
          else {
            g.setFont(theme.getLabelFont());
          }

          g.drawString(msg.getText(),
                       x,
                       y,
                       textAnchor);

        }
      }
  }

  private void drawMessageIcon(Graphics g, Message msg, int itemX, int itemY) {
    int lineHeight = itemHeight;

    // The icon is centred vertically on half the row height.
    int previewImageY = itemY + (lineHeight / 2);

    // The location-kind icon is the default, and its size is used for badge placement even after
    // the icon is replaced.
    Image typeIcon =
        Message.kindIcons[Message.KIND_LOCATION];
    int typeIconHeight = typeIcon.getHeight();
    int typeIconWidth = typeIcon.getWidth();

    // Only messages with a positive updated time switch to their own icon. Those with 0 keep the
    // location icon and also get the warning badge.
    if (msg.getUpdatedTime() > 0L) {
      typeIcon = msg.getIcon();
    }
    // A message without an icon draws none; drawMessageRow then starts its text at itemX.
    if (typeIcon == null) {
      return;
    }

    // With margin 4 the icon is left-aligned at itemX. Otherwise it is right-aligned against
    // screenWidth - itemX.
    if (margin == 4) {
      g.drawImage(typeIcon,
                  itemX, previewImageY,
                  Graphics.VCENTER + Graphics.LEFT);

      if (msg.getUpdatedTime() == 0L) {
        // The badge's bottom-right corner sits at the default icon's right edge and lower
        // half-height: itemX + width, centre + height / 2.
        g.drawImage(app.loadImage("warning.png"), itemX + typeIconWidth, previewImageY + typeIconHeight / 2,
                    Graphics.BOTTOM + Graphics.RIGHT);
      }
    }
    else {
      g.drawImage(typeIcon,
                  screenWidth - itemX, previewImageY,
                  Graphics.VCENTER + Graphics.RIGHT);

      if (msg.getUpdatedTime() == 0L) {
        g.drawImage(app.loadImage("warning.png"), itemX + typeIconWidth, previewImageY + typeIconHeight / 2,
                    Graphics.BOTTOM + Graphics.LEFT);
      }
    }
  }
}
