/*
 * Edits one report configuration and sends it to the host form as a Key. The constructor builds
 * every widget once, and refreshItems decides which of them are on screen: five fixed items, plus
 * the title and group fields when enableToggle is checked. showRecord fills the widgets from an
 * existing Key and replaces the host. The left button sends a default Key and either opens
 * LocationForm or returns. The other button may first send a Token (event 9) or event 10, and then
 * returns and sends a Key built from the fields.
 */
package com.sp.app.forms.status;

import com.sp.app.forms.menu.MainMenu;
import com.sp.app.sobjects.Icons;
import com.sp.app.sobjects.Key;
import com.sp.app.sobjects.Token;

import lib.com.sp.common.gui.components.Widget;
import lib.com.sp.common.gui.components.WidgetListener;
import lib.com.sp.common.gui.components.buttons.LeftRightButtonPanel;
import lib.com.sp.common.gui.components.buttons.MenuButton;
import lib.com.sp.common.gui.components.buttons.SelectionListener;
import lib.com.sp.common.gui.components.items.ChoiceItem;
import lib.com.sp.common.gui.components.items.CheckItem;
import lib.com.sp.common.gui.components.items.SpinnerItem;
import lib.com.sp.common.gui.components.items.TextInputItem;
import lib.com.sp.common.gui.components.items.WrappedText;
import lib.com.sp.common.gui.forms.FormHost;
import lib.com.sp.common.gui.forms.alert.SimpleAlert;
import lib.com.sp.common.gui.forms.dialog.BaseDialog;
import lib.com.sp.common.utils.GeneralUtils;

/**
 * dialog for configuring reports
 */
