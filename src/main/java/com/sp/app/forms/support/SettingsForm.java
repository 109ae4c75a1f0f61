package com.sp.app.forms.support;

import com.sp.app.AppSettings;
import com.sp.app.sobjects.Person;

import lib.com.sp.common.gui.BaseCanvas;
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
   * Every text item uses input mode 2.
   */
  private TextInputItem headerLabel = new TextInputItem(this, (byte) 2);

  private TextInputItem firstNameField = new TextInputItem(this, (byte) 2);
  private TextInputItem lastNameField = new TextInputItem(this, (byte) 2);
  private TextInputItem emailField = new TextInputItem(this, (byte) 2);

  private ChoiceItem languageChoice = new ChoiceItem(this);
  private ChoiceItem themeChoice = new ChoiceItem(this);

  /**
   * create the button panel and label the screen elements
   */
  private void selectNext() {
    // Also called after a language change, so it must only relabel items and never add them.
    buttons = new LeftRightButtonPanel();
    buttons.setListener((SelectionListener) this);

    headerLabel.setLabel(resources.getString(272));

    firstNameField.setLabel(resources.getString(53));

    lastNameField.setLabel(resources.getString(54));

    languageChoice.setLabel("My Language:");

    themeChoice.setLabel(resources.getString(89));

    emailField.setLabel("E-mail:");
    // The e-mail field is set to numeric input.
    emailField.setNumericState();
  }

  /**
   * construct dialog using host and title
   * @param parent host object where from this form is called
   * @param title title of form
   */
  public SettingsForm(final FormHost parent, final Person person, final String title, final int style) {
    super(parent, title, style);
    selectNext();

    themeChoice.addChoice("Blue sky");
    themeChoice.addChoice("Orange");
    themeChoice.addChoice("Green pease");
    themeChoice.addChoice("Rock&Roll");
    // initialize colors from settings
    themeChoice.setInputState(app.getThemeIndex());


    if (app.getLocale().startsWith("en")) {
      themeChoice.setInputState(0);
    } else if (app.getLocale().startsWith("ru")) {
      themeChoice.setInputState(1);
    } else if (app.getLocale().startsWith("lv")) {
      themeChoice.setInputState(2);
    } else if (app.getLocale().startsWith("lt")) {
      themeChoice.setInputState(3);
    } else if (app.getLocale().startsWith("bg")) {
      themeChoice.setInputState(4);
    }

    languageChoice.addChoice("English");
    languageChoice.addChoice("Russian");
    languageChoice.addChoice("Latvian");
    languageChoice.addChoice("Lithuanian");
    languageChoice.addChoice("Bulgarian");
    languageChoice.setListener(this);

    themeChoice.setListener(this);

    firstNameField.setValue(person.getFirstName());
    lastNameField.setValue(person.getMiddleName());
    // A prefix starting with "NaN" is shown as an empty e-mail.
    if (person.getPrefix().startsWith("NaN")) {
      emailField.setValue("");
    } else {
      emailField.setValue(person.getPrefix());
    }
    
    addItem(firstNameField);
    addItem(lastNameField);
    addItem(emailField);
    addItem(themeChoice);
    
    // The header item is added only for a message longer than one character.
    if (app.getInfoMessage() != null) {
      if (app.getInfoMessage().length() > 1) {
        addItem(headerLabel);
        headerLabel.setValue(app.getInfoMessage());
      }
    }

    firstNameField.setSelected(true);
  }

  public void onAction(final MenuButton button) {
    // The chosen theme index is stored whichever button is pressed.
    app.setThemeIndex((byte) themeChoice.getSelectedIndex());
    selectPrevious();
  }

  /**
   * transfer control to previous form
   */
  private void selectPrevious() {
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
          // The byte passed to LocaleResources differs from the list position, e.g. Latvian is 3
          // and Bulgarian is 5.
          app.setLanguage(new LocaleResources("ru", "Russian", (byte) 2));
        } else if (languageChoice.getValue().startsWith("Latvian")) {
          app.setLanguage(new LocaleResources("lv", "Latvian", (byte) 3));
        } else if (languageChoice.getValue().startsWith("Lithuanian")) {
          app.setLanguage(new LocaleResources("lt", "Lithuanian", (byte) 6));
        } else if (languageChoice.getValue().startsWith("Bulgarian")) {
          app.setLanguage(new LocaleResources("bg", "Bulgarian", (byte) 5));
        } else {
          // Any unmatched choice falls back to English.
          app.setLanguage(new LocaleResources("en", "English", (byte) 0));
        }
        // reload recourses and texts
        app.getLanguageResources().loadResources();
        if (AppSettings.debugEnabled) System.out.println("(lng)->" + app.getLanguageResources().getLanguageName());
        // select other resource
        resources = app.getLanguageResources();
        // relabel all items in the new language
        selectNext();
        repaint();
      } catch (Exception e) {
        System.out.println("LoadResources().Exception->");
        e.printStackTrace();
      }
    } else {
      // check if application theme was changed
      if (themeChoice.getSelectedIndex() == 1) {
        BaseCanvas.applyTheme(Theme.forIndex((byte) 1));
      } else if (themeChoice.getSelectedIndex() == 2) {
        BaseCanvas.applyTheme(Theme.forIndex((byte) 2));
      } else if (themeChoice.getSelectedIndex() == 3) {
        BaseCanvas.applyTheme(Theme.forIndex((byte) 3));
      } else {
        BaseCanvas.applyTheme(Theme.forIndex((byte) 0));
      }
    }
  }

}
