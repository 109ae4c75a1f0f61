package com.sp.app.forms.support;

import java.util.Vector;

import lib.com.sp.common.gui.components.buttons.LeftRightButtonPanel;
import lib.com.sp.common.gui.components.buttons.MenuButton;
import lib.com.sp.common.gui.components.items.ItemDescriptor;
import lib.com.sp.common.gui.forms.FormHost;
import lib.com.sp.common.gui.forms.list.ItemListForm;

/**
 * dialog with a selectable list of countries
 */
public final class UnitListForm extends ItemListForm {

  private MenuButton selectButton;

  /**
   * construct dialog using host and title
   * @param parent host object where from this form is called
   * @param title title of form
   */
  public UnitListForm(final FormHost parent, final String title) {
    super(parent, title);
    selectButton = new MenuButton(strings.getMessage(3));

    // create screen elements
    buttonBar = new LeftRightButtonPanel();
    buttonBar.setLeftLabel(strings.getMessage(4));
    buttonBar.addItem(selectButton);
    buttonBar.setListener(this);

    // The capacity of 5 is only the starting size; the Vector grows with the country count.
    final Vector items = new Vector(5);

    // load items
    for (int i = 0; i < strings.getCountryCount(); i++) {
      // Each entry keeps its country index, and the label reads "(code) name".
      items.addElement(new ItemDescriptor("(" + strings.getCountryCode(i) + ") " + strings.getCountryName(i), null, i));
    }
    setItems(items);

    int current;
    // An unknown country code selects the first entry.
    if ((current = strings.indexOfCode(app.getCountryCode())) < 0) {
      current = 0;
    }
    // set current position
    setSelectedIndex(current);
  }

  public void onAction(MenuButton btn) {
    if (btn == selectButton) {
      // pass selected index to the host
      listener.handleEvent(62, new Integer(getSelectedIndex()));
    }
    closeForm();
  }

  protected void keyPressed(final int key) {
    super.keyPressed(key);
    final int gameKey = translateKey(key);
    // -23 is the select key
    if (gameKey == -23) {
      // pass selected index to the host
      listener.handleEvent(62, new Integer(getSelectedIndex()));
      // The select key sends the same event as the select button and closes the form.
      closeForm();
    }
    repaint();
  }

  public void handleEvent(int event, Object object) {
    // nothing to do
  }

  private void closeForm() {
    markHidden();
    // return to the host form
    app.getDisplay().setCurrent(listener.getDisplayable());
    listener.refresh();
  }
}
