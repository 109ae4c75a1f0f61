package lib.com.sp.common.gui;

import com.sp.app.AppSettings;

/**
 * Starts the shared screen state: hands the settings and strings, then the theme, to ScreenCanvas
 * and the widgets, and creates the shared progress bar. May be called again once the language
 * bundle is loaded.
 */
public final class GuiManager {
    // application state
    private static AppSettings settings = null;

    // app theme
    private static Theme theme = null;

    // set application state
    public static void setSettings(final AppSettings value) {
        // init hands over whatever is set, so both setters must run first. An unset value reaches
        // ScreenCanvas as null.
        GuiManager.settings = value;
    }

    // set theme
    public static void setTheme(final Theme value) {
        GuiManager.theme = value;
    }

    // init shared state
    public static void init() {
        // The theme must be set before any widget exists, since widget field initializers read it;
        // createProgressBar needs it too.
        ScreenCanvas.setApp(GuiManager.settings);
        ScreenCanvas.setTheme(GuiManager.theme);
        ScreenCanvas.createProgressBar();
    }
}
