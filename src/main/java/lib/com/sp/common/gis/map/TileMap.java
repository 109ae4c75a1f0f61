/*
 * Keeps six map tiles placed on the screen so that a chosen coordinate shows at or near the
 * centre, and moves them as the user pans. showItem either rebuilds the tiles around the item or
 * shifts them when the item comes close to an edge. shift and move offset every visible tile, then
 * call layoutTiles, which resets tiles scrolled off the screen and places new neighbours one index
 * over until the summed visible area reaches the screen area. The static mainTile anchors every
 * conversion between screen points and coordinates. Once the screen is covered but some tile has
 * no image, the listener gets event 55 with the tile array; onResult and onError store images or
 * mark tiles empty and re-arm that notification.
 */
package lib.com.sp.common.gis.map;

import com.sp.app.AppSettings;
import javax.microedition.lcdui.Graphics;
import lib.com.sp.common.gis.items.LatLon;
import lib.com.sp.common.gui.ScreenCanvas;
import lib.com.sp.common.gui.draw.Point;
import lib.com.sp.common.gui.forms.FormHost;
import lib.com.sp.common.services.ServiceData;

/**
 * Slots 0, 1 and 2 start as one column, top to bottom, with the item's tile in slot 1. extendTile
 * fills slots 3, 4 and 5 as the horizontal partners of 0, 1 and 2, and placeNeighbors treats each
 * triple as a column.
 */
final public class TileMap {
    // tiles and main tile
    private final MapTile tiles[] = new MapTile[6];
    /**
     * Shared by every TileMap. Its screen position fixes where the item's tile lies, so toScreen,
     * isNearEdge, isOnScreen, centerView and itemAtCenter all work from it. Setting it to null
     * forces the next layout to rebuild from focusItem.
     */
    private static MapTile mainTile = null;

    // last map move time
    private long lastMoveTime = 0;

    // zoom and layer passed to the tiles
    private static int tileZoom = 0, tileLayer = 0;
    
    /**
     * Sum of getVisibleArea over the visible slots from the last computeCoverage; showItem sets it
     * to 0 before a rebuild.
     */
    int coveredArea = 0;

    /**
     * Taken again from ScreenCanvas.screenWidth and screenHeight at each layout pass, so a size
     * change, as in sizeChanged, is followed. For example, 240 x 320 gives 76800.
     */
    private static int screenArea = ScreenCanvas.screenWidth * ScreenCanvas.screenHeight;

    /**
     * Pixel area of a whole tile. A visible tile whose visible area is below this is partly off
     * the screen, so extendTile and placeNeighbors may put a neighbour beside it.
     */
    private static final int tileAreaLimit = MapTile.tileSize * MapTile.tileSize;
    private int loadingCount = 0;

    // notified
    private boolean notified = false;

    // incomplete area
    private boolean incomplete = false;

    // event listener
    private FormHost listener = null;

    // lat/lon item
    private LatLon focusItem = null;

    // constructor
    public TileMap(final FormHost listener, final AppSettings app) {
        // The listener gets event 55 with the tile array from notifyReady. It gets 63 after each
        // tile result, and 56 when a batch ends through onResult(null) or onError.
        this.listener = listener;

        // These fields are static, so every TileMap constructed overwrites the values used by all of
        // them. showItem compares them with the requested zoom and layer to decide on a full rebuild.
        tileZoom = app.getZoomLevel();
        tileLayer = app.getMapLayer();

        // Each slot is created once here and reused; later layouts only reset, re-index and move
        // them.
        this.tiles[0] = new MapTile();
        this.tiles[1] = new MapTile();
        this.tiles[2] = new MapTile();
        this.tiles[3] = new MapTile();
        this.tiles[4] = new MapTile();
        this.tiles[5] = new MapTile();
    }

    // idle test
    public final boolean isIdle() {
        if (this.loadingCount < 1) {
            return true;
        }
        else {
            return false;
        }
    }

