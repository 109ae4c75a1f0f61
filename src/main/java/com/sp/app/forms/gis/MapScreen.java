package com.sp.app.forms.gis;

import com.sp.app.AppSettings;
import com.sp.app.forms.bookmarks.BookmarkEditDialog;
import com.sp.app.forms.menu.MainMenu;
import com.sp.app.services.map.MapService;
import com.sp.app.sobjects.Icons;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import lib.com.sp.common.gis.items.GisItem;
import lib.com.sp.common.gis.items.RouteTrack;
import lib.com.sp.common.gis.map.MapSettings;
import lib.com.sp.common.gis.map.MapView;
import lib.com.sp.common.gui.BaseCanvas;
import lib.com.sp.common.gui.components.buttons.LeftRightButtonPanel;
import lib.com.sp.common.gui.components.buttons.MenuButton;
import lib.com.sp.common.gui.components.buttons.SelectionListener;
import lib.com.sp.common.gui.components.frame.StatusBar;
import lib.com.sp.common.gui.forms.FormHost;
import lib.com.sp.common.gui.forms.alert.SimpleAlert;
import lib.com.sp.common.gui.forms.list.ScrollItemList;
import lib.com.sp.common.location.GeoLocation;
import lib.com.sp.common.services.ServiceListener;

/**
 * GIS map screen.
 */