public final class ReportForm extends BaseDialog implements SelectionListener,
  WidgetListener {

  /**
   * The selected index of this choice is written as the Key type and also indexes
   * Icons.alertIcons, so the order of the choices must match that icon array.
   */
  private ChoiceItem categoryChoice;
  private CheckItem autoCheck;
  private SpinnerItem periodSpinner;
  private WrappedText descriptionLabel;

  private TextInputItem titleField;
  private ChoiceItem groupChoice;
  private CheckItem enableToggle;

  private MenuButton saveButton;

  /**
   * construct dialog using host and title
   * @param parent host object where from this form is called
   * @param title title of form
   */
  public ReportForm(final FormHost parent, final String title) {
    super(parent, title, 5);
    buttons = new LeftRightButtonPanel();
    saveButton = new MenuButton(strings.getMessage(3));
    buttons.addItem(saveButton);
    // Button presses from the panel arrive at onAction(MenuButton).
    buttons.setListener((SelectionListener) this);

    descriptionLabel = new WrappedText(strings.getMessage(124));

    autoCheck = new CheckItem(this);
    autoCheck.setText(strings.getMessage(117) + ":");

    // The spinner starts at 1 and is limited to 1..30, so byteValue in buildRecord never
    // overflows.
    periodSpinner = new SpinnerItem(this, (byte) 0, new Integer(5));
    periodSpinner.setLabel(strings.getMessage(119) + ":");
    periodSpinner.setSuffix(" " + strings.getMessage(170));
    periodSpinner.setValue(new Integer(1));
    periodSpinner.setMinValue(new Integer(1));
    periodSpinner.setMaxValue(new Integer(30));

    categoryChoice = new ChoiceItem(this);
    categoryChoice.setLabel(strings.getMessage(116) + ":");
    // load choices into combobox
    for (int i = 0; i < MainMenu.intervalOptions.size(); i++) {
      categoryChoice.addChoice((String)MainMenu.intervalOptions.elementAt(i));
    }
    // category item is selected initially
    categoryChoice.setSelected(true);
    // Index 1 is where refreshItems places categoryChoice (descriptionLabel is 0), and
    // refreshItems keeps any index above 0, so this selection survives the first rebuild.
    selectedIndex = 1;
    categoryChoice.setListener(this);

    titleField = new TextInputItem(this);
    groupChoice = new ChoiceItem(this);
    titleField.setLabel(strings.getMessage(98));
    groupChoice.setLabel(strings.getMessage(157));
    titleField.setValue("Report[" + GeneralUtils.formatNow() +"]");
    // load choices into combobox
    for (int i = 0; i < MainMenu.intervalOptions.size(); i++) {
      groupChoice.addChoice((String)MainMenu.intervalOptions.elementAt(i));
    }
    enableToggle = new CheckItem(this);
    enableToggle.setText(strings.getMessage(269));
    enableToggle.setListener(this);

    // load items to the screen
    refreshItems();
    // refreshItems has already set the scroll bar's total and position, and the bar is then
    // switched off.
    scrollBar.setEnabled(false);
  }

  /**
   * key.getType() indexes both the icon array and the choices, so it must be a valid non-negative
   * index; a Key built by buildRecord(false) has type -1.
   */
  public void showRecord(Key key, FormHost listener) {
    this.listener = listener;
    descriptionLabel.setIcon(Icons.alertIcons[key.getType()]);

    // The auto check mirrors the profile track's subtype rather than the Key's subtype, using the
    // same rule as buildRecord: any value above -1 counts as checked.
    if (app.getProfile().getTrack().getSubtype() > -1) {
      autoCheck.setChecked(true);
    } else {
      autoCheck.setChecked(false);
    }

    categoryChoice.setSelectedIndex(key.getType());
    periodSpinner.setValue(new Integer(key.getLevel()));
  }

  public void onAction(final MenuButton button) {
    if (button == buttons.getLeftButton()) {
      buildRecord(false);
      if (!MainMenu.isLocationActive()) {
        // LocationForm gets this dialog's host as its parent, so leaving it returns to the host
        // and not to this dialog.
        app.getDisplay().setCurrent(new LocationForm(listener, strings.getMessage(151)));
      } else {
        // return to the host form
        goBack();
      }
    } else {
      // apply report settings
      try {
        // When the toggle is on, a trimmed non-empty title is required; the Token carries the
        // title, the current time and the group index as its flags.
        if (enableToggle.isChecked()) {
          if (titleField.getValue().trim().length() > 0) {
            final Token token = new Token(titleField.getValue().trim(), System.currentTimeMillis());
            token.setFlags(groupChoice.getSelectedIndex());
            listener.handleEvent(9, token);
            markHidden();
            goBack();
            // The Key from the fields is sent only after the host is shown again and refreshed.
            buildRecord(true);
          } else {
            // With an empty title, only an alert is shown, and no Key or Token is sent.
            app.getDisplay().setCurrent(
              new SimpleAlert(this, SimpleAlert.TYPE_ERROR,
                strings.getMessage(46)));
          }
        } else {
          if (MainMenu.isReporting()) {
            listener.handleEvent(10, null);
          }
          markHidden();
          goBack();
          buildRecord(true);
        }
      } catch (Exception e) {
        // Any exception is printed and swallowed, so the display stays at whatever step had been
        // reached.
        e.printStackTrace();
      }
    }
  }

  /**
   * build key from input fields
   * @param enableReporting take values from the input fields or use defaults
   */
  private void buildRecord(boolean enableReporting) {
    /* create Key from gui elements and pass to the host form */
    final Key key = new Key();
    if (enableReporting) {
      key.setType((byte)categoryChoice.getSelectedIndex());
      // Checked maps to subtype 0 and unchecked to -1, which is the mapping showRecord reads back.
      key.setSubtype(autoCheck.isChecked() ? (byte)0 : (byte)-1);
      key.setLevel(((Integer)periodSpinner.getNumericValue()).byteValue());
    } else {
      // These defaults (type -1, subtype -1, level 1) mark a record whose fields were not applied.
      key.setType((byte)-1);
      key.setSubtype((byte)-1);
      key.setLevel((byte)1);
    }
    listener.handleEvent(12, key);
  }

  /**
   * get host form
   */
  public FormHost getHost() {
    return listener;
  }

  /**
   * transfer control to previous form
   */
  private void goBack() {
    app.getDisplay().setCurrent(listener.getDisplayable());
    listener.refresh();
  }

  public void handleEvent(int eventType, Object payload) {
    // nothing to do
  }

  public void onAction(Widget widget) {
    // Toggling either check rebuilds the item list; any other widget, in practice the category
    // choice, only swaps the description icon.
    if (enableToggle == widget ||
      autoCheck == widget) {
      refreshItems();
    } else {
      descriptionLabel.setIcon(Icons.alertIcons[categoryChoice.getSelectedIndex()]);
    }
    repaint();
  }

  /**
   * renew items on the screen
   */
  private void refreshItems() {
    // For example, with index 4 (the toggle) selected and the toggle checked, the list grows to 7
    // items, the scroll total becomes 7 and the selection stays at 4.
    final int oldIndex = selectedIndex;
    clearItems();
    addItem(descriptionLabel);
    addItem(categoryChoice);
    addItem(autoCheck);
    addItem(periodSpinner);
    addItem(enableToggle);

    if (enableToggle.isChecked()) {
      addItem(titleField);
      addItem(groupChoice);
    }

    if (oldIndex > 0) {
      selectedIndex = oldIndex;
    } else {
      selectedIndex = 0;
    }

    scrollBar.setTotal(items.size());
    scrollBar.setPosition(selectedIndex);
  }
}