    // show this item on map
    public final void showItem(final LatLon item, final int zoom, final int layer) {
        this.focusItem = item;
        // Full rebuild when there is no reference tile, the zoom or layer changed, or the item would
        // fall off the screen; otherwise the existing tiles are at most shifted.
        if (mainTile == null || (tileLayer != layer || tileZoom != zoom || !isOnScreen(item))) {
            // Every slot is emptied before re-indexing, so no tile from the old view stays visible
            // and each new position starts from a known state.
            this.coveredArea = 0;
            this.tiles[0].reset();
            this.tiles[1].reset();
            this.tiles[2].reset();
            this.tiles[3].reset();
            this.tiles[4].reset();
            this.tiles[5].reset();
            Runtime.getRuntime().gc();
            if (mainTile == null) {
                mainTile = new MapTile();
            }
            tileZoom = zoom;
            tileLayer = layer;
            // setCenter picks the tile that holds the item. Its index is the base for slots 0 and
            // 2, which take the rows one above and one below.
            this.tiles[1].setCenter(item.getLatitude(), item.getLongitude(), zoom, layer);
            mainTile.setCenter(item.getLatitude(), item.getLongitude(), zoom, layer);
            Point position = this.tiles[1].getTileIndex();
            this.tiles[0].setTileIndex(position.getX(), position.getY() - 1, zoom, layer);
            this.tiles[2].setTileIndex(position.getX(), position.getY() + 1, zoom, layer);

            int centerX = ScreenCanvas.screenWidth / 2;
            int centerY = ScreenCanvas.screenHeight / 2;
            // Places mainTile so that the item's pixel offset inside its tile lands at the screen
            // centre. Example: on 240 x 320 the centre is (120, 160), and an offset of (30, 50)
            // puts mainTile at (90, 110).
            Point pointOffset = mainTile.getTileOffset();
            mainTile.setScreenPosition(centerX - pointOffset.getX(), centerY - pointOffset.getY());

            int X = mainTile.getScreenX();
            int Y = mainTile.getScreenY();
            // Slot 1 holds the same tile as mainTile, so it shares its position; slots 0 and 2 sit
            // one tile height above and below it.
            tiles[0].setScreenPosition(X, Y - MapTile.tileSize);
            tiles[1].setScreenPosition(X, Y);
            tiles[2].setScreenPosition(X, Y + MapTile.tileSize);

            layoutTiles();

        }
        else if (isNearEdge(item)) {
            int centerX = ScreenCanvas.screenWidth / 2;
            int centerY = ScreenCanvas.screenHeight / 2;
            Point pos;
            if ((pos = toScreen(item)) != null) {
                // Moves the map so the item comes back to the centre. Example: an item drawn at
                // (230, 160) on a 240 x 320 screen gives shift(-110, 0).
                shift((centerX - pos.getX()), (centerY - pos.getY()));
            }
        }
    }

    // lay out tiles until the screen is covered
    private void layoutTiles() {
        TileMap.screenArea = ScreenCanvas.screenWidth * ScreenCanvas.screenHeight;
        this.coveredArea = this.computeCoverage();
        // Horizontal partners are tried first for all three rows. Only if the screen is still not
        // covered does placeNeighbors add a tile above or below in each column.
        if (this.coveredArea < TileMap.screenArea) {
            this.extendTile(0, 3);
            this.extendTile(1, 4);
            this.extendTile(2, 5);
            this.coveredArea = this.computeCoverage();
            if (this.coveredArea < TileMap.screenArea) {
                this.placeNeighbors(0, 1, 2);
                this.placeNeighbors(3, 4, 5);
            }
        }

        if (TileMap.mainTile != null) {
            // While coverage is short the method calls itself again, placing only a few tiles per
            // pass; it stops when coverage reaches the screen area or mainTile is cleared. Once
            // the screen is covered, it notifies only if some visible tile lacks an image and no
            // notification is pending. For example, full coverage with incomplete true and
            // notified false leads to notifyReady.
            if (notified || this.coveredArea < TileMap.screenArea || !incomplete) {
                if (this.coveredArea < TileMap.screenArea) {
                    layoutTiles();
                }
            }
            else {
                this.notifyReady();
            }
        }
        else if (!notified) {
            // mainTile was cleared by placeNeighbors, so showItem takes its full rebuild path with
            // the stored item, zoom and layer. After notification no rebuild is started here.
            this.showItem(this.focusItem, tileZoom, tileLayer);
        }

    }

