package lib.com.sp.common.gui.forms;

import javax.microedition.lcdui.Displayable;

import com.sp.app.AppSettings;

/**
 * Implemented by any screen that can open another one and be returned to when that screen closes.
 */
public interface FormHost {

    /**
     * Handles an event that occurs with another screen.
     * @param code
     * @param data
     */
    public void handleEvent(int code, Object data);
    
    /**
     * Gets the Displayable associated with this GUI.
     * @return
     */
    public Displayable getDisplayable();
    
    /**
     * Refreshes the Displayable that this GUI represents.
     */
    public void refresh();
    
    /**
     * Gets the application.
     * @return
     */
    public AppSettings getApp();
    
} //...FormHost