public final class MapScreen
    extends BaseCanvas
    implements SelectionListener, FormHost, ServiceListener {

    // Status slot positions
    public static byte SLOT_FIRST = 0;
    public static byte SLOT_SECOND = 1;
    public static byte SLOT_THIRD = 4;
    public static byte SLOT_MODE = 5;

    // No mark present
    public static byte NO_MARK = -1;

    // Zero mark
    public static byte MARK_ZERO = 0;

    // Second mark
    byte secondMark = 0;

    // First mark
    byte firstMark = MARK_ZERO;

    // Third mark
    byte thirdMark = NO_MARK;

    /**
     * Indexed directly by mode, so it must hold an image for each of modes 0 to 3 before drawSlots
     * runs. A missing entry fails inside drawSlots' try block, and the rest of the status row is
     * skipped.
     */
    public static Image modeImages[] = new Image[4];

    /**
     * Volatile because tick and the key and service callbacks set it while paint clears it. Only
     * the background, map, position and crosshair layers depend on it.
     */
    protected volatile boolean needsRedraw = true;

    // Crosshair at the map centre
    private boolean showCrosshair = true;

    /**
     * False while a route is being tracked or after '#' turns it off. In that state the selector
     * stays disabled and key 4 does not highlight.
     */
    private boolean trackingAllowed = true;

    // Form mode
    private byte mode = 3;

    // Location tracked route
    private RouteTrack trackedRoute = null;

    // Button bar
    private LeftRightButtonPanel buttonBar = null;

    // Map
    private static MapView mapView = null;

    // Modes
    private MenuButton viewModeButton = new MenuButton(BaseCanvas.strings.getString(254));

    // Pseudo-buttons
    private MenuButton viewMode0Button = new MenuButton(BaseCanvas.strings.getString(255));

    // Pseudo-buttons
    private MenuButton viewMode1Button = new MenuButton(BaseCanvas.strings.getString(256));

    // Pseudo-buttons
    private MenuButton viewMode2Button = new MenuButton(BaseCanvas.strings.getString(257));

    // Pseudo-buttons
    private MenuButton viewMode3Button = new MenuButton(BaseCanvas.strings.getString(258));

    // Buttons
    private MenuButton selectButton = new MenuButton(BaseCanvas.strings.getString(151));

    // Buttons
    private MenuButton zoomButton = new MenuButton(BaseCanvas.strings.getString(152));

    // Buttons
    private MenuButton layerButton = new MenuButton(BaseCanvas.strings.getString(154));

    // Buttons
    private MenuButton locateButton = new MenuButton(BaseCanvas.strings.getString(155));

    // Buttons
    private MenuButton trackButton = new MenuButton(BaseCanvas.strings.getString(156));

    // Buttons
    private MenuButton geoTagButton = new MenuButton(BaseCanvas.strings.getString(130));

    // Buttons
    private MenuButton detailsButton = new MenuButton(BaseCanvas.strings.getString(162));

    // Pseudo-buttons
    private MenuButton layer0Button = new MenuButton(BaseCanvas.strings.getString(235));

    // Pseudo-buttons
    private MenuButton layer1Button = new MenuButton(BaseCanvas.strings.getString(236));

    // Buttons
    private MenuButton listButton = new MenuButton(BaseCanvas.strings.getString(268));

    // Buttons for zoom levels
    private MenuButton zoom1Button = new MenuButton("-1- " + BaseCanvas.strings.getString(230));

    /**
     * Labels share a string per band: 1-3, 4-6, 7-10 and 11-15. buildMenu adds them in ascending
     * order, so submenu index i is zoom level i + 1.
     */
    private MenuButton zoom2Button = new MenuButton("-2- " + BaseCanvas.strings.getString(230));

    private MenuButton zoom3Button = new MenuButton("-3- " + BaseCanvas.strings.getString(230));

    private MenuButton zoom4Button = new MenuButton("-4- " + BaseCanvas.strings.getString(231));

    private MenuButton zoom5Button = new MenuButton("-5- " + BaseCanvas.strings.getString(231));

    private MenuButton zoom6Button = new MenuButton("-6- " + BaseCanvas.strings.getString(231));

    private MenuButton zoom7Button = new MenuButton("-7- " + BaseCanvas.strings.getString(232));

    private MenuButton zoom8Button = new MenuButton("-8- " + BaseCanvas.strings.getString(232));

    private MenuButton zoom9Button = new MenuButton("-9- " + BaseCanvas.strings.getString(232));

    private MenuButton zoom10Button = new MenuButton("-10- " + BaseCanvas.strings.getString(232));

    private MenuButton zoom11Button = new MenuButton("-11- " + BaseCanvas.strings.getString(233));

    private MenuButton zoom12Button = new MenuButton("-12- " + BaseCanvas.strings.getString(233));

    private MenuButton zoom13Button = new MenuButton("-13- " + BaseCanvas.strings.getString(233));

    private MenuButton zoom14Button = new MenuButton("-14- " + BaseCanvas.strings.getString(233));

    private MenuButton zoom15Button = new MenuButton("-15- " + BaseCanvas.strings.getString(233));

    private MenuButton clearButton = new MenuButton(BaseCanvas.strings.getString(260));

    private MenuButton exitButton = new MenuButton(BaseCanvas.strings.getString(84));

    // Parent form
    FormHost parentForm = null;

    // Zoom level
    byte zoomLevel = 0;

    // Map layer
    byte layer = 0;

    // Idle ticks
    int idleTicks = 0;

    /*
     * Public constructor.
     */
    public MapScreen(FormHost parentForm) {
        // Stored first, because the handlers and returnToParent forward to it without a null
        // check.
        this.parentForm = parentForm;

        // Set full screen
        super.setFullScreenMode(true);

        // Initialize GIS map parameters
        MapSettings.init();
        // Taken before the MapView is built, so the first showItemAt or refreshMap uses the
        // application's defaults.
        zoomLevel = BaseCanvas.app.getDefaultZoom();
        layer = BaseCanvas.app.getDefaultLayer();
        // The MapView is static and shared, and each new screen replaces it. isMapLoaded and
        // isItemVisible rely on at least one screen having been constructed.
        mapView = new MapView(this, BaseCanvas.app);

        // Buttons and Menu
        buttonBar = new LeftRightButtonPanel();
        // Runs after buttonBar is assigned; buildMenu does nothing if the bar already holds items.
        buildMenu();
    }

    /*
     * Periodic update: in mode 0 re-centres the map on the tracked location every few ticks.
     */
    public final void tick() {
        // The location is checked before anything else, so toGisItem below is never called on a
        // null location. The recentring runs only in mode 0 while tracking, and only when that
        // mode is available.
        if (MainMenu.mapSelector.getLocation(mode) != null && mode == 0
            && MainMenu.mapSelector.isTracking() && MainMenu.mapSelector.isAvailable(mode)) {

            // Post-increment compares the old value, so the recentre fires when the old count is
            // 13. Counting from 0 that is every 14th tick; KEY_NUM6 resets the count.
            if (idleTicks++ > 12) {
                idleTicks = 0;

                GisItem item = MainMenu.mapSelector.getLocation(mode).toGisItem();

                if (item != null && MapView.canShow(item)) {
                    showItemAt(item);
                }
            }
        }

        // An appeal to repainting area
        repaint();
    }

    public final void showNotify() {
        super.showNotify();

        // Returning to the screen forces a full redraw because the canvas contents are not kept
        // between showings.
        needsRedraw = true;
    }

    /**
     * Check whether the item is visible in the current map window.
     */
    public static boolean isItemVisible(GisItem tag) {
        return MapView.isVisible(tag);
    }

    // -------------------- Menu creation ------------------ //
    /**
     * Build form menu.
     */
    private void buildMenu() {
        // Guard against adding the same buttons twice when the menu is built again.
        if (buttonBar.getItemCount() == 0) {
            // Layers
            layerButton.setLocation(layer0Button);
            layerButton.setLocation(layer1Button);

            // Set menu handler
            layerButton.setMenuHandler(this);

            // Map modes
            viewModeButton.setLocation(viewMode3Button);
            // Mode items are added in the order 3, 0, 1, 2. The mode toggle below passes the mode
            // value itself as the submenu index.
            viewModeButton.setLocation(viewMode0Button);
            viewModeButton.setLocation(viewMode1Button);
            viewModeButton.setLocation(viewMode2Button);

            // Set menu handler
            viewModeButton.setMenuHandler(this);

            // Zoom levels
            zoomButton.setLocation(zoom1Button);
            zoomButton.setLocation(zoom2Button);
            zoomButton.setLocation(zoom3Button);
            zoomButton.setLocation(zoom4Button);
            zoomButton.setLocation(zoom5Button);
            zoomButton.setLocation(zoom6Button);
            zoomButton.setLocation(zoom7Button);
            zoomButton.setLocation(zoom8Button);
            zoomButton.setLocation(zoom9Button);
            zoomButton.setLocation(zoom10Button);
            zoomButton.setLocation(zoom11Button);
            zoomButton.setLocation(zoom12Button);
            zoomButton.setLocation(zoom13Button);
            zoomButton.setLocation(zoom14Button);
            zoomButton.setLocation(zoom15Button);

            // Set menu handler
            zoomButton.setMenuHandler(this);

            // Add buttons
            buttonBar.setLocation(selectButton);
            buttonBar.setLocation(viewModeButton);
            buttonBar.setLocation(listButton);
            buttonBar.setLocation(zoomButton);
            buttonBar.setLocation(layerButton);
            buttonBar.setLocation(locateButton);
            buttonBar.setLocation(trackButton);
            buttonBar.setLocation(geoTagButton);
            buttonBar.setLocation(detailsButton);
            buttonBar.setLocation(clearButton);
            buttonBar.setLocation(exitButton);

            buttonBar.setListener(this);
            buttonBar.setShowBackground(true);
        }
    }

    /*
     * Switch to mode 1 and repaint.
     */
    public final void requestRedraw() {
        // Changes the mode and repaints without setting needsRedraw, so the map layers are only
        // redrawn if a redraw is already pending.
        mode = 1;
        repaint();
    }

    /*
     * Mark the content for a full redraw and repaint.
     */
    public final void dismissAlertRedraw() {
        needsRedraw = true;
        repaint();
    }

    public final void setLocation(GeoLocation gpsLocation) {
        if (gpsLocation != null) {
            // Set bookmarks loader form
            MainMenu.activeForm = this;
            // Registered as the active form before the display switches, so the dialog can find
            // its way back here.
            MainMenu.bookmarkEditForm = new BookmarkEditDialog(this, BaseCanvas.strings.getString(130), "Geo-tag", gpsLocation);

            // Dismiss alert
            BaseCanvas.alert.setVisible(false);
            this.repaint();

            BaseCanvas.app.getDisplay().setCurrent(MainMenu.bookmarkEditForm);
        }
    }

    // ------------------------ Handlers of form actions ------------------------------ //
    public final void handleEvent(int code, final Object data) {
        if (code == 54) {
            // For code 54 the payload must be a String. A value starting with "err" shows an error
            // alert; any other value becomes a description.
            String url = (String) data;

            if (url.startsWith("err")) {
                BaseCanvas.app.getDisplay().setCurrent(new SimpleAlert(this, SimpleAlert.TYPE_ERROR,
                                BaseCanvas.strings.getString(162) + " " + BaseCanvas.strings.getString(219)));
            } else if (mode == 3 && MainMenu.mapSelector.getCurrentBookmark() != null) {
                MainMenu.mapSelector.getCurrentBookmark().getLocation().setDescription(url);
                this.dismissAlertRedraw();
            } else if (MainMenu.mapSelector.getLocation(mode) != null) {
                MainMenu.mapSelector.getLocation(mode).setDescription(url);
                this.dismissAlertRedraw();
            }
        } else if (code == 18) {
            showItemAt((GisItem) data);

            // Request map view repaint
            this.repaint();
        } else if (code == 14) {
            // Call parent method
            parentForm.handleEvent(14, data);
        } else if (code == 13) {
            // Each of these codes sets the mode before showItemAt, so the selector paints the item
            // in its new mode.
            mode = 0;
            showItemAt((GisItem) data);
            this.repaint();
        } else if (code == 66) {
            mode = 3;
            showItemAt((GisItem) data);
            this.repaint();
        } else if (code == 15) {
            mode = 1;
            showItemAt((GisItem) data);
            this.repaint();
        } else if (code == 25) {
            // Call parent method
            parentForm.handleEvent(25, data);
        } else if (code == 36) {
            mode = 2;
            showItemAt((GisItem) data);
            this.repaint();
        } else if (code == 56) {
            this.needsRedraw = true;
            // Clear alert and dismiss
            this.dismissAlert();
        } else if (code == 55) {
            // Show progress overlay
            BaseCanvas.alert.setVisible(true);
            // The progress overlay is shown before processing starts, so it is already visible
            // during the next repaint.
            mapService.process(data);

            // Redraw
            this.needsRedraw = true;
            this.repaint();
        } else if (code == 63) {
            // Redraw
            this.needsRedraw = true;
            this.repaint();
        } else if (code == 41) {
            // Call parent method
            parentForm.handleEvent(41, data);
        } else if (code == 68) {
            if (AppSettings.debug) {
                AppSettings.logger.log("map()->" + code);
            }

            mode = 0;
            showItemAt((GisItem) data);
            this.repaint();
        }
    }

    // ---------------------------- Drawing methods --------------------------- //
    /*
     * Draw status slots, tracked route or direction mark and selector marks.
     */
    private void drawPosition(final Graphics g) {
        drawSlots(g);

        // While a route is enabled it is redrawn toward the bookmark in mode 3, or otherwise
        // toward the mode's location. Without a route, only the bearing arrow is drawn.
        if (trackedRoute != null && trackedRoute.isEnabled()) {
            GeoLocation location;

            if (mode == 3 && MainMenu.mapSelector.getCurrentBookmark() != null) {
                location = MainMenu.mapSelector.getCurrentBookmark().getLocation();
            } else {
                location = MainMenu.mapSelector.getLocation(mode);
            }

            trackedRoute.update(BaseCanvas.app.getCurrentPosition(), location);
            trackedRoute.paint(g, MainMenu.isLocationActive(), (int) BaseCanvas.app.getCurrentPosition().getSpeed());
        } else {
            // Draw the direction mark in the upper right corner
            RouteTrack.drawDirection(g, (BaseCanvas.screenWidth - 8), 8, (int) BaseCanvas.app.getCurrentPosition().getBearing(), 8, 8);
        }

        MainMenu.mapSelector.paint(g, mode);
    }

    /*
     * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
     */
    protected final void paint(Graphics g) {
        try {
            // Draw background
            if (needsRedraw) {
                // The flag is cleared before the map layers draw. If drawing throws, the catch
                // below stops it from forcing the same redraw again on every paint.
                g.setColor(0xe6e6e6);
                g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);

                needsRedraw = false;

                // Draw current GIS map
                this.drawMap(g);

                // Draw current position
                this.drawPosition(g);

                // Draw crosshair
                this.drawCrosshair(g);
            }

            // Draw button bar
            if (buttonBar != null) {
                // The bar, indicators and alert are drawn on every paint, even when the map layers
                // are not.
                buttonBar.paint(g);
            }

            BaseCanvas.drawIndicators(g);

            if (BaseCanvas.alert.isVisible()) {
                BaseCanvas.alert.paint(g);
            }
        } catch (Exception e) {
            // Any drawing failure is only printed, so a single bad frame does not break the paint
            // loop.
            e.printStackTrace();
        }
    }

    /*
     * Show map at the current zoom level and layer at the given item.
     */
    private void showItemAt(GisItem item) {
        // Set new zoom level
        BaseCanvas.app.setZoom(zoomLevel, layer);

        // Show item within map
        mapView.show(item, zoomLevel, layer);
    }

    // ------------------------------- Event listeners ------------------------ //
    public final void onAction(MenuButton button) {
        // Process events only if not in alert mode
        if (!BaseCanvas.alert.isVisible()) {
            // Exit
            if (button == exitButton) {
                // Show exit message
                BaseCanvas.app.getDisplay().setCurrent(new SimpleAlert(this, BaseCanvas.strings.getString(84),
                                BaseCanvas.strings.getGoodbyeText(), false));
            } // Modes
            else if (button == viewMode3Button) {
                mode = 3;

                // Set menu items after click
                resetModeButtons();
            } // Modes
            else if (button == viewMode1Button) {
                mode = 1;

                // Set menu items after click
                resetModeButtons();
            } // Modes
            else if (button == viewMode2Button) {
                mode = 2;

                // Set menu items after click
                resetModeButtons();
            } // Modes
            else if (button == viewMode0Button) {
                mode = 0;

                // Set menu items after click
                resetModeButtons();
            } // Toggle modes submenu
            else if (button == viewModeButton) {
                if (viewModeButton.isExpanded()) {
                    // Close modes dialog
                    viewModeButton.getSubmenu().setVisible(false);
                    viewModeButton.setExpanded(false);

                } else {
                    // The current mode number is passed directly as the selected submenu index.
                    viewModeButton.getSubmenu().setSelected(mode);
                    viewModeButton.getSubmenu().setVisible(true);

                    // Show sublayer
                    viewModeButton.setExpanded(true);
                }
            } // Item selector
            else if (button == selectButton) {
                if (MainMenu.isLocationAvailable()) {
                    // Show location item
                    showItemAt(MainMenu.currentLocation().toGisItem());

                } else {
                    // Show alert
                    BaseCanvas.app.getDisplay().setCurrent(new SimpleAlert(this, BaseCanvas.strings.getString(26),
                                    BaseCanvas.strings.getString(90), BaseCanvas.app.loadImage("hand.png")));
                    // The mode is reset to 0 only when no location is available.
                    mode = 0;
                }

                // Reset bar
                buttonBar.reset();
            } // Toggle zoom submenu
            else if (button == zoomButton) {
                if (zoomButton.isExpanded()) {
                    // Close list dialog
                    zoomButton.getSubmenu().setVisible(false);
                    zoomButton.setExpanded(false);

                } else {
                    // Submenu index 0 is zoom level 1. At zoom level 0, which KEY_NUM3 can reach,
                    // this passes -1.
                    zoomButton.getSubmenu().setSelected(zoomLevel - 1);
                    zoomButton.getSubmenu().setVisible(true);

                    // Show sublayer
                    zoomButton.setExpanded(true);
                }
            } // Toggle route tracking
            else if (button == trackButton) {
                buttonBar.setActive(false);

                // Turning tracking off re-enables the selector and drops the route. Turning it on
                // needs a target location; with none, nothing changes apart from the deactivated
                // bar.
                if (trackedRoute != null && trackedRoute.isEnabled()) {
                    trackingAllowed = true;
                    MainMenu.mapSelector.setEnabled(true);

                    // Turn off the route layer
                    trackedRoute.setEnabled(false);
                    trackedRoute = null;
                } else {
                    GeoLocation location;

                    if (mode == 3 && MainMenu.mapSelector.getCurrentBookmark() != null) {
                        location = MainMenu.mapSelector.getCurrentBookmark().getLocation();
                    } else {
                        location = MainMenu.mapSelector.getLocation(mode);
                    }

                    if (location != null) {
                        trackingAllowed = false;
                        MainMenu.mapSelector.setEnabled(false);

                        // Create route track and turn it on
                        trackedRoute = new RouteTrack();
                        trackedRoute.update(BaseCanvas.app.getCurrentPosition(), location);
                        trackedRoute.setEnabled(true);
                        trackedRoute.setAutoUpdate(true);
                    }
                }

                // Reset button bar after execution
                buttonBar.reset();
            } // Add geo-tag at the map centre
            else if (button == geoTagButton) {
                // New geo-tags are refused once the bookmark count reaches
                // AppSettings.maxBookmarks.
                if (MainMenu.bookmarks.size() < AppSettings.maxBookmarks) {
                    GisItem item = MapView.getCenter();

                    // No dialog opens if the map has no centre yet.
                    if (item != null) {
                        // Set bookmarks loader form
                        MainMenu.activeForm = this;
                        MainMenu.bookmarkEditForm = new BookmarkEditDialog(this, BaseCanvas.strings.getString(130), "Geo-tag", item);

                        BaseCanvas.app.getDisplay().setCurrent(MainMenu.bookmarkEditForm);
                    }
                } else {
                    // Show limit alert
                    BaseCanvas.app.getDisplay().setCurrent(new SimpleAlert(this, SimpleAlert.TYPE_ERROR, BaseCanvas.strings.getString(96)));
                }

                // Reset button bar after execution
                buttonBar.reset();
            } // Locate
            else if (button == locateButton) {
                MainMenu.mapSelector.focus(mode);

                // Reset button bar after execution
                buttonBar.reset();
            } // Clear selection, marks and route
            else if (button == clearButton) {
                // Tracking is stopped before the selection and marks are cleared, so tick cannot
                // recentre on a location that is being removed.
                MainMenu.mapSelector.setTracking(false);

                MainMenu.resetSelection();

                // Remove marks
                MainMenu.mapSelector.clear();

                // Remove route
                if (trackedRoute != null && trackedRoute.isEnabled()) {
                    trackedRoute.setEnabled(false);
                    trackedRoute = null;
                }

                // Reset button bar after execution
                buttonBar.reset();
            } // Show item details
            else if (button == detailsButton) {
                GisItem item = null;

                if (mode == 3 && MainMenu.mapSelector.getCurrentBookmark() != null) {
                    item = MainMenu.mapSelector.getCurrentBookmark().getLocation().toGisItem();
                } else if (MainMenu.mapSelector.getLocation(mode) != null) {
                    item = MainMenu.mapSelector.getLocation(mode).toGisItem();
                }

                if (item != null) {
                    // Item details go to the parent form under code 25, the same code handleEvent
                    // forwards.
                    parentForm.handleEvent(25, item);
                }

                // Reset button bar after execution
                buttonBar.reset();
            } // Show item list
            else if (button == listButton) {
                ((ScrollItemList) listForm).setItems(MainMenu.people);
                BaseCanvas.app.getDisplay().setCurrent(listForm);

                // Reset button bar after execution
                buttonBar.reset();
            } // Zoom levels
            else if (button == zoom1Button) {
                zoomLevel = 1;
                refreshMap();
            } // Zoom levels
            else if (button == zoom2Button) {
                zoomLevel = 2;
                refreshMap();
            } // Zoom levels
            else if (button == zoom3Button) {
                zoomLevel = 3;
                refreshMap();
            } // Zoom levels
            else if (button == zoom4Button) {
                zoomLevel = 4;
                refreshMap();
            } // Zoom levels
            else if (button == zoom5Button) {
                zoomLevel = 5;
                refreshMap();
            } // Zoom levels
            else if (button == zoom6Button) {
                zoomLevel = 6;
                refreshMap();
            } // Zoom levels
            else if (button == zoom7Button) {
                zoomLevel = 7;
                refreshMap();
            } // Zoom levels
            else if (button == zoom8Button) {
                zoomLevel = 8;
                refreshMap();
            } // Zoom levels
            else if (button == zoom9Button) {
                zoomLevel = 9;
                refreshMap();
            } // Zoom levels
            else if (button == zoom10Button) {
                zoomLevel = 10;
                refreshMap();
            } // Zoom levels
            else if (button == zoom11Button) {
                zoomLevel = 11;
                refreshMap();
            } // Zoom levels
            else if (button == zoom12Button) {
                zoomLevel = 12;
                refreshMap();
            } // Zoom levels
            else if (button == zoom13Button) {
                zoomLevel = 13;
                refreshMap();
            } // Zoom levels
            else if (button == zoom14Button) {
                zoomLevel = 14;
                refreshMap();
            } // Zoom levels
            else if (button == zoom15Button) {
                zoomLevel = 15;
                refreshMap();
            } // Layers
            else if (button == layer0Button) {
                layer = 0;
                refreshMap();
            } // Layers
            else if (button == layer1Button) {
                layer = 1;
                refreshMap();
            } // Toggle layers submenu
            else if (button == layerButton) {
                if (layerButton.isExpanded()) {
                    // Close list dialog
                    layerButton.getSubmenu().setVisible(false);
                    layerButton.setExpanded(false);

                } else {
                    layerButton.getSubmenu().setSelected(layer);
                    layerButton.getSubmenu().setVisible(true);

                    // Show sublayer
                    layerButton.setExpanded(true);
                }
            } else if (buttonBar.getLeftButton() == button) {
                // The left soft button toggles between the expanded and collapsed bar.
                if (buttonBar.isExpanded()) {
                    // Reset buttons
                    buttonBar.reset();
                } else {
                    // Show expanded button dialog
                    buttonBar.setExpanded(true);
                }
            } else if (buttonBar.getRightButton() == button) {
                // When collapsed, the right button leaves the screen. When expanded, it only
                // closes the submenus.
                if (!buttonBar.isExpanded()) {
                    returnToParent();
                } else {
                    zoomButton.getSubmenu().collapse();
                    layerButton.getSubmenu().collapse();
                    viewModeButton.getSubmenu().collapse();
                    viewModeButton.setExpanded(false);
                    layerButton.setExpanded(false);
                    zoomButton.setExpanded(false);
                }

                // Reset buttons
                buttonBar.reset();
            }
        }
    }

    /**
     * Close all submenus and reset the button bar.
     */
    private void resetModeButtons() {
        viewModeButton.getSubmenu().setVisible(false);
        viewModeButton.setExpanded(false);
        layerButton.getSubmenu().setVisible(false);
        layerButton.setExpanded(false);
        zoomButton.getSubmenu().setVisible(false);
        zoomButton.setExpanded(false);
        
        // Reset bar panel
        buttonBar.reset();
    }

    /**
     * Reload the map at the current centre and close the zoom and layer submenus.
     */
    private void refreshMap() {
        // Set new zoom level
        BaseCanvas.app.setZoom(zoomLevel, layer);

        // Show centre within map
        mapView.show(MapView.getCenter(), zoomLevel, layer);

        // Close all
        layerButton.getSubmenu().setVisible(false);
        layerButton.setExpanded(false);
        zoomButton.getSubmenu().setVisible(false);
        zoomButton.setExpanded(false);

        // Reset bar panel
        buttonBar.reset();
    }

    // ---------------------------- MIDlet event handlers --------------------------- //
    public final void keyPressed(int keyCode) {
        // All key tests below use the mapped code; negative values are platform key codes that
        // pass through the mapping.
        int key = ((BaseCanvas) this).mapKeyCode(keyCode);

        // If not under alert
        if (!BaseCanvas.alert.isVisible()) {
            if (key == KEY_NUM8 || key == KEY_NUM2) {
                // Step through marks
                if (key == KEY_NUM8) {
                    // Key 8 steps back and key 2 steps forward through the marks, and both switch
                    // to mode 3, the bookmark mode.
                    MainMenu.mapSelector.selectPrevious();
                } else {
                    MainMenu.mapSelector.selectNext();
                }

                mode = 3;

                // Show current item at required zoom level
                GisItem item = MainMenu.mapSelector.getCurrentBookmark().getLocation().toGisItem();

                if (item != null && MapView.canShow(item)) {
                    showItemAt(item);
                }

                repaint();
            } else if (key == KEY_NUM4) {
                if (trackingAllowed) {
                    MainMenu.mapSelector.setHighlighted(true);
                }
            } // Cycle through modes
            else if (key == KEY_NUM6) {
                // Cycles the mode 0 → 1 → 2 → 3 → 0, keeping it a valid index into modeImages.
                if (mode < 3) {
                    mode++;
                } else {
                    mode = 0;
                }

                // Reset idle ticks
                idleTicks = 0;
            } else if (key == KEY_NUM5) {
                BaseCanvas.alert.setVisible(true);
                parentForm.handleEvent(19, null);
            } else if (key == KEY_POUND) {
                if (trackingAllowed) {
                    trackingAllowed = false;
                    MainMenu.mapSelector.setEnabled(false);
                } else {
                    trackingAllowed = true;
                    MainMenu.mapSelector.setEnabled(true);
                }
            }

            // In mode 0 with the bar collapsed, this key starts a Bluetooth GPS scan seeded with
            // the map centre at quality 1. In any other mode it presses select.
            if (key == -23) {
                if (!buttonBar.isExpanded() && mode == 0) {
                    GeoLocation location = new GeoLocation(MapView.getCenter());
                    location.setQuality((byte) 1);
                    MainMenu.scanBluetoothGps(location);
                }

                if (mode != 0) {
                    buttonBar.pressSelect();
                }
            }

            // Arrow keys scroll the map when the bar is collapsed and move through the buttons
            // when it is expanded.
            if (!buttonBar.isExpanded()) {
                // Scroll the map
                if (key == -1) {
                    mapView.scroll(0, 1);
                    // Scrolling manually switches to mode 3, so mode-0 tick recentring stops
                    // moving the map.
                    mode = 3;
                } else if (key == -6) {
                    mapView.scroll(0, -1);
                    mode = 3;
                } else if (key == -2) {
                    mapView.scroll(1, 0);
                    mode = 3;
                } else if (key == -5) {
                    mapView.scroll(-1, 0);
                    mode = 3;
                }

                // Step and zoom keys are ignored until the view reports it is ready.
                if (mapView.isReady()) {
                    if (key == KEY_NUM7) {
                        MainMenu.mapSelector.stepBack(mode);
                    } else if (key == KEY_NUM9) {
                        MainMenu.mapSelector.stepForward(mode);
                    } // Zoom out
                    else if (key == KEY_NUM3) {
                        // zoomOut and zoomIn keep the level within 0 to 15 before the map reloads.
                        zoomOut();
                        refreshMap();
                    } // Zoom in
                    else if (key == KEY_NUM1) {
                        zoomIn();
                        refreshMap();
                    }
                }
            } else {
                // Move through buttons
                if (key == -1) {
                    buttonBar.selectPrevious();
                } else if (key == -6) {
                    buttonBar.selectNext();
                }

                if (key == -5) {
                    buttonBar.pressSelect();
                } // Close all submenus
                else if (key == -2) {
                    zoomButton.getSubmenu().setVisible(false);
                    zoomButton.setExpanded(false);
                    layerButton.getSubmenu().setVisible(false);
                    layerButton.setExpanded(false);
                    viewModeButton.getSubmenu().setVisible(false);
                    viewModeButton.setExpanded(false);
                }
            }

            // These soft keys reach the bar whether it is expanded or not.
            if (key == -22) {
                buttonBar.pressLeft();
            } else if (key == -21) {
                buttonBar.pressSelect();
            }
        } else if (key == KEY_NUM0) {
            // Hide overlay
            BaseCanvas.alert.setVisible(false);
        }

        // Request repaint
        dismissAlertRedraw();
    }

    /*
     * Process key release event.
     *
     * @param keyCode released key code
     */
    protected final void keyReleased(int keyCode) {
        // Forward the mapped code to the base class
        int key = ((BaseCanvas) this).mapKeyCode(keyCode);
        // The mapped code is passed to the base class here.
        super.keyPressed(key);

        switch (key) {
            case -22: {
                buttonBar.releaseLeft();
                break;
            }
            case -21: {
                buttonBar.releaseSelect();
                break;
            }
            case KEY_NUM4: {
                if (trackingAllowed) {
                    MainMenu.mapSelector.setHighlighted(false);
                }
                break;
            }
            default: {
                break;
            }
        }

        // The release is paired with the presses made in keyPressed. In the expanded bar both
        // select keys release select, and in modes other than 0 key -23 does.
        if (buttonBar.isExpanded() && (key == -23 || key == -5)) {
            buttonBar.releaseSelect();
        } else if (key == -23 && mode != 0) {
            buttonBar.releaseSelect();
        }

        // Request repaint
        dismissAlertRedraw();
    }

    /*
     * @see javax.microedition.lcdui.Canvas#sizeChanged(int, int)
     */
    public final void sizeChanged(int w, int h) {
        // Only a width change resets the map. A height-only change, such as a soft keyboard
        // appearing, keeps the current view.
        if (w != BaseCanvas.screenWidth) {
            if (mapView != null) {
                MapView.reset();
            }

            repaint();
        }
    }

    // ----------------------------------- Touch methods -------------------------- //
    /**
     * Pointer pressed
     */
    public final void pointerPressed(int x, int y) {
        if (buttonBar.hitsSelect(x, y)) {
            buttonBar.pressSelect();
        } else if (buttonBar.hitsLeft(x, y)) {
            buttonBar.pressLeft();
        }
    }

    /**
     * Pointer released.
     */
    public final void pointerReleased(int x, int y) {
        // A tap outside the bar picks a button when the bar is expanded. Otherwise two taps centre
        // the map on the tapped point.
        if (buttonBar.hitsSelect(x, y)) {
            buttonBar.releaseSelect();
        } else if (buttonBar.hitsLeft(x, y)) {
            buttonBar.releaseLeft();
        } else {
            if (buttonBar.isExpanded()) {
                buttonBar.selectByTouch(y);
            } // A second tap centres the map on the touched point
            else {
                // The tap count lives in BaseCanvas and is not time-limited, so any two taps in a
                // row count as a double tap.
                if (BaseCanvas.tapCount > 0) {
                    BaseCanvas.tapCount = 0;

                    // Get difference from centre of a map
                    int dx = (BaseCanvas.screenWidth / 2) - x;
                    int dy = (BaseCanvas.screenHeight / 2) - y;

                    // Center map
                    mapView.shift(dx, dy);

                } // Count first tap
                else {
                    BaseCanvas.tapCount++;
                }
            }
        }
    }

    public final AppSettings getApp() {
        return BaseCanvas.app;
    }

    // ------------------------------ Navigation methods --------------------------- //
    /*
     * Return to parent form.
     */
    private void returnToParent() {
        // Relies on the parent returning its own Displayable.
        BaseCanvas.app.getDisplay().setCurrent(parentForm.getDisplayable());
    }

    /*
     * Force instant refresh.
     */
    public final void refresh() {
        needsRedraw = true;
        this.repaint();
    }

    /*
     * Hide the overlay and repaint.
     */
    private void dismissAlert() {
        BaseCanvas.alert.setVisible(false);
        this.repaint();
    }

    /*
     * Draw crosshair at the center of map.
     */
    private void drawCrosshair(final Graphics g) {
        if (showCrosshair) {
            int x = BaseCanvas.screenWidth / 2;
            int y = BaseCanvas.screenHeight / 2;

            // Draw cross
            g.setColor(0x000000);
            // Two 11-pixel strokes centred on the screen, marking the point that geo-tagging and
            // refreshMap use as the map centre.
            g.drawLine(x - 5, y, x + 5, y);
            g.drawLine(x, y - 5, x, y + 5);
        }
    }

    /*
     * Draw the map and the compass.
     */
    private void drawMap(final Graphics g) {
        mapView.paint(g);

        // Draw compass
        drawCompass(g);
    }

    /*
     * Draw compass arrow with the "N" label.
     */
    private static void drawCompass(final Graphics g) {
        // The arrow sits 3 px in from the right edge. Its tip is at the top and the "N" baseline
        // is at y = 27, below the 18-pixel arrow.
        int x = BaseCanvas.screenWidth - 3;

        g.setColor(0x000000);
        g.drawLine(x - 6, 0, x - 12, 18);
        g.drawLine(x - 12, 18, x - 6, 12);
        g.fillTriangle(x - 6, 0, x - 6, 12, x, 18);
        g.setFont(BaseCanvas.fonts.getLabelFont());
        g.drawString("N", x - 6, 27, Graphics.BASELINE | Graphics.HCENTER);
    }

    /*
     * Zoom map in.
     */
    private void zoomIn() {
        // Upper bound matches the 15 zoom items.
        if (zoomLevel < 15) {
            zoomLevel++;
        }
    }

    /*
     * Zoom map out.
     */
    private void zoomOut() {
        // Lower bound is 0, one below the lowest menu item.
        if (zoomLevel > 0) {
            zoomLevel--;
        }
    }

    public final void dispatch(byte serviceId, byte msgId, final String s) {
        mapView.onMessage(s);
    }

    public final void dispatch(byte serviceId, byte msgId, Object data) {
        mapView.onData(data);
    }

    public final Displayable getDisplayable() {
        return this;
    }

    public final void applyStatusBar(StatusBar sb) {
        // Update marks
        secondMark = sb.getSignalIcon();
        // A left state other than 1 strikes out the first slot, and a right state of 0 strikes out
        // the third; -1 hides the third slot.
        firstMark = sb.getLeftState();
        thirdMark = sb.getRightState();
    }

    // ---------------------------------- Mode images setters --------------------- //
    /*
     * Set mode image.
     */
    public static void setModeImage(Image image, byte altype) {
        // altype must be 0 to 3, the size of modeImages.
        modeImages[altype] = image;
    }

    /**
     * True when map is loaded.
     */
    public static boolean isMapLoaded() {
        // Throws if no MapScreen has yet created the shared view.
        return mapView.isLoaded();
    }

    // Item list form
    public ItemListForm listForm = new ItemListForm(this, BaseCanvas.strings.getString(268));

    /**
     * Field initialisers run before the constructor body whatever their place in the file, so
     * listForm and mapService already exist when the constructor runs.
     */
    MapService mapService = new MapService(this);

    // ------------------------------ Private service methods --------------------------- //
    /*
     * Draw status slot icons and the current mode image, striking out inactive ones in red.
     */
    private void drawSlots(final Graphics g) {
        try {
            int position = 20;
            // Icons are spaced 2 px less than their width, so neighbours overlap. With 18-pixel
            // icons the step is 16, and slot 1 starts at 20 + 16 = 36.
            int vstrip = Icons.menuIcons[0].getWidth() - 2;
            int vheight = Icons.menuIcons[0].getHeight() - 2;

            g.drawImage(Icons.menuIcons[0], position + vstrip * SLOT_FIRST, 1, Graphics.LEFT | Graphics.TOP);

            if (firstMark != 1) {
                g.setColor(0xff0000);
                drawHighlight(g, position + vstrip * SLOT_FIRST, 1 + vheight, position + vstrip
                    * SLOT_FIRST
                    + vstrip - 2, 1);
            }

            // A value of -1 hides the slot. Any other value indexes alertIcons and must be within
            // that array.
            if (secondMark > NO_MARK) {
                g.drawImage(Icons.alertIcons[secondMark], position + vstrip * SLOT_SECOND,
                                1, Graphics.LEFT | Graphics.TOP);
            }

            if (thirdMark > NO_MARK) {
                g.drawImage(Icons.menuIcons[SLOT_THIRD], position + vstrip * SLOT_THIRD,
                                1, Graphics.LEFT | Graphics.TOP);

                if (thirdMark == MARK_ZERO) {
                    g.setColor(0xff0000);
                    drawHighlight(g, position + vstrip * SLOT_THIRD, 1 + vheight, position + vstrip
                        * SLOT_THIRD
                        + vstrip - 2, 1);
                }
            }

            // Current mode image
            g.drawImage(modeImages[mode], position + vstrip * SLOT_MODE, 1, Graphics.LEFT | Graphics.TOP);

            // Strike out unavailable mode
            if (!MainMenu.mapSelector.isAvailable(mode)) {
                // The mode strike is spaced by the mode image width plus 1, not by vstrip. A
                // 15-pixel image gives x from 20 + 16 × 5 = 100 to 114.
                int swidth = modeImages[mode].getWidth() + 1;
                int sheight = modeImages[mode].getHeight();
                g.setColor(0xff0000);
                drawHighlight(g, position + swidth * SLOT_MODE, 1 + sheight, position + swidth
                    * SLOT_MODE
                    + swidth - 2, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draw a three pixel wide diagonal strike line.
     */
    private static void drawHighlight(final Graphics g, int x1, int y1, int x2, int y2) {
        // Three parallel lines drawn from lower left to upper right, offset by one pixel, give a
        // strike about 3 px thick.
        g.drawLine(x1, y1 + 1, x2 + 1, y2);
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x1 - 1, y1, x2, y2 - 1);
    }
}