    // get covered area
    private int computeCoverage() {
        int covered = 0;
        for (int i = 0; i < this.tiles.length; i++) {
            if (!this.tiles[i].isVisible()) {
                // A slot scrolled fully off the screen is reset here, which frees it for the next
                // placement.
                this.tiles[i].reset();
            }
            else {
                // increase covered area
                covered += this.tiles[i].getVisibleArea();
                // incomplete only goes from false to true here. It stays true until onResult(null)
                // or onError clears it.
                if (!this.incomplete) {
                    this.incomplete = this.tiles[i].getImage() == null;
                }
            }
        }
        Runtime.getRuntime().gc();
        System.gc();
        return covered;
    }

    // place rest of tiles
    private void placeNeighbors(final int pos1, final int pos2, final int pos3) {
        // bottom move
        if (!this.tiles[pos1].isVisible()
             && this.tiles[pos3].isVisible()
             && this.tiles[pos3].getVisibleArea() < TileMap.tileAreaLimit
             && (this.tiles[pos3].getScreenY() + MapTile.tileSize) < ScreenCanvas.screenHeight) {
            // Bottom move: pos1 is free and pos3 is partly visible with its lower edge above the
            // screen bottom, so pos1 takes the row below pos3, one tile height further down. The
            // six branches first try to place pos1, pos2 and pos3 below a partner, then pos3, pos2
            // and pos1 above one. Only the first match runs, so each call places at most one tile.
            int X = this.tiles[pos3].getScreenX();
            int Y = this.tiles[pos3].getScreenY();
            Point pos = this.tiles[pos3].getTileIndex();
            this.tiles[pos1].setTileIndex(pos.getX(), pos.getY() + 1, tileZoom, tileLayer);
            this.tiles[pos1].setScreenPosition(X, Y + MapTile.tileSize);

        }
        else if (!this.tiles[pos2].isVisible()
                  && this.tiles[pos1].isVisible()
                  && this.tiles[pos1].getVisibleArea() < TileMap.tileAreaLimit
                  && (this.tiles[pos1].getScreenY() + MapTile.tileSize) < ScreenCanvas.screenHeight) {
            int X = this.tiles[pos1].getScreenX();
            int Y = this.tiles[pos1].getScreenY();
            Point pos = this.tiles[pos1].getTileIndex();
            this.tiles[pos2].setTileIndex(pos.getX(), pos.getY() + 1, tileZoom, tileLayer);
            this.tiles[pos2].setScreenPosition(X, Y + MapTile.tileSize);
        }
        else if (!this.tiles[pos3].isVisible()
                  && this.tiles[pos2].isVisible()
                  && this.tiles[pos2].getVisibleArea() < TileMap.tileAreaLimit
                  && (this.tiles[pos2].getScreenY() + MapTile.tileSize) < ScreenCanvas.screenHeight) {
            int X = this.tiles[pos2].getScreenX();
            int Y = this.tiles[pos2].getScreenY();
            Point pos = this.tiles[pos2].getTileIndex();
            this.tiles[pos3].setTileIndex(pos.getX(), pos.getY() + 1, tileZoom, tileLayer);
            this.tiles[pos3].setScreenPosition(X, Y + MapTile.tileSize);
        }
        else if (!this.tiles[pos3].isVisible()
                  && this.tiles[pos1].isVisible()
                  && this.tiles[pos1].getVisibleArea() < TileMap.tileAreaLimit
                  && this.tiles[pos1].getScreenY() > 0 // top move
                ) {
            // Top move: pos3 is free and pos1 is partly visible with its top edge below 0, so pos3
            // takes the row above pos1, one tile height higher.
            int X = this.tiles[pos1].getScreenX();
            int Y = this.tiles[pos1].getScreenY();
            Point pos = this.tiles[pos1].getTileIndex();
            this.tiles[pos3].setTileIndex(pos.getX(), pos.getY() - 1, tileZoom, tileLayer);
            this.tiles[pos3].setScreenPosition(X, Y - MapTile.tileSize);
        }
        else if (!this.tiles[pos2].isVisible()
                  && this.tiles[pos3].isVisible()
                  && this.tiles[pos3].getVisibleArea() < TileMap.tileAreaLimit
                  && this.tiles[pos3].getScreenY() > 0) {
            int X = this.tiles[pos3].getScreenX();
            int Y = this.tiles[pos3].getScreenY();
            Point pos = this.tiles[pos3].getTileIndex();
            this.tiles[pos2].setTileIndex(pos.getX(), pos.getY() - 1, tileZoom, tileLayer);
            this.tiles[pos2].setScreenPosition(X, Y - MapTile.tileSize);
        }
        else if (!this.tiles[pos1].isVisible()
                  && this.tiles[pos2].isVisible()
                  && this.tiles[pos2].getVisibleArea() < TileMap.tileAreaLimit
                  && this.tiles[pos2].getScreenY() > 0) {
            int X = this.tiles[pos2].getScreenX();
            int Y = this.tiles[pos2].getScreenY();
            Point pos = this.tiles[pos2].getTileIndex();
            this.tiles[pos1].setTileIndex(pos.getX(), pos.getY() - 1, tileZoom, tileLayer);
            this.tiles[pos1].setScreenPosition(X, Y - MapTile.tileSize);
        }
        else {

            // No branch matched, so the column cannot be extended. The slot states are logged when
            // debugging is on, and mainTile is cleared so that layoutTiles rebuilds through
            // showItem.
            if (AppSettings.debugEnabled) AppSettings.Logger.appendLog("Other(a)->" + pos1);
            if (AppSettings.debugEnabled) AppSettings.Logger.appendLog("Other(a)->" + this.tiles[pos1].isVisible());
            if (AppSettings.debugEnabled) AppSettings.Logger.appendLog("Other(a)->" + this.tiles[pos1].getVisibleArea());
            if (AppSettings.debugEnabled) AppSettings.Logger.appendLog("Other(b)->" + pos2);
            if (AppSettings.debugEnabled) AppSettings.Logger.appendLog("Other(b)->" + this.tiles[pos2].isVisible());
            if (AppSettings.debugEnabled) AppSettings.Logger.appendLog("Other(b)->" + this.tiles[pos2].getVisibleArea());
            if (AppSettings.debugEnabled) AppSettings.Logger.appendLog("Other(c)->" + pos3);
            if (AppSettings.debugEnabled) AppSettings.Logger.appendLog("Other(c)->" + this.tiles[pos3].isVisible());
            if (AppSettings.debugEnabled) AppSettings.Logger.appendLog("Other(c)->" + this.tiles[pos3].getVisibleArea());

            mainTile = null;
        }
    }

