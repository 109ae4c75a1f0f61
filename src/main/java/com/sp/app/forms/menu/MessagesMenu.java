/*
 * Shows a three-entry menu whose entries are passed back to the parent form host by item id
 * instead of being handled here. The action button activates the highlighted entry and the left
 * button returns to the parent. Both paths set MainMenu.activeForm so the main menu knows which
 * form is current. Every event this form receives goes on unchanged to its listener.
 */
package com.sp.app.forms.menu;

import com.sp.app.forms.messages.MessageDetailForm;
import com.sp.app.forms.messages.MessageImageCanvas;
import lib.com.sp.common.gui.components.buttons.LeftRightButtonPanel;
import lib.com.sp.common.gui.components.buttons.MenuButton;
import lib.com.sp.common.gui.components.buttons.SelectionListener;
import lib.com.sp.common.gui.components.frame.TitleBar;
import lib.com.sp.common.gui.components.items.ItemDescriptor;
import lib.com.sp.common.gui.forms.FormHost;
import lib.com.sp.common.gui.forms.menu.MenuForm;

public final class MessagesMenu extends MenuForm implements SelectionListener {
  /**
   * Created during field initialisation, before the constructor adds it to the button bar, so
   * onAction can compare the event source with it by identity.
   */
  private MenuButton actionButton = new MenuButton(strings.getMessage(36));

  /**
   * Static, so one canvas and one detail form are built when the class loads and are shared by
   * every instance.
   */
  public static final MessageImageCanvas messageCatalog = new MessageImageCanvas();
  public static final MessageDetailForm messageLabels = new MessageDetailForm();

  public MessagesMenu(FormHost prnt, String tit) {
    super(prnt, tit, 8, (byte) 1);

    TitleBar.setIcon(app.loadImage("app_icon.png"));

    buttonBar = new LeftRightButtonPanel();
    buttonBar.addItem(actionButton);
    buttonBar.setListener(this);

    buildItems();
  }

  private void buildItems() {
    clearItems();

    addItem(new ItemDescriptor(strings.getMessage(188),
                               app.loadImage("txt_mes.png"),
                               19, true));
    
    addItem(new ItemDescriptor(strings.getMessage(238),
                               app.loadImage("msg_in.png"),
                               20));

    addItem(new ItemDescriptor(strings.getMessage(91),
                               app.loadImage("loc_mess.png"),
                               7));
  }
  
  /**
   * Relies on the unread entry being the second item added by buildItems. For cnt 3 its text
   * becomes the base label followed by "(3)", while zero or a negative count restores the plain
   * label.
   */
  public final void setUnreadCount(int cnt) {
    if (cnt > 0) {
        getItem(1).setText(strings.getMessage(238) + "(" + cnt + ")");
    } else {
        getItem(1).setText(strings.getMessage(238));
    }
  }
  

  ////////////////////////////////////////////////
  ////////////////// EVENT HANDLERS //////////////
  ////////////////////////////////////////////////
  public final void onAction(MenuButton src)
  {
    if((src == actionButton) && (!progressBar.isVisible())) {
      // Passes the item's id rather than its list index, so the parent receives the id given in
      // buildItems.
      this.activateItem(getItem(getSelectedIndex()).getId());
    }
    else if(buttonBar.getLeftButton() == src)
      this.goBack();
  }

  public final void refresh()
  {
    super.refresh();
  }

  ////////////////////////////////////////////////
  ////////////////// UTILITIES ///////////////////
  ////////////////////////////////////////////////
  private void activateItem(int id)
  {
    if(!progressBar.isVisible())
    {
    	MainMenu.activeForm = this;
        listener.handleEvent(53, new Integer(id));
    }
    this.repaint();
  }

  private void goBack()
  {
    MainMenu.activeForm = this.listener;
    
    this.markHidden();
    app.getDisplay().setCurrent(listener.getDisplayable());
    listener.refresh();
  }

  public final void handleEvent(int action, Object data)
  {
    listener.handleEvent(action, data);
  }

}
