/*
 * Abstract base canvas for the app's screens, holding static state that all screens share: the
 * screen size, application settings, strings, theme, progress bar and the marquee or banner drawn
 * in the title strip. A static initialiser detects the handset platform by probing for vendor
 * classes. translateKey uses that result to map raw key codes onto one set of command and
 * game-action codes. setApp and setTheme must run before anything reads strings or theme, because
 * createProgressBar, the content-size methods and paintBanner dereference them. Each instance
 * tracks whether it is shown through showNotify, hideNotify and markHidden.
 */
package lib.com.sp.common.gui;

import com.samsung.util.LCDLight;
import com.sp.app.AppSettings;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import lib.com.sp.common.gui.components.Widget;
import lib.com.sp.common.gui.components.frame.ProgressBar;
import lib.com.sp.common.lang.LocaleResources;

public abstract class ScreenCanvas extends Canvas {
    // used shared image
    protected static Image backgroundImage = null;

    // platform
    public static boolean intentPlatform = false;
    /**
     * Set when the com.motorola.iden.position.Position2D class exists. translateKey then uses its
     * own soft-key mapping for -20, -21 and -23.
     */
    public static boolean hasPosition = false;

    // platform
    protected static byte platformId = -1;

    // screen size
    public static int screenWidth = 0;
    /**
     * Both sizes stay 0 until the first full-screen instance reads them, and after that only
     * sizeChanged changes them.
     */
    public static int screenHeight = 0;

    // application state
    protected static AppSettings app = null;

    // resources
    protected static LocaleResources strings = null;

    // app theme
    protected static Theme theme = null;

    // progress bar
    protected static ProgressBar progressBar = null;

    // message
    private static String marqueeText = "...";
    /**
     * hideBanner keeps this text so that showBannerIfSet can show it again; only clearBanner drops
     * it.
     */
    private static String bannerText = null;

    // marque and banner
    protected static boolean bannerShown = false;
    /**
     * While set, paintBanner draws the marquee and skips the banner.
     */
    private static boolean marqueeShown = false;

    /**
     * Evaluated when the class loads, while screenWidth is still 0, so it starts at 0; showMarquee
     * moves it to the right edge.
     */
    private static int marqueeX = screenWidth;

    /**
     * Pixels moved left on each paintBanner call, so the scroll speed follows how often the screen
     * repaints.
     */
    private static int marqueeStep = 10;

    // last keycode
    protected static int lastKey = 0;

    // taps on the selected item, a second tap selects it
    public static int tapCount = 0;

    // visibility. volatile for thread safety
    private volatile boolean visible = false;

    // static block
    static {
        // The probes run in order and later matches overwrite earlier ones. The DeviceControl
        // class gives 0, or 1 when the com.sonyericsson.imei property is set. The Light and
        // LCDLight classes give 2 and 3, but only if nothing matched yet. A microedition.platform
        // value starting with sunmicrosystems_wtk always gives 8. Otherwise UiApplication gives 4,
        // a platform name containing "intent" gives 6, and Position2D gives 7, each overriding
        // earlier matches. Any device still unmatched ends at 0.
        String platformName = System.getProperty("microedition.platform");
        String lowcaseName = platformName.toLowerCase();
        try {
            Class.forName("com.nokia.mid.ui.DeviceControl");
            if (System.getProperty("com.sonyericsson.imei") == null) {
                ScreenCanvas.platformId = 0;
            }
            else {
                ScreenCanvas.platformId = 1;
            }
        }
        catch (Exception e) {
        }
        if (ScreenCanvas.platformId == -1) {
            try {
                Class.forName("com.siemens.mp.game.Light");
                ScreenCanvas.platformId = 2;
            }
            catch (Exception e) {
            }
        }
        if (ScreenCanvas.platformId == -1) {
            try {
                Class.forName("com.samsung.util.LCDLight");
                if (LCDLight.isSupported()) {
                    ScreenCanvas.platformId = 3;
                }
            }
            catch (Exception e) {
            }
        }
        if (lowcaseName.startsWith("sunmicrosystems_wtk")) {
            ScreenCanvas.platformId = 8;
        }
        else {
            try {
                Class.forName("net.rim.device.api.ui.UiApplication");
                ScreenCanvas.platformId = 4;
            }
            catch (ClassNotFoundException e) {
            }
            if (lowcaseName.indexOf("intent") > -1) {
                ScreenCanvas.intentPlatform = true;
                ScreenCanvas.platformId = 6;
            }
            else {
                ScreenCanvas.intentPlatform = false;
            }
            try {
                Class.forName("com.motorola.iden.position.Position2D");
                ScreenCanvas.hasPosition = true;
                ScreenCanvas.platformId = 7;
            }
            catch (ClassNotFoundException e) {
                ScreenCanvas.hasPosition = false;
            }
        }
        if (ScreenCanvas.platformId == -1) {
            ScreenCanvas.platformId = 0;
        }
    }

