/*
 * Edits the user's name, phone and e-mail, and switches the application's language and theme. The
 * widgets are created with the instance, and setLabels builds the button panel and fetches their
 * labels; it runs again after a language switch to relabel them. Changing the language loads a new
 * resource bundle at once, and changing the theme applies a palette to ScreenCanvas at once.
 * Pressing a menu button only stores the theme index and returns to the host.
 */
package com.sp.app.forms.support;

import com.sp.app.AppSettings;
import com.sp.app.sobjects.Person;

import lib.com.sp.common.gui.ScreenCanvas;
import lib.com.sp.common.gui.Theme;
import lib.com.sp.common.gui.components.Widget;
import lib.com.sp.common.gui.components.WidgetListener;
import lib.com.sp.common.gui.components.buttons.LeftRightButtonPanel;
import lib.com.sp.common.gui.components.buttons.MenuButton;
import lib.com.sp.common.gui.components.buttons.SelectionListener;
import lib.com.sp.common.gui.components.items.ChoiceItem;
import lib.com.sp.common.gui.components.items.TextInputItem;
import lib.com.sp.common.gui.forms.FormHost;
import lib.com.sp.common.gui.forms.dialog.BaseDialog;
import lib.com.sp.common.lang.LocaleResources;

/**
 * dialog with user details, theme and language settings
 */
public final class SettingsForm extends BaseDialog implements SelectionListener,
  WidgetListener {

  /**
   * Despite being an input item, this shows the application version and is added to the screen
   * only when that version is longer than one character.
   */
  private TextInputItem headerLabel = new TextInputItem(this, (byte) 2);

  private TextInputItem nameField = new TextInputItem(this, (byte) 2);
  private TextInputItem phoneField = new TextInputItem(this, (byte) 2);
  private TextInputItem emailField = new TextInputItem(this, (byte) 2);

  private ChoiceItem languageChoice = new ChoiceItem(this);
  private ChoiceItem themeChoice = new ChoiceItem(this);

  /**
   * create the button panel and label the screen elements
   */
  private void setLabels() {
    // Each call replaces the panel, so a relabel after a language switch also gets a fresh panel
    // with this form as its listener.
    buttons = new LeftRightButtonPanel();
    buttons.setListener((SelectionListener) this);

    headerLabel.setLabel(strings.getMessage(272));

    nameField.setLabel(strings.getMessage(53));

    phoneField.setLabel(strings.getMessage(54));

    // This label and the e-mail label are literals, so they stay the same after a language switch.
    languageChoice.setLabel("My Language:");

    themeChoice.setLabel(strings.getMessage(89));

    emailField.setLabel("E-mail:");
    // State 1 is the text box's e-mail input (TextField.EMAILADDR).
    emailField.setEmailState();
  }

  /**
   * construct dialog using host and title
   * @param parent host object where from this form is called
   * @param title title of form
   */
  public SettingsForm(final FormHost parent, final Person person, final String title, final int style) {
    super(parent, title, style);
    setLabels();

    // The order here must match the theme branches in onAction(Widget): index 0 gives palette 0,
    // up to index 3 for palette 3.
    themeChoice.addChoice("Blue sky");
    themeChoice.addChoice("Orange");
    themeChoice.addChoice("Green pease");
    themeChoice.addChoice("Rock&Roll");
    // initialize colors from settings
    themeChoice.setSelectedIndex(app.getThemeIndex());

    languageChoice.addChoice("English");
    languageChoice.addChoice("Russian");
    languageChoice.addChoice("Latvian");
    languageChoice.addChoice("Lithuanian");
    languageChoice.addChoice("Bulgarian");

    // Only the prefix of the language code is matched; an unknown code keeps the choice's default
    // selection.
    if (app.getLanguageCode().startsWith("en")) {
      languageChoice.setSelectedIndex(0);
    } else if (app.getLanguageCode().startsWith("ru")) {
      languageChoice.setSelectedIndex(1);
    } else if (app.getLanguageCode().startsWith("lv")) {
      languageChoice.setSelectedIndex(2);
    } else if (app.getLanguageCode().startsWith("lt")) {
      languageChoice.setSelectedIndex(3);
    } else if (app.getLanguageCode().startsWith("bg")) {
      languageChoice.setSelectedIndex(4);
    }
    languageChoice.setListener(this);

    themeChoice.setListener(this);

    nameField.setValue(person.getFirstName());
    phoneField.setValue(person.getPhoneNumber());
    // An e-mail starting with "NaN" is shown as an empty e-mail.
    if (person.getEmail().startsWith("NaN")) {
      emailField.setValue("");
    } else {
      emailField.setValue(person.getEmail());
    }
    
    addItem(nameField);
    addItem(phoneField);
    addItem(emailField);
    addItem(languageChoice);
    addItem(themeChoice);
    
    // When present, the version item is appended after the theme choice, at position 5.
    if (app.getVersion() != null) {
      if (app.getVersion().length() > 1) {
        addItem(headerLabel);
        headerLabel.setValue(app.getVersion());
      }
    }

    nameField.setSelected(true);
  }

  public void onAction(final MenuButton button) {
    // Every menu button, whichever it is, stores the theme index and leaves the form.
    app.setThemeIndex((byte) themeChoice.getSelectedIndex());
    goBack();
  }

  /**
   * transfer control to previous form
   */
  private void goBack() {
    app.getDisplay().setCurrent(listener.getDisplayable());
    listener.refresh();
  }

  public void handleEvent(final int eventId, final Object payload) {
    // nothing to do
  }

  /**
   * do something when action occurs from widget
   * @param widget Widget that raised the action
   */
  public void onAction(final Widget widget) {
    // check if language has been changed 
    if (widget == languageChoice) {
      try {
        if (AppSettings.debugEnabled) System.out.println("(lng)->" + languageChoice.getValue());

        // select language by user's option
        if (languageChoice.getValue().startsWith("Russian")) {
          app.setLanguageBundle(new LocaleResources("ru", "Russian", (byte) 2));
        } else if (languageChoice.getValue().startsWith("Latvian")) {
          app.setLanguageBundle(new LocaleResources("lv", "Latvian", (byte) 3));
        } else if (languageChoice.getValue().startsWith("Lithuanian")) {
          app.setLanguageBundle(new LocaleResources("lt", "Lithuanian", (byte) 6));
        } else if (languageChoice.getValue().startsWith("Bulgarian")) {
          app.setLanguageBundle(new LocaleResources("bg", "Bulgarian", (byte) 5));
        } else {
          app.setLanguageBundle(new LocaleResources("en", "English", (byte) 0));
        }
        // reload recourses and texts
        app.getLanguageBundle().loadResources();
        app.getLanguageBundle().loadUserAgent();
        if (AppSettings.debugEnabled) System.out.println("(lng)->" + app.getLanguageBundle().getLanguageName());
        // select other resource
        ScreenCanvas.setApp(app);
        // relabel all items in the new language
        setLabels();
        repaint();
      } catch (Exception e) {
        System.out.println("LoadResources().Exception->");
        e.printStackTrace();
      }
    } else {
      // check if application theme was changed
      if (themeChoice.getSelectedIndex() == 1) {
        ScreenCanvas.setTheme(Theme.forPalette((byte) 1));
      } else if (themeChoice.getSelectedIndex() == 2) {
        ScreenCanvas.setTheme(Theme.forPalette((byte) 2));
      } else if (themeChoice.getSelectedIndex() == 3) {
        ScreenCanvas.setTheme(Theme.forPalette((byte) 3));
      } else {
        ScreenCanvas.setTheme(Theme.forPalette((byte) 0));
      }
    }
  }

}
