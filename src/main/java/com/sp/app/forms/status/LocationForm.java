package com.sp.app.forms.status;

import com.sp.app.AppSettings;
import com.sp.app.forms.menu.MainMenu;

import lib.com.sp.common.gui.components.buttons.LeftRightButtonPanel;
import lib.com.sp.common.gui.components.buttons.MenuButton;
import lib.com.sp.common.gui.components.buttons.SelectionListener;
import lib.com.sp.common.gui.components.items.TextInputItem;
import lib.com.sp.common.gui.components.items.WrappedText;
import lib.com.sp.common.gui.forms.FormHost;
import lib.com.sp.common.gui.forms.alert.SimpleAlert;
import lib.com.sp.common.gui.forms.dialog.BaseDialog;

/**
 * dialog for entering the location to save
 */
public final class LocationForm extends BaseDialog implements SelectionListener {

  /**
   * Both buttons sit in the panel's location menu; onAction tells them apart by reference, so
   * these instances must be the ones passed to addItem.
   */
  private MenuButton saveButton, cancelButton;

  private TextInputItem locationField;
  private WrappedText addressHint;
  private WrappedText locationHint;


  /**
   * construct dialog using host and title
   * @param parent host object where from this form is called
   * @param title title of form
   */
  public LocationForm(final FormHost parent, final String title) {
    super(parent, title, 5);

    // Placeholder text; the country-code branches below always replace it before the form is
    // shown.
    addressHint = new WrappedText(strings.getMessage(279) + ": Latvia,Riga,Sample,1");
    locationHint = new WrappedText(strings.getMessage(278), app.loadImage("loc_mess.png"));
    saveButton = new MenuButton(strings.getMessage(3));
    cancelButton = new MenuButton(strings.getMessage(27));

    locationField = new TextInputItem(this);

    // create menu buttons
    buttons = new LeftRightButtonPanel();
    buttons.getLeftButton().setLabel(strings.getMessage(25));
    buttons.setListener(this);

    // With the map showing a location the label comes from resources; otherwise fixed English
    // texts replace both the hint and the label.
    if (MainMenu.mapShowsLocation) {
      locationField.setLabel(strings.getMessage(276) + ":");
    } else {
      locationHint.setText("Please input the address of place that you want to save, or set it on the map.");
      locationField.setLabel("Set Location:");
    }

    // example address depends on the country code
    if (app.getCountryCode() == 7) {
      addressHint.setText(strings.getMessage(279) + ": Moscow,Sample,2");
    } else if (app.getCountryCode() == 972) {
      addressHint.setText(strings.getMessage(279) + ": Israel,Jerusalem");
    } else if (app.getCountryCode() == 370) {
      addressHint.setText(strings.getMessage(279) + ": Lithuania,Vilnus,Sample,3");
    } else if (app.getCountryCode() == 359) {
      addressHint.setText(strings.getMessage(279) + ": Bulgaria,Sofia,Sample,4");
    } else if (app.getCountryCode() == 371) {
      addressHint.setText(strings.getMessage(279) + ": Latvia,Riga,Sample,1");
    } else {
      addressHint.setText(strings.getMessage(279) + ": London,Sample str. 5");
    }

    // set location text stored in preferences, or the default one
    if (app.getLocation().getAddress() != null &&
      !app.getLocation().getAddress().startsWith("NaN")) {
      // A stored location starting with "NaN" counts as unset and falls back to the default
      // placeholder.
      locationField.setValue(app.getLocation().getAddress());
    } else {
      locationField.setValue(AppSettings.defaultPlaceholder);
    }

    buttons.addItem(saveButton);
    buttons.addItem(cancelButton);
    addItem(locationHint);
    addItem(addressHint);
    // Item order matters: the field is added third, so index 2 below points at it.
    addItem(locationField);

    // location field is selected initially
    selectedIndex = 2;
    locationField.setSelected(true);
  }

  public void onAction(MenuButton item) {
    if (item == cancelButton) {
      goBack();
      // notify host that editing is cancelled
      listener.handleEvent(68, null);
      return;
    }

    if (item == saveButton) {
      // Values of two characters or fewer after trimming are rejected with an error alert and
      // nothing is stored.
      if (locationField.getValue().trim().length() > 2) {
        // store field value to preferences
        app.getLocation().setAddress(locationField.getValue().trim());
        // remember it as the default location
        AppSettings.defaultPlaceholder = locationField.getValue().trim();
        app.saveData();
        // notify host that location is saved
        listener.handleEvent(67, locationField.getValue().trim());
        // Control returns to the host only after settings are saved and event 67 is sent, so the
        // host sees the new value on refresh.
        goBack();
      } else {
        app.getDisplay().setCurrent(
          new SimpleAlert(this, SimpleAlert.TYPE_ERROR,
          strings.getMessage(45)));
      }
      // The panel is reset on both success and error so a collapsed menu is shown again.
      buttons.reset();
      return;
    }

    // for expanded button evaluate menu navigation first
    if (buttons.getRightButton() == item) {
      // The first press of the right button only expands the menu; a later press falls through to
      // reset it.
      if (!buttons.isExpanded()) {
        buttons.setExpanded(true);
        return;
      }
    } else if (buttons.getLeftButton() == item) {
      if (!buttons.isExpanded()) {
        // The left button closes the dialog without an event only while the menu is collapsed.
        goBack();
      }
    } else {
      // Any other button leaves the panel state untouched.
      return;
    }
    buttons.reset();
  }

  /**
   * return control to the host form
   */
  private void goBack() {
    // Shows the host first and then refreshes it, so the refresh draws onto the visible screen.
    app.getDisplay().setCurrent(listener.getDisplayable());
    listener.refresh();
  }

  public void handleEvent(int eventId, Object payload) {
    // transmit event
    listener.handleEvent(eventId, payload);
  }

  protected void keyReleased(final int key) {
    super.keyReleased(key);
    final int gameKey = translateKey(key);

    // -23 is the select key
    if (buttons.isExpanded() &&
      gameKey == -23) {
      // The select press and release go to the panel only while its menu is expanded.
      buttons.releaseSelect();
    }
    repaint();
  }

  public void keyPressed(final int key) {
    super.keyPressed(key);
    final int gameKey = translateKey(key);

    // -23 is the select key
    if (buttons.isExpanded() &&
      gameKey == -23) {
      buttons.pressSelect();
    }
    repaint();
  }
}
