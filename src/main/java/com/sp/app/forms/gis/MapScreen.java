package com.sp.app.forms.gis;

import com.sp.app.AppSettings;
import com.sp.app.forms.bookmarks.BookmarkEditDialog;
import com.sp.app.forms.menu.MainMenu;
import com.sp.app.services.map.MapService;
import com.sp.app.sobjects.Icons;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import lib.com.sp.common.gis.items.Azimuth;
import lib.com.sp.common.gis.items.LatLon;
import lib.com.sp.common.gis.map.MapTile;
import lib.com.sp.common.gis.map.TileMap;
import lib.com.sp.common.gui.ScreenCanvas;
import lib.com.sp.common.gui.components.buttons.LeftRightButtonPanel;
import lib.com.sp.common.gui.components.buttons.MenuButton;
import lib.com.sp.common.gui.components.buttons.SelectionListener;
import lib.com.sp.common.gui.components.frame.StatusBar;
import lib.com.sp.common.gui.forms.FormHost;
import lib.com.sp.common.gui.forms.alert.SimpleAlert;
import lib.com.sp.common.location.GeoLocation;
import lib.com.sp.common.services.ServiceListener;

/**
 * GIS map screen.
 */
public final class MapScreen
    extends ScreenCanvas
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
    private Azimuth trackedRoute = null;

    // Button bar
    private LeftRightButtonPanel buttonBar = null;

    // Map
    private static TileMap mapView = null;

    // Modes
    private MenuButton viewModeButton = new MenuButton(ScreenCanvas.strings.getMessage(254));

    // Pseudo-buttons
    private MenuButton viewMode0Button = new MenuButton(ScreenCanvas.strings.getMessage(255));

    // Pseudo-buttons
    private MenuButton viewMode1Button = new MenuButton(ScreenCanvas.strings.getMessage(256));

    // Pseudo-buttons
    private MenuButton viewMode2Button = new MenuButton(ScreenCanvas.strings.getMessage(257));

    // Pseudo-buttons
    private MenuButton viewMode3Button = new MenuButton(ScreenCanvas.strings.getMessage(258));

    // Buttons
    private MenuButton selectButton = new MenuButton(ScreenCanvas.strings.getMessage(151));

    // Buttons
    private MenuButton zoomButton = new MenuButton(ScreenCanvas.strings.getMessage(152));

    // Buttons
    private MenuButton layerButton = new MenuButton(ScreenCanvas.strings.getMessage(154));

    // Buttons
    private MenuButton locateButton = new MenuButton(ScreenCanvas.strings.getMessage(155));

    // Buttons
    private MenuButton trackButton = new MenuButton(ScreenCanvas.strings.getMessage(156));

    // Buttons
    private MenuButton geoTagButton = new MenuButton(ScreenCanvas.strings.getMessage(130));

    // Buttons
    private MenuButton detailsButton = new MenuButton(ScreenCanvas.strings.getMessage(162));

    // Pseudo-buttons
    private MenuButton layer0Button = new MenuButton(ScreenCanvas.strings.getMessage(235));

    // Pseudo-buttons
    private MenuButton layer1Button = new MenuButton(ScreenCanvas.strings.getMessage(236));

    // Buttons
    private MenuButton listButton = new MenuButton(ScreenCanvas.strings.getMessage(268));

    // Buttons for zoom levels
    private MenuButton zoom1Button = new MenuButton("-1- " + ScreenCanvas.strings.getMessage(230));

    /**
     * Labels share a string per band: 1-3, 4-6, 7-10 and 11-15. buildMenu adds them in ascending
     * order, so submenu index i is zoom level i + 1.
     */
    private MenuButton zoom2Button = new MenuButton("-2- " + ScreenCanvas.strings.getMessage(230));

    private MenuButton zoom3Button = new MenuButton("-3- " + ScreenCanvas.strings.getMessage(230));

    private MenuButton zoom4Button = new MenuButton("-4- " + ScreenCanvas.strings.getMessage(231));

    private MenuButton zoom5Button = new MenuButton("-5- " + ScreenCanvas.strings.getMessage(231));

    private MenuButton zoom6Button = new MenuButton("-6- " + ScreenCanvas.strings.getMessage(231));

    private MenuButton zoom7Button = new MenuButton("-7- " + ScreenCanvas.strings.getMessage(232));

    private MenuButton zoom8Button = new MenuButton("-8- " + ScreenCanvas.strings.getMessage(232));

    private MenuButton zoom9Button = new MenuButton("-9- " + ScreenCanvas.strings.getMessage(232));

    private MenuButton zoom10Button = new MenuButton("-10- " + ScreenCanvas.strings.getMessage(232));

    private MenuButton zoom11Button = new MenuButton("-11- " + ScreenCanvas.strings.getMessage(233));

    private MenuButton zoom12Button = new MenuButton("-12- " + ScreenCanvas.strings.getMessage(233));

    private MenuButton zoom13Button = new MenuButton("-13- " + ScreenCanvas.strings.getMessage(233));

    private MenuButton zoom14Button = new MenuButton("-14- " + ScreenCanvas.strings.getMessage(233));

    private MenuButton zoom15Button = new MenuButton("-15- " + ScreenCanvas.strings.getMessage(233));

    private MenuButton clearButton = new MenuButton(ScreenCanvas.strings.getMessage(260));

    private MenuButton exitButton = new MenuButton(ScreenCanvas.strings.getMessage(84));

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
        MapTile.initTables();
        // Taken before the TileMap is built, so the first showItemAt or refreshMap uses the
        // application's defaults.
        zoomLevel = ScreenCanvas.app.getZoomLevel();
        layer = ScreenCanvas.app.getMapLayer();
        // The TileMap is static and shared, and each new screen replaces it. isMapLoaded and
        // isItemVisible rely on at least one screen having been constructed.
        mapView = new TileMap(this, ScreenCanvas.app);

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
        if (MainMenu.overlay.getSelectedLocation(mode) != null && mode == 0
            && MainMenu.overlay.isItemSelectable() && MainMenu.overlay.isLayerVisible(mode)) {

            // Post-increment compares the old value, so the recentre fires when the old count is
            // 13. Counting from 0 that is every 14th tick; KEY_NUM6 resets the count.
            if (idleTicks++ > 12) {
                idleTicks = 0;

                LatLon item = MainMenu.overlay.getSelectedLocation(mode).toGisItem();

                if (item != null && TileMap.isNearEdge(item)) {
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
    public static boolean isItemVisible(LatLon tag) {
        return TileMap.isOnScreen(tag);
    }

    // -------------------- Menu creation ------------------ //
    /**
     * Build form menu.
     */
    private void buildMenu() {
        // Guard against adding the same buttons twice when the menu is built again.
        if (buttonBar.getItemCount() == 0) {
            // Layers
            layerButton.addItem(layer0Button);
            layerButton.addItem(layer1Button);

            // Set menu handler
            layerButton.setMenuHandler(this);

            // Map modes
            viewModeButton.addItem(viewMode3Button);
            // Mode items are added in the order 3, 0, 1, 2.
            viewModeButton.addItem(viewMode0Button);
            viewModeButton.addItem(viewMode1Button);
            viewModeButton.addItem(viewMode2Button);

            // Set menu handler
            viewModeButton.setMenuHandler(this);

            // Zoom levels
            zoomButton.addItem(zoom1Button);
            zoomButton.addItem(zoom2Button);
            zoomButton.addItem(zoom3Button);
            zoomButton.addItem(zoom4Button);
            zoomButton.addItem(zoom5Button);
            zoomButton.addItem(zoom6Button);
            zoomButton.addItem(zoom7Button);
            zoomButton.addItem(zoom8Button);
            zoomButton.addItem(zoom9Button);
            zoomButton.addItem(zoom10Button);
            zoomButton.addItem(zoom11Button);
            zoomButton.addItem(zoom12Button);
            zoomButton.addItem(zoom13Button);
            zoomButton.addItem(zoom14Button);
            zoomButton.addItem(zoom15Button);

            // Set menu handler
            zoomButton.setMenuHandler(this);

            // Add buttons
            buttonBar.addItem(selectButton);
            buttonBar.addItem(viewModeButton);
            buttonBar.addItem(listButton);
            buttonBar.addItem(zoomButton);
            buttonBar.addItem(layerButton);
            buttonBar.addItem(locateButton);
            buttonBar.addItem(trackButton);
            buttonBar.addItem(geoTagButton);
            buttonBar.addItem(detailsButton);
            buttonBar.addItem(clearButton);
            buttonBar.addItem(exitButton);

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
            MainMenu.bookmarkEditForm = new BookmarkEditDialog(this, ScreenCanvas.strings.getMessage(130), "Geo-tag", gpsLocation);

            // Dismiss alert
            ScreenCanvas.progressBar.setVisible(false);
            this.repaint();

            ScreenCanvas.app.getDisplay().setCurrent(MainMenu.bookmarkEditForm);
        }
    }

    // ------------------------ Handlers of form actions ------------------------------ //
    public final void handleEvent(int code, final Object data) {
        if (code == 54) {
            // For code 54 the payload must be a String. A value starting with "err" shows an error
            // alert; any other value becomes a description.
            String url = (String) data;

            if (url.startsWith("err")) {
                ScreenCanvas.app.getDisplay().setCurrent(new SimpleAlert(this, SimpleAlert.TYPE_ERROR,
                                ScreenCanvas.strings.getMessage(162) + " " + ScreenCanvas.strings.getMessage(219)));
            } else if (mode == 3 && MainMenu.overlay.getCurrentPerson() != null) {
                MainMenu.overlay.getCurrentPerson().getLocation().setAddress(url);
                this.dismissAlertRedraw();
            } else if (MainMenu.overlay.getSelectedLocation(mode) != null) {
                MainMenu.overlay.getSelectedLocation(mode).setAddress(url);
                this.dismissAlertRedraw();
            }
        } else if (code == 18) {
            showItemAt((LatLon) data);

            // Request map view repaint
            this.repaint();
        } else if (code == 14) {
            // Call parent method
            parentForm.handleEvent(14, data);
        } else if (code == 13) {
            // Each of these codes sets the mode before showItemAt, so the selector paints the item
            // in its new mode.
            mode = 0;
            showItemAt((LatLon) data);
            this.repaint();
        } else if (code == 66) {
            mode = 3;
            showItemAt((LatLon) data);
            this.repaint();
        } else if (code == 15) {
            mode = 1;
            showItemAt((LatLon) data);
            this.repaint();
        } else if (code == 25) {
            // Call parent method
            parentForm.handleEvent(25, data);
        } else if (code == 36) {
            mode = 2;
            showItemAt((LatLon) data);
            this.repaint();
        } else if (code == 56) {
            this.needsRedraw = true;
            // Clear alert and dismiss
            this.dismissAlert();
        } else if (code == 55) {
            // Show progress overlay
            ScreenCanvas.progressBar.setVisible(true);
            // The progress overlay is shown before processing starts, so it is already visible
            // during the next repaint.
            mapService.loadTiles(data);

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
            if (AppSettings.debugEnabled) {
                AppSettings.Logger.appendLog("map()->" + code);
            }

            mode = 0;
            showItemAt((LatLon) data);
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

            if (mode == 3 && MainMenu.overlay.getCurrentPerson() != null) {
                location = MainMenu.overlay.getCurrentPerson().getLocation();
            } else {
                location = MainMenu.overlay.getSelectedLocation(mode);
            }

            trackedRoute.setLocations(ScreenCanvas.app.getLocation(), location);
            trackedRoute.draw(g, MainMenu.isLocationActive(), (int) ScreenCanvas.app.getLocation().getSpeed());
        } else {
            // Draw the direction mark in the upper right corner
            Azimuth.drawArrow(g, (ScreenCanvas.screenWidth - 8), 8, (int) ScreenCanvas.app.getLocation().getBearing(), 8, 8);
        }

        MainMenu.overlay.paintLayers(g, mode);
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
                g.fillRect(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);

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

            ScreenCanvas.paintBanner(g);

            if (ScreenCanvas.progressBar.isVisible()) {
                ScreenCanvas.progressBar.paint(g);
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
    private void showItemAt(LatLon item) {
        // Set new zoom level
        ScreenCanvas.app.setMapView(zoomLevel, layer);

        // Show item within map
        mapView.showItem(item, zoomLevel, layer);
    }

    // ------------------------------- Event listeners ------------------------ //
    public final void onAction(MenuButton button) {
        // Process events only if not in alert mode
        if (!ScreenCanvas.progressBar.isVisible()) {
            // Exit
            if (button == exitButton) {
                // Show exit message
                ScreenCanvas.app.getDisplay().setCurrent(new SimpleAlert(this, ScreenCanvas.strings.getMessage(84),
                                ScreenCanvas.strings.getGoodbyeText(), false));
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
                    viewModeButton.getSubmenu().setOpen(false);
                    viewModeButton.setExpanded(false);

                } else {
                    // Mode m stands at index m + 1 (mode 3 first)
                    viewModeButton.getSubmenu().setSelected((mode + 1) % 4);
                    viewModeButton.getSubmenu().setOpen(true);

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
                    ScreenCanvas.app.getDisplay().setCurrent(new SimpleAlert(this, ScreenCanvas.strings.getMessage(26),
                                    ScreenCanvas.strings.getMessage(90), ScreenCanvas.app.loadImage("hand.png")));
                    // The mode is reset to 0 only when no location is available.
                    mode = 0;
                }

                // Reset bar
                buttonBar.reset();
            } // Toggle zoom submenu
            else if (button == zoomButton) {
                if (zoomButton.isExpanded()) {
                    // Close list dialog
                    zoomButton.getSubmenu().setOpen(false);
                    zoomButton.setExpanded(false);

                } else {
                    // Submenu index 0 is zoom level 1. At zoom level 0, which KEY_NUM3 can reach,
                    // this passes -1.
                    zoomButton.getSubmenu().setSelected(zoomLevel - 1);
                    zoomButton.getSubmenu().setOpen(true);

                    // Show sublayer
                    zoomButton.setExpanded(true);
                }
            } // Toggle route tracking
            else if (button == trackButton) {
                buttonBar.setEnabled(false);

                // Turning tracking off re-enables the selector and drops the route. Turning it on
                // needs a target location; with none, nothing changes apart from the deactivated
                // bar.
                if (trackedRoute != null && trackedRoute.isEnabled()) {
                    trackingAllowed = true;
                    MainMenu.overlay.setLabelsVisible(true);

                    // Turn off the route layer
                    trackedRoute.setEnabled(false);
                    trackedRoute = null;
                } else {
                    GeoLocation location;

                    if (mode == 3 && MainMenu.overlay.getCurrentPerson() != null) {
                        location = MainMenu.overlay.getCurrentPerson().getLocation();
                    } else {
                        location = MainMenu.overlay.getSelectedLocation(mode);
                    }

                    if (location != null) {
                        trackingAllowed = false;
                        MainMenu.overlay.setLabelsVisible(false);

                        // Create route track and turn it on
                        trackedRoute = new Azimuth();
                        trackedRoute.setLocations(ScreenCanvas.app.getLocation(), location);
                        trackedRoute.setEnabled(true);
                        trackedRoute.setSelected(true);
                    }
                }

                // Reset button bar after execution
                buttonBar.reset();
            } // Add geo-tag at the map centre
            else if (button == geoTagButton) {
                // New geo-tags are refused once the bookmark count reaches
                // AppSettings.maxPlaces.
                if (MainMenu.bookmarks.size() < AppSettings.maxPlaces) {
                    LatLon item = TileMap.itemAtCenter();

                    // No dialog opens if the map has no centre yet.
                    if (item != null) {
                        // Set bookmarks loader form
                        MainMenu.activeForm = this;
                        MainMenu.bookmarkEditForm = new BookmarkEditDialog(this, ScreenCanvas.strings.getMessage(130), "Geo-tag", item);

                        ScreenCanvas.app.getDisplay().setCurrent(MainMenu.bookmarkEditForm);
                    }
                } else {
                    // Show limit alert
                    ScreenCanvas.app.getDisplay().setCurrent(new SimpleAlert(this, SimpleAlert.TYPE_ERROR, ScreenCanvas.strings.getMessage(96)));
                }

                // Reset button bar after execution
                buttonBar.reset();
            } // Locate
            else if (button == locateButton) {
                MainMenu.overlay.toggleLayer(mode);

                // Reset button bar after execution
                buttonBar.reset();
            } // Clear selection, marks and route
            else if (button == clearButton) {
                // Tracking is stopped before the selection and marks are cleared, so tick cannot
                // recentre on a location that is being removed.
                MainMenu.overlay.setSelectionIndex(-1);

                MainMenu.resetSelection();

                // Remove marks
                MainMenu.overlay.clearSelection();

                // Remove route
                if (trackedRoute != null && trackedRoute.isEnabled()) {
                    trackedRoute.setEnabled(false);
                    trackedRoute = null;
                }

                // Reset button bar after execution
                buttonBar.reset();
            } // Show item details
            else if (button == detailsButton) {
                LatLon item = null;

                if (mode == 3 && MainMenu.overlay.getCurrentPerson() != null) {
                    item = MainMenu.overlay.getCurrentPerson().getLocation().toGisItem();
                } else if (MainMenu.overlay.getSelectedLocation(mode) != null) {
                    item = MainMenu.overlay.getSelectedLocation(mode).toGisItem();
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
                listForm.setItems(MainMenu.people);
                ScreenCanvas.app.getDisplay().setCurrent(listForm);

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
                    layerButton.getSubmenu().setOpen(false);
                    layerButton.setExpanded(false);

                } else {
                    layerButton.getSubmenu().setSelected(layer);
                    layerButton.getSubmenu().setOpen(true);

                    // Show sublayer
                    layerButton.setExpanded(true);
                }
            } else if (buttonBar.getRightButton() == button) {
                // The left soft button toggles between the expanded and collapsed bar.
                if (buttonBar.isExpanded()) {
                    // Reset buttons
                    buttonBar.reset();
                } else {
                    // Show expanded button dialog
                    buttonBar.setExpanded(true);
                }
            } else if (buttonBar.getLeftButton() == button) {
                // When collapsed, the right button leaves the screen. When expanded, it only
                // closes the submenus.
                if (!buttonBar.isExpanded()) {
                    returnToParent();
                } else {
                    zoomButton.getSubmenu().reset();
                    layerButton.getSubmenu().reset();
                    viewModeButton.getSubmenu().reset();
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
        viewModeButton.getSubmenu().setOpen(false);
        viewModeButton.setExpanded(false);
        layerButton.getSubmenu().setOpen(false);
        layerButton.setExpanded(false);
        zoomButton.getSubmenu().setOpen(false);
        zoomButton.setExpanded(false);
        
        // Reset bar panel
        buttonBar.reset();
    }

    /**
     * Reload the map at the current centre and close the zoom and layer submenus.
     */
    private void refreshMap() {
        // Set new zoom level
        ScreenCanvas.app.setMapView(zoomLevel, layer);

        // Show centre within map
        mapView.showItem(TileMap.itemAtCenter(), zoomLevel, layer);

        // Close all
        layerButton.getSubmenu().setOpen(false);
        layerButton.setExpanded(false);
        zoomButton.getSubmenu().setOpen(false);
        zoomButton.setExpanded(false);

        // Reset bar panel
        buttonBar.reset();
    }

    // ---------------------------- MIDlet event handlers --------------------------- //
    public final void keyPressed(int keyCode) {
        // All key tests below use the mapped code; negative values are platform key codes that
        // pass through the mapping.
        int key = translateKey(keyCode);

        // If not under alert
        if (!ScreenCanvas.progressBar.isVisible()) {
            if (key == KEY_NUM8 || key == KEY_NUM2) {
                // Step through marks
                if (key == KEY_NUM8) {
                    // Key 8 steps back and key 2 steps forward through the marks, and both switch
                    // to mode 3, the bookmark mode.
                    MainMenu.overlay.previousPerson();
                } else {
                    MainMenu.overlay.nextPerson();
                }

                mode = 3;

                // Show current item at required zoom level
                LatLon item = MainMenu.overlay.getCurrentPerson() != null ? MainMenu.overlay.getCurrentPerson().getLocation().toGisItem() : null;

                if (item != null && TileMap.isNearEdge(item)) {
                    showItemAt(item);
                }

                repaint();
            } else if (key == KEY_NUM4) {
                if (trackingAllowed) {
                    MainMenu.overlay.setCompactLabels(true);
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
                ScreenCanvas.progressBar.setVisible(true);
                parentForm.handleEvent(19, null);
            } else if (key == KEY_POUND) {
                if (trackingAllowed) {
                    trackingAllowed = false;
                    MainMenu.overlay.setLabelsVisible(false);
                } else {
                    trackingAllowed = true;
                    MainMenu.overlay.setLabelsVisible(true);
                }
            }

            // In mode 0 with the bar collapsed, this key sets the current location to the map
            // centre at quality 1. In any other mode it presses select.
            if (key == -23) {
                if (!buttonBar.isExpanded() && mode == 0) {
                    GeoLocation location = new GeoLocation(TileMap.itemAtCenter());
                    location.setQuality((byte) 1);
                    MainMenu.setCurrentLocation(location);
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
                    mapView.move(0, 1);
                    // Scrolling manually switches to mode 3, so mode-0 tick recentring stops
                    // moving the map.
                    mode = 3;
                } else if (key == -6) {
                    mapView.move(0, -1);
                    mode = 3;
                } else if (key == -2) {
                    mapView.move(1, 0);
                    mode = 3;
                } else if (key == -5) {
                    mapView.move(-1, 0);
                    mode = 3;
                }

                // Step and zoom keys are ignored until the view reports it is ready.
                if (mapView.isIdle()) {
                    if (key == KEY_NUM7) {
                        MainMenu.overlay.selectPrevious(mode);
                    } else if (key == KEY_NUM9) {
                        MainMenu.overlay.selectNext(mode);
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
                    buttonBar.selectNext();
                } else if (key == -6) {
                    buttonBar.selectPrevious();
                }

                if (key == -5) {
                    buttonBar.pressSelect();
                } // Close all submenus
                else if (key == -2) {
                    zoomButton.getSubmenu().setOpen(false);
                    zoomButton.setExpanded(false);
                    layerButton.getSubmenu().setOpen(false);
                    layerButton.setExpanded(false);
                    viewModeButton.getSubmenu().setOpen(false);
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
            ScreenCanvas.progressBar.setVisible(false);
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
        int key = translateKey(keyCode);
        // The mapped code is passed to the base class here.
        super.keyReleased(key);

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
                    MainMenu.overlay.setCompactLabels(false);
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
        if (w != ScreenCanvas.screenWidth) {
            if (mapView != null) {
                TileMap.centerView();
            }

            repaint();
        }
    }

    // ----------------------------------- Touch methods -------------------------- //
    /**
     * Pointer pressed
     */
    public final void pointerPressed(int x, int y) {
        if (buttonBar.isOverLeftButton(x, y)) {
            buttonBar.pressSelect();
        } else if (buttonBar.isOverRightButton(x, y)) {
            buttonBar.pressLeft();
        }
    }

    /**
     * Pointer released.
     */
    public final void pointerReleased(int x, int y) {
        // A tap outside the bar picks a button when the bar is expanded. Otherwise two taps centre
        // the map on the tapped point.
        if (buttonBar.isOverLeftButton(x, y)) {
            buttonBar.releaseSelect();
        } else if (buttonBar.isOverRightButton(x, y)) {
            buttonBar.releaseLeft();
        } else {
            if (buttonBar.isExpanded()) {
                buttonBar.selectByTouch(y);
            } // A second tap centres the map on the touched point
            else {
                // The tap count lives in ScreenCanvas and is not time-limited, so any two taps in a
                // row count as a double tap.
                if (ScreenCanvas.tapCount > 0) {
                    ScreenCanvas.tapCount = 0;

                    // Get difference from centre of a map
                    int dx = (ScreenCanvas.screenWidth / 2) - x;
                    int dy = (ScreenCanvas.screenHeight / 2) - y;

                    // Center map
                    mapView.shift(dx, dy);

                } // Count first tap
                else {
                    ScreenCanvas.tapCount++;
                }
            }
        }
    }

    public final AppSettings getApp() {
        return ScreenCanvas.app;
    }

    // ------------------------------ Navigation methods --------------------------- //
    /*
     * Set the form the right soft key returns to.
     */
    public final void setParent(FormHost form) {
        this.parentForm = form;
    }

    /*
     * Return to parent form.
     */
    private void returnToParent() {
        // Relies on the parent returning its own Displayable.
        ScreenCanvas.app.getDisplay().setCurrent(parentForm.getDisplayable());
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
        ScreenCanvas.progressBar.setVisible(false);
        this.repaint();
    }

    /*
     * Draw crosshair at the center of map.
     */
    private void drawCrosshair(final Graphics g) {
        if (showCrosshair) {
            int x = ScreenCanvas.screenWidth / 2;
            int y = ScreenCanvas.screenHeight / 2;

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
        int x = ScreenCanvas.screenWidth - 3;

        g.setColor(0x000000);
        g.drawLine(x - 6, 0, x - 12, 18);
        g.drawLine(x - 12, 18, x - 6, 12);
        g.fillTriangle(x - 6, 0, x - 6, 12, x, 18);
        g.setFont(ScreenCanvas.theme.getLabelFont());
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
        mapView.onError(s);
    }

    public final void dispatch(byte serviceId, byte msgId, Object data) {
        mapView.onResult(data);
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
        return mapView.isNotified();
    }

    // Item list form
    public ItemListForm listForm = new ItemListForm(this, ScreenCanvas.strings.getMessage(268));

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
            if (!MainMenu.overlay.isLayerVisible(mode)) {
                // The strike starts where the mode image is drawn and is as wide as the image.
                int swidth = modeImages[mode].getWidth() + 1;
                int sheight = modeImages[mode].getHeight();
                g.setColor(0xff0000);
                drawHighlight(g, position + vstrip * SLOT_MODE, 1 + sheight, position + vstrip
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