    /**
     * Puts the tile one column over, on the same row, into position2 beside position1, or into
     * position1 beside position2 when only position2 is visible. Right is the default side. Left
     * is used when the source tile reaches the right screen edge, and then only if its left edge
     * is past 0. Example on a 240 px screen: a tile at X 40 whose right edge reaches 240 gets its
     * neighbour at X 40 - tileSize with index x - 1. A tile at X 0 or less that also reaches the
     * right edge spans the full width, so nothing is placed.
     */
    private void extendTile(final int position1, final int position2) {
        if (!this.tiles[position2].isVisible()) {
            if (this.tiles[position1].isVisible() && this.tiles[position1].getVisibleArea() < TileMap.tileAreaLimit) {
                int X = this.tiles[position1].getScreenX();
                int Y = this.tiles[position1].getScreenY();
                // if width is full 
                if ((X + MapTile.tileSize) >= ScreenCanvas.screenWidth) {
                    if (X > 0) {
                        // GO LEFT
                        Point point = this.tiles[position1].getTileIndex();
                        this.tiles[position2].setTileIndex(point.getX() - 1, point.getY(), tileZoom, tileLayer);
                        this.tiles[position2].setScreenPosition(X - MapTile.tileSize, Y);
                    }
                }
                else { // GO RIGHT
                    Point point = this.tiles[position1].getTileIndex();
                    this.tiles[position2].setTileIndex(point.getX() + 1, point.getY(), tileZoom, tileLayer);
                    this.tiles[position2].setScreenPosition(X + MapTile.tileSize, Y);
                }
            }
        }
        else if (!this.tiles[position1].isVisible() // second visible, first not
                  && this.tiles[position2].getVisibleArea() < TileMap.tileAreaLimit) {
            int X = this.tiles[position2].getScreenX();
            int Y = this.tiles[position2].getScreenY();

            // if width is full 
            if ((X + MapTile.tileSize) < ScreenCanvas.screenWidth) { // GO RIGHT
                Point point = this.tiles[position2].getTileIndex();
                this.tiles[position1].setTileIndex(point.getX() + 1, point.getY(), tileZoom, tileLayer);
                this.tiles[position1].setScreenPosition(X + MapTile.tileSize, Y);
            }
            else { // GO LEFT
                if (X > 0) {
                    Point point = this.tiles[position2].getTileIndex();
                    this.tiles[position1].setTileIndex(point.getX() - 1, point.getY(), tileZoom, tileLayer);
                    this.tiles[position1].setScreenPosition(X - MapTile.tileSize, Y);
                }
            }
        }
    }

