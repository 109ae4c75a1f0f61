/*
 * Callback that receives the widget whose action fired.
 */
package lib.com.sp.common.gui.components;

public interface WidgetListener {
    void onAction(Widget widget);
}
