/*
 * Abstract Widget subclass used as the common base for button types.
 */
package lib.com.sp.common.gui.components.buttons;

import java.util.Vector;

import lib.com.sp.common.gui.components.Widget;

public abstract class ButtonBase extends Widget {
  public ButtonBase() {
    new Vector(2);
  }
}
