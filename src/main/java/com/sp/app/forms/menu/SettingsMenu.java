/*
 * Builds the settings menu and acts on the chosen entry by its item id. Some ids open a form or
 * alert here, and others set a flag or the progress bar and send an event code to the parent
 * listener. Any remaining id is forwarded as a generic event carrying that id. The ids given in
 * buildItems, the switch in activateItem and the codes checked in handleEvent must agree. A
 * confirmation alert reports back through handleEvent with code 58, which either resets, saves and
 * exits the application or returns to this menu.
 */
package com.sp.app.forms.menu;

import com.sp.app.forms.alerts.ConfirmAlert;
import com.sp.app.forms.status.LocationForm;
import com.sp.app.forms.support.SettingsForm;
import lib.com.sp.common.gui.components.buttons.LeftRightButtonPanel;
import lib.com.sp.common.gui.components.buttons.MenuButton;
import lib.com.sp.common.gui.components.buttons.SelectionListener;
import lib.com.sp.common.gui.components.frame.TitleBar;
import lib.com.sp.common.gui.components.items.ItemDescriptor;
import lib.com.sp.common.gui.forms.FormHost;
import lib.com.sp.common.gui.forms.alert.SimpleAlert;
import lib.com.sp.common.gui.forms.menu.MenuForm;

/**
 * Settings menu of the application; some items open forms directly and the rest are forwarded to the
 * parent listener.
 */
public final class SettingsMenu extends MenuForm implements SelectionListener {
  
  private MenuButton actionButton = new MenuButton(strings.getMessage(36));
  
  
  public SettingsMenu(FormHost prnt, String tit) {
    super(prnt, tit, 8, (byte) 1);

    TitleBar.setIcon(app.loadImage("app_icon.png"));

    buttonBar = new LeftRightButtonPanel();
    buttonBar.addItem(actionButton);
    buttonBar.setListener(this);

    // Items are built first, and the user-agent value is only read later, when the entry with id 1
    // opens its alert.
    buildItems();
    // load the live event text once if it is not there yet
    if(strings.getUaValue() == null) strings.loadUserAgent();
  }
  
  public final void buildItems() {
    clearItems();

    addItem(new ItemDescriptor(strings.getMessage(125),
                               app.loadImage("set_state.png"),
                               10));
    
    addItem(new ItemDescriptor(strings.getMessage(276),
                               app.loadImage("repmode.png"),
                               4));
    
    addItem(new ItemDescriptor(strings.getMessage(277),
                               app.loadImage("set_sos.png"),
                               5, true));

    addItem(new ItemDescriptor(strings.getMessage(81),
                               app.loadImage("my_info.png"),
                               0));
    
    addItem(new ItemDescriptor(strings.getMessage(71),
                               app.loadImage("lock.png"),
                               9));
    
    addItem(new ItemDescriptor(strings.getMessage(85),
                               app.loadImage("levent.png"),
                               1, true));
    
    // The GPS entry appears only when a GPS name of at least two characters exists and
    // MainMenu.resourcesLoaded is false. Because it may be missing, later entries shift position,
    // which does no harm since activation goes by id, not index.
    if (app.getGpsName() != null && (app.getGpsName().length() > 1) && !MainMenu.resourcesLoaded) {
        addItem(new ItemDescriptor(strings.getMessage(227),
                               app.loadImage("gps.png"),
                               2));
    }

    addItem(new ItemDescriptor(strings.getMessage(228),
                               app.loadImage("sim.png"),
                               3));

    // This label is a literal rather than a looked-up message, so it does not follow the string
    // table.
    addItem(new ItemDescriptor("About",
                               app.loadImage("help.png"),
                               6));
  }
  
  
  public final void onAction(MenuButton src)
  {
    if((src == actionButton) && (!progressBar.isVisible())) {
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
    // While the progress bar shows, no entry is acted on, yet the form is still repainted below.
    if(!progressBar.isVisible())
    {
      switch(id)
      {
        case 0 :
          app.getDisplay().setCurrent(new SettingsForm(this, app.getProfile(), strings.getMessage(81), 5));
          break;
        case 6:
          final StringBuffer aboutSb = new StringBuffer();
          // Name and version are read from the MIDlet's application properties at run time, so the
          // alert follows the installed descriptor without code changes.
          aboutSb.append(app.getMidlet().getAppProperty("MIDlet-Name"));
          aboutSb.append("\n");
          aboutSb.append("Version ");
          aboutSb.append(app.getMidlet().getAppProperty("MIDlet-Version"));
          aboutSb.append("\n");
          aboutSb.append("Share your social mapping experience with your friends.");
          aboutSb.append("\n");
          aboutSb.append("\n");
          aboutSb.append("Developed by Sample Studio");
          aboutSb.append("\n");
          aboutSb.append("\u00a9 2009 Example Inc.");
          aboutSb.append("\n");
          aboutSb.append("www.company.example");
          app.getDisplay().setCurrent(new SimpleAlert(this,
                                           "About",
                                           aboutSb.toString(),
                                           app.loadImage("Midlet.png"),
                                           1));
          break;
        case 1:
          // Showing the progress bar here blocks further activation until it is hidden again.
          progressBar.setVisible(true);
          app.getDisplay().setCurrent(new SimpleAlert(this,
                                           strings.getMessage(26),
                                           strings.getUaValue(),
                                           null,
                                           false));
          break;
        case 3:
          // The last argument matches the action code that handleEvent of this form checks for.
          app.getDisplay().setCurrent(new ConfirmAlert(this,
                                            strings.getMessage(228),
                                            strings.getMessage(251),
                                            app.loadImage("renew.png"),
                                            58));
          break;
        case 2:
          progressBar.setVisible(true);
          listener.handleEvent(38, null);
          break;
        case 4:
          MainMenu.mapShowsLocation = true;
          app.getDisplay().setCurrent(new LocationForm(this, strings.getMessage(151)));
          break;
        case 5:
          listener.handleEvent(60, null);
          break;
        default:
          // Reached for ids 10 and 9, which have no case of their own; the parent receives event
          // 53 with the id boxed as an Integer.
          listener.handleEvent(53, new Integer(id));
      } 
    }
    this.repaint();
  }

  private void goBack()
  {
    this.markHidden();
    app.getDisplay().setCurrent(listener.getDisplayable());
    listener.refresh();
  }

  public final void handleEvent(int action, Object data)
  {
    // answer of the renew confirmation: exit the application when accepted
    if(action == 58)
    {
      // data must be a Boolean here; a null or another type would throw before either branch runs.
      boolean selected = ((Boolean)data).booleanValue();
      if(selected)
      {
        // The settings are reset and saved before notifyDestroyed, because the MIDlet may be
        // ended right after that call.
        app.resetDefaults();
        app.saveData();
        app.getMidlet().notifyDestroyed();
      }
      else
        app.getDisplay().setCurrent(this);
    }
    else
      listener.handleEvent(action, data);
  }

}
