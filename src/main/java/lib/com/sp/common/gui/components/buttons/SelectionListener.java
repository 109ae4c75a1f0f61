/*
 * Callback that receives the MenuButton a SubPanel confirms as the selection.
 */
package lib.com.sp.common.gui.components.buttons;

public interface SelectionListener {
	public void onAction(MenuButton selected);
}