    // populate strings
    public static void setApp(final AppSettings application) {
        // Must run before any screen reads strings; Widget receives the same language bundle.
        ScreenCanvas.app = application;
        ScreenCanvas.strings = ScreenCanvas.app.getLanguageBundle();
        Widget.setStrings(ScreenCanvas.app.getLanguageBundle());
    }

    // set theme
    public static void setTheme(final Theme value) {
        // Widget receives the same theme. This must run before createProgressBar,
        // getContentHeight, getContentWidth and paintBanner, which all read it.
        ScreenCanvas.theme = value;
        Widget.setSkin(value);
    }

    // create progress bar
    public static void createProgressBar() {
        // The bar takes the theme's menu height and starts hidden.
        ScreenCanvas.progressBar = new ProgressBar();
        ScreenCanvas.progressBar.setHeight(ScreenCanvas.theme.getMenuHeight());
        ScreenCanvas.progressBar.setVisible(false);
    }

    // constructor
    public ScreenCanvas() {
        super();
        // Only an instance that finds a size of 0 records its own, so later screens keep the first
        // size until sizeChanged updates it.
        this.setFullScreenMode(true);
        if (ScreenCanvas.screenWidth == 0) {
            ScreenCanvas.screenWidth = this.getWidth();
        }
        if (ScreenCanvas.screenHeight == 0) {
            ScreenCanvas.screenHeight = this.getHeight();
        }
    }

    // alternate consturctor
    public ScreenCanvas(final boolean fullscreen) {
        super();
        // Leaves the shared screen size untouched, whichever mode is chosen.
        this.setFullScreenMode(fullscreen);
    }

    // get content height
    public static int getContentHeight() {
        // With the default theme on 240 x 320 this is 320 - 24 - 32 = 264.
        return ScreenCanvas.screenHeight - ScreenCanvas.theme.getTitleHeight() - ScreenCanvas.theme.getMenuHeight();
    }

    // get content width
    public static int getContentWidth() {
        // With the default theme on a 240 px wide screen this is 240 - 0 - 7 = 233.
        return ScreenCanvas.screenWidth - ScreenCanvas.theme.getMarginTop() - ScreenCanvas.theme.getItemSpacing();
    }

    /**
     * {@inheritDoc}
     *
     * @see javax.microedition.lcdui.Canvas#showNotify()
     */
    protected void showNotify() {
        super.showNotify();
        this.visible = true;
    }

    /**
     * Marks this screen as hidden.
     */
    public final void markHidden() {
        // Lets code mark the screen hidden without waiting for hideNotify.
        this.visible = false;
    }

    /**
     * {@inheritDoc}
     *
     * @see javax.microedition.lcdui.Canvas#hideNotify()
     */
    protected void hideNotify() {
        super.hideNotify();
        this.visible = false;
    }

    /**
     * True when this screen is currently visible.
     *
     * @return shown true/false
     */
    public boolean isShown() {
        // Overrides Canvas.isShown with the flag kept by showNotify, hideNotify and markHidden.
        return this.visible;
    }

    // translate device specific key
    public final int translateKey(final int inputKey) {
        // intent platform
        if (ScreenCanvas.intentPlatform && (inputKey == 13)) {
            // Key 13 on an intent platform becomes -8 before any other rule is tried.
            return -8;
        }
        // keys above 6 pass through unchanged
        else if (inputKey > 6) {
            return inputKey;
        }
        // platforms with the Motorola position API
        if (ScreenCanvas.hasPosition) {
            // On these platforms -20, -21 and -23 become -21, -22 and -23; any other key falls
            // through to the rules below.
            if (inputKey == -20) {
                return -21;
            }
            else if (inputKey == -21) {
                return -22;
            }
            else if (inputKey == -23) {
                return -23;
            }
        }
        else if (inputKey == -5) {
            // -5 becomes -23 only on platforms without the position class.
            return -23;
        }
        // left command 
        if (inputKey == -6 || inputKey == -21 || inputKey == -10) {
            // On a position platform -21 never reaches this check, because it has already become
            // -22 above.
            return -21;
        }
        // right command
        else if (inputKey == -7 || inputKey == -22 || inputKey == -11) {
            return -22;
        }
        // game action support for out of the box devices
        int gameAction;
        // Any other key becomes its game action, negated, so a key with game action UP (1) returns
        // -1. When there is no game action, or the lookup throws, the raw key is returned.
        try {
            if ((gameAction = this.getGameAction(inputKey)) != 0) {
                return gameAction * -1;
            }
            else {
                return inputKey;
            }
        }
        catch (Exception e) {
            return inputKey;
        }
    }