    // perform paint
    public final void paint(final Graphics g) {
        // Only visible slots are drawn, in slot order, so a later slot overdraws an earlier one
        // where they overlap.
        for (int i = 0; i < this.tiles.length; i++) {
            if (this.tiles[i].isVisible()) {
                this.tiles[i].draw(g);
            }
        }
    }

    // move map
    public final void shift(final int X, final int Y) {
        // Without mainTile (before the first showItem, or after placeNeighbors gave up) the map
        // stays where it is, as centerView and toScreen do.
        if (mainTile == null) {
            return;
        }
        // Only visible slots move. Hidden ones were reset by computeCoverage and are placed again
        // by the layoutTiles call below, which also fills the gap the shift opened.
        for (int i = 0; i < this.tiles.length; i++) {
            if (this.tiles[i].isVisible()) {
                int x = this.tiles[i].getScreenX();
                int y = this.tiles[i].getScreenY();
                this.tiles[i].setScreenPosition(x + X, y + Y);
            }
        }
        int x = this.mainTile.getScreenX();
        int y = this.mainTile.getScreenY();
        this.mainTile.setScreenPosition(x + X, y + Y);
        this.layoutTiles();
    }

    // tile is ready
    private void notifyReady() {
        // Set before the event so that layoutTiles does not notify again until onResult(null) or
        // onError clears it.
        this.notified = true;
        this.listener.handleEvent(55, this.tiles);
    }

    // result received
    public final void onResult(final Object data) {
        if (data != null) {
            ServiceData serviceData = (ServiceData) data;
            // The id field carries the slot index, 0 to 5.
            int tileId = (int) serviceData.getId();
            if (serviceData.getData() != null) {
                this.tiles[tileId].setImageData(serviceData.getData());
            }
            else {
                this.tiles[tileId].setEmpty(true);
            }
            // Sent after every single tile result, with or without image data.
            this.listener.handleEvent(63, null);
        }
        else {
            // A null result ends a batch. Layout runs while notified is still true, so this pass
            // fills gaps without raising event 55. notified and incomplete are cleared afterwards,
            // so the next layout that finds a missing image can notify again.
            this.layoutTiles();
            this.notified = false;
            this.listener.handleEvent(56, null);
            this.incomplete = false;
        }
    }