    // common banner management
    public static void paintBanner(final Graphics g) {
        // marquee
        if (ScreenCanvas.marqueeShown && ScreenCanvas.marqueeText != null) {
            // The marquee fills the whole title strip and takes precedence over the banner.
            g.setColor(ScreenCanvas.theme.getBackgroundColor());
            g.fillRect(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.theme.getTitleHeight());
            g.setFont(ScreenCanvas.theme.getBoldFont());
            g.setColor(ScreenCanvas.theme.getTitleTextColor());
            g.drawString(ScreenCanvas.marqueeText, ScreenCanvas.marqueeX, 0, Graphics.TOP | Graphics.LEFT);
            g.setColor(ScreenCanvas.theme.getWarningColor());
            g.drawRect(0, 0, ScreenCanvas.screenWidth - 1, ScreenCanvas.theme.getTitleHeight());

            int textWidth = ScreenCanvas.theme.getBoldFont().stringWidth(ScreenCanvas.marqueeText);

            // Example: text 100 px wide on a 240 px screen moves left 10 px per paint. Once it
            // reaches -110, which is below -100, it restarts at 230.
            ScreenCanvas.marqueeX = ScreenCanvas.marqueeX - ScreenCanvas.marqueeStep;
            // restart once the text has scrolled out on the left
            if (ScreenCanvas.marqueeX < (0 - textWidth)) {
                ScreenCanvas.marqueeX = ScreenCanvas.screenWidth - ScreenCanvas.marqueeStep;
            }
        }
        // regular banner
        else if (ScreenCanvas.bannerShown && ScreenCanvas.bannerText != null) {
            g.setFont(ScreenCanvas.theme.getSmallFont());
            int bannerWidth;
            // The banner box is the text width plus 6 px and is right-aligned, with the text inset
            // 3 px.
            bannerWidth = ScreenCanvas.theme.getSmallFont().stringWidth(ScreenCanvas.bannerText) + 6;
            g.setColor(ScreenCanvas.theme.getPanelColor());
            g.fillRect(ScreenCanvas.screenWidth - bannerWidth, 0, bannerWidth, ScreenCanvas.theme.getTitleHeight());
            g.setColor(ScreenCanvas.theme.getTitleTextColor());
            g.drawString(ScreenCanvas.bannerText, ScreenCanvas.screenWidth - bannerWidth + 3, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    // show scrolling text
    public static void showMarquee(final String bannerText) {
        // Restarts the text at the right edge of the screen.
        ScreenCanvas.marqueeX = ScreenCanvas.screenWidth;
        ScreenCanvas.marqueeShown = true;
        ScreenCanvas.marqueeText = bannerText;
    }

    // show text on right
    public static void showBanner(final String textData) {
        ScreenCanvas.bannerText = textData;
        ScreenCanvas.bannerShown = true;
    }

    // test if marquee is shown
    public static boolean isMarqueeShown() {
        return ScreenCanvas.marqueeShown;
    }

    // hide marquee
    public static void hideMarquee() {
        ScreenCanvas.marqueeShown = false;
    }

    // clear text on right
    public static void clearBanner() {
        // Unlike hideBanner, this also drops the text, so showBannerIfSet has nothing to restore.
        ScreenCanvas.bannerShown = false;
        ScreenCanvas.bannerText = null;
    }

    // hide banner
    public static void hideBanner() {
        ScreenCanvas.bannerShown = false;
    }

    // can show banner
    public static void showBannerIfSet() {
        if (ScreenCanvas.bannerText != null) {
            ScreenCanvas.bannerShown = true;
        }
    }

    // screen orientation changed
    protected void sizeChanged(final int width, final int height) {
        // trigger a re-layout
        if (width != ScreenCanvas.screenWidth) {
            // Only a width change counts. The size then snaps to 240 x 320 when the width is below
            // 320 and to 320 x 240 otherwise, whatever height is reported; for example, width 360
            // gives 320 x 240. TileMap reads the new size on its next layout.
            if (width < 320) {
                ScreenCanvas.screenWidth = 240;
                ScreenCanvas.screenHeight = 320;
            }
            else {
                ScreenCanvas.screenWidth = 320;
                ScreenCanvas.screenHeight = 240;
            }
            if (AppSettings.Logger != null) {
                if (AppSettings.debugEnabled) AppSettings.Logger.appendLog("(i)->" + width);
                if (AppSettings.debugEnabled) AppSettings.Logger.appendLog("(i1)->" + height);
            }
            this.repaint();
        }
    }

}