    // is notified
    public final boolean isNotified() {
        return this.notified;
    }

    // process error
    public final void onError(final String errorMessage) {
        try {
            // The message is read as a slot index. A non-numeric message, or an index outside 0 to
            // 5, throws; it is only printed, and the reset below still runs.
            int id = Integer.valueOf(errorMessage).intValue();
            this.tiles[id].setEmpty(true);
        }
        catch (Exception e) {
            System.out.println("processError()-> " + errorMessage);
        }
        // notify listener; as onResult(null), the next covered screen can notify again
        this.notified = false;
        this.listener.handleEvent(56, null);
        this.incomplete = false;
        Runtime.getRuntime().gc();
        System.gc();
    }

    // to screen
    public static Point toScreen(final LatLon item) {
        if (mainTile != null) {
            if (item != null) {
                // Converts relative to mainTile's screen position; returns null when mainTile or
                // the item is missing.
                return MapTile.latLonToScreen(mainTile, item);
            }
        }
        return null;
    }

    // check if item is close to the screen edge
    public static boolean isNearEdge(final LatLon item) {
        Point pos;
        // Example on a 240 x 320 screen: x 15 or x 225 is near an edge, (120, 310) is near the
        // bottom, and (120, 160) is not near any edge. A null item or a missing mainTile gives
        // false.
        if (((pos = toScreen(item)) != null) && (pos.getX() < 20 || pos.getX() > (ScreenCanvas.screenWidth - 20))) {
            return true;
        }
        else if ((pos != null) && (pos.getY() < 20 || pos.getY() > (ScreenCanvas.screenHeight - 20))) {
            return true;
        }
        return false;
    }

    // check if it's on visible area
    public static boolean isOnScreen(final LatLon item) {
        Point pos;
        // The bounds are strict, so a point exactly on x 0, y 0, the width or the height counts as
        // off the screen.
        if (((pos = toScreen(item)) != null) && (pos.getX() > 0 && pos.getX() < ScreenCanvas.screenWidth)
             && (pos.getY() > 0 && pos.getY() < ScreenCanvas.screenHeight)) {
            return true;
        }
        return false;
    }

    // perform move
    public final void move(final int eventX, final int eventY) {
        boolean shortInterval;
        int dampingFactor;
        long currentTime = System.currentTimeMillis();
        // Drag events within 500 ms of the previous one move 30 px per unit, slower ones 5 px.
        // Example: eventX -2 gives shift(-60, 0) in a fast drag and shift(-10, 0) otherwise.
        if (shortInterval = currentTime < this.lastMoveTime + 500) {
            dampingFactor = 30;
        }
        else {
            dampingFactor = 5;
        }
        this.shift(eventX * dampingFactor, eventY * dampingFactor);
        this.lastMoveTime = currentTime;
    }

    // perform center view
    public static void centerView() {
        int centerX = ScreenCanvas.screenWidth / 2;
        int centerY = ScreenCanvas.screenHeight / 2;
        Point point;
        if (mainTile != null) {
            point = mainTile.getTileOffset();
            // Only mainTile is moved; the six slots keep their positions, and this method does not
            // call layoutTiles.
            mainTile.setScreenPosition(centerX - point.getX(), centerY - point.getY());
        }
    }


    public static LatLon itemAtCenter() {
        int mapCenterX = ScreenCanvas.screenWidth / 2;
        int mapCenterY = ScreenCanvas.screenHeight / 2;
        // The screen centre is converted through mainTile's current position, so the result
        // follows every shift.
        return MapTile.screenToLatLon(mainTile, new Point(mapCenterX, mapCenterY));
    }

}
