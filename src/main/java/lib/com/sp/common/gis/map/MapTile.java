/*
 * Mercator tile math and drawing for one map tile. initTables must run first, because every
 * conversion divides by its per-zoom tables. setCenter or setTileIndex assigns the tile index and
 * zoom, setScreenPosition places the tile, and latLonToScreen and screenToLatLon convert through
 * the world pixel grid. The tile then draws its image, a white square when marked empty, or a
 * yellow loading square.
 */
package lib.com.sp.common.gis.map;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lib.com.sp.common.gis.items.LatLon;
import lib.com.sp.common.gui.ScreenCanvas;
import lib.com.sp.common.gui.draw.Point;
import lib.com.sp.common.utils.MathFunctions;

public final class MapTile {

	private static double pi = 3.1415926535;
	public static int tileSize = 256;

	private static double[] pixelsPerDegree = new double[18];
	private static double[] pixelsPerRadian = new double[18];

	private static int[] tilesPerSide = new int[18];
	private static double[] halfWorld = new double[18];

	private Point tileIndex;
	private Point tileOffset;
	private int zoom;
	private int layer = 0;
	private static double worldSize = 256;
	private static double twoPi;
	private static double degreesToRadians;
	private Image image = null;
	public static String loadingText = "Loading...";
	private boolean empty = false;

	public final void setEmpty(boolean aEmpty) {
		this.empty = aEmpty;
	}

	/**
	 * -10000 means the screen position has not been set; isVisible reports false for it, and each
	 * setter and reset restores it.
	 */
	private int screenX = -10000;
	private int screenY = -10000;

	public final LatLon getCenterLatLon() {
		// Pixel at the tile's middle in world coordinates; at zoom 17 tile (0,0) gives (128,128),
		// and with half-world 128 that becomes longitude 0, latitude 0.
		double posX = (getTileIndex().getX() * tileSize) + (tileSize / 2);
		double posY = (getTileIndex().getY() * tileSize) + (tileSize / 2);

		double h = halfWorld[getZoom()];
		double f = pixelsPerDegree[getZoom()];
		double d = pixelsPerRadian[getZoom()];
		double lon = (posX - h) / f;
		double g = (posY - h) / (-1 * d);
		double lat = (2 * MathFunctions.atan(MathFunctions.exp(g)) - (Math.PI / 2)) * 180 / pi;
		LatLon latLon = new LatLon(lon, lat);
		return latLon;
	}

	/**
	 * The loop runs from zoom 17 down with the world doubling each step: zoom 17 is 256 px (one
	 * tile), zoom 16 is 512, and zoom 0 is 256 * 2^17 px (131072 tiles per side).
	 */
	public static void initTables() {
		twoPi = 2 * pi;
		degreesToRadians = pi / 180;
		worldSize = 256;

		for (int zoom = 17; zoom >= 0; zoom--) {
			pixelsPerDegree[zoom] = worldSize / 360;
			pixelsPerRadian[zoom] = (float) (worldSize / twoPi);
			halfWorld[zoom] = worldSize / 2;
			tilesPerSide[zoom] = (int) (worldSize / 256);
			worldSize *= 2;
		}
	}

	public final void setCenter(double centerLat, double centerLon, int zoom, int layer) {
		this.zoom = zoom;
		// toTileIndex also records, through toTilePixel, the centre's pixel offset inside the tile
		// in tileOffset.
		tileIndex = toTileIndex(centerLat, centerLon, zoom);
		computeLatLon(centerLat, centerLon, zoom);
		this.layer = layer;
		image = null;
		empty = false;
		screenX = -10000;
		screenY = -10000;
	}

	public final void reset() {
		image = null;
		empty = false;
		screenX = -10000;
		screenY = -10000;
	}

	public final void setTileIndex(int tileX, int tileY, int zoom, int layer) {
		double h = halfWorld[zoom];
		double f = pixelsPerDegree[zoom];
		double d = pixelsPerRadian[zoom];
		// tileX and tileY are tile indices. Multiplying by tileSize gives the tile's
		// top-left world pixel.
		double lon = (tileX * tileSize - h) / f;
		// World y grows southward, so the latitude term is negated before the inverse Mercator
		// step 2*atan(e^g) - pi/2.
		double g = (tileY * tileSize - h) / (-1 * d);
		double lat = (2 * MathFunctions.atan(MathFunctions.pow(Math.E, g)) - (Math.PI / 2)) * 180 / Math.PI;

		// Update tile
		this.zoom = zoom;
		tileIndex = new Point(tileX, tileY);
		computeLatLon(lat, lon, zoom);
		this.layer = layer;
		image = null;
		empty = false;
		screenX = -10000;
		screenY = -10000;
	}

	public final boolean isVisible() {
		if (screenX == -10000 || screenY == -10000) {
			return false;
		}
		// Overlap test between the tile square and the screen: on a 240-pixel-wide screen, screenX
		// -200 is visible because -200 + 256 = 56 > 0.
		return (screenX + tileSize > 0) && (screenX < ScreenCanvas.screenWidth) && (screenY + tileSize > 0) && (screenY < ScreenCanvas.screenHeight);
	}

	public final int getVisibleArea() {
		if (isVisible()) {
			// Width of the part on screen; with screenX -200 on a 240-pixel screen it is min(256,
			// min(440, 56)) = 56.
			int w = Math.min(tileSize, Math.min(ScreenCanvas.screenWidth - screenX, screenX + tileSize));
			int h = Math.min(tileSize, Math.min(ScreenCanvas.screenHeight - screenY, screenY + tileSize));
			return w * h;
		} else {
			return 0;
		}
	}

	public final int getZoom() {
		return zoom;
	}

	public final int getLayer() {
		return layer;
	}

	public final Point getTileOffset() {
		return tileOffset;
	}

	public final Point getTileIndex() {
		return tileIndex;
	}

	public final void setScreenPosition(int x, int y) {
		screenX = x;
		screenY = y;
	}

	public final int getScreenX() {
		return screenX;
	}

	public final int getScreenY() {
		return screenY;
	}

	private Point toTilePixel(double lat, double lon, int zoom) {
		Point tilePixel = new Point(0, 0);

		double d = pixelsPerDegree[zoom];
		double h = halfWorld[zoom];
		// At zoom 17 (256 px world), longitude 90 gives floor(128 + 90 * 256/360) = 192, and
		// latitude 0 gives y 128, so tileOffset is (192,128) and the tile index is (0,0).
		tilePixel.setX((int) Math.floor(h + lon * d));

		double f = Math.sin(lat * degreesToRadians);
		// Clamping sin(lat) keeps log((1+f)/(1-f)) finite at the poles.
		if (f > 0.9999)
			f = 0.9999;
		if (f < -0.9999)
			f = -0.9999;
		d = pixelsPerRadian[zoom];
		tilePixel.setY((int) Math.floor(h + 0.5 * MathFunctions.log((1 + f) / (1 - f)) * -1 * d));

		tileOffset = new Point(0, 0);
		tileOffset.setX((int) (tilePixel.getX() - Math.floor(tilePixel.getX() / tileSize) * tileSize));
		tileOffset.setY((int) (tilePixel.getY() - Math.floor(tilePixel.getY() / tileSize) * tileSize));
		return tilePixel;
	}

	private Point toTileIndex(double lat, double lon, int zoom) {
		Point tilePixel = toTilePixel(lat, lon, zoom);
		tilePixel.setX((int) Math.floor(tilePixel.getX() / tileSize));
		tilePixel.setY((int) Math.floor(tilePixel.getY() / tileSize));
		return tilePixel;
	}

	private LatLon computeLatLon(double lat_c, double lon_c, int zoom) {
		LatLon latLon = new LatLon(0, 0);

		Point tilePixel = toTilePixel(lat_c, lon_c, zoom);
		double x = tilePixel.getX();
		double y = tilePixel.getY();

		double f;
		double h = halfWorld[zoom];
		double d = pixelsPerDegree[zoom];
		f = pixelsPerRadian[zoom];
		latLon.setLongitude((x - h) / d);
		latLon.setLatitude((2 * MathFunctions.atan(MathFunctions.exp((y - h) / (-1 * f))) - (pi / 2)) / degreesToRadians);

		return latLon;
	}

	/**
	 * Converte coordenadas de tela em LatLon
	 *
	 * @param tile      o tile aonde as coordenadas de tela foram tiradas
	 * @param mapCoords as coordenadas de tela
	 * @return
	 */
	public static LatLon screenToLatLon(MapTile tile, Point mapCoords) {
		// Turns the tapped screen point into a world pixel by adding its offset from the tile's
		// screen corner to the tile's world corner.
		double posX = (tile.getTileIndex().getX() * tileSize) - tile.getScreenX() + mapCoords.getX();
		double posY = (tile.getTileIndex().getY() * tileSize) - tile.getScreenY() + mapCoords.getY();

		double h = halfWorld[tile.getZoom()];
		double f = pixelsPerDegree[tile.getZoom()];
		double d = pixelsPerRadian[tile.getZoom()];
		double lon = (posX - h) / f;
		double g = (posY - h) / (-1 * d);
		double lat = ((2 * MathFunctions.atan(MathFunctions.exp(g))) - (Math.PI / 2)) / degreesToRadians;
		LatLon latLon = new LatLon(lon, lat);
		return latLon;
	}

	/**
	 * Converte coordenadas geograficas em coordenadas de tela
	 *
	 * @param tile
	 * @param latLon
	 * @return null caso o tile nao tenha indice definido
	 */
	public static Point latLonToScreen(MapTile tile, LatLon latLon) {
		Point mapCoords = new Point(0, 0);

		double d = pixelsPerDegree[tile.getZoom()];
		double h = halfWorld[tile.getZoom()];
		mapCoords.setX((int) Math.floor(h + latLon.getLongitude() * d));

		double f = Math.sin(latLon.getLatitude() * pi / 180);
		if (f > 0.9999)
			f = 0.9999;
		if (f < -0.9999)
			f = -0.9999;
		d = pixelsPerRadian[tile.getZoom()];
		mapCoords.setY((int) Math.floor(h + 0.5 * MathFunctions.log((1 + f) / (1 - f)) * -1 * d));

		// There is no index until setCenter or setTileIndex has run.
		if (tile.getTileIndex() != null) {
			// The point's offset from the tile's world corner plus the tile's screen corner gives
			// its screen position.
			int tileScreenX = (mapCoords.getX() - (tile.getTileIndex().getX() * tileSize));
			int tileScreenY = (mapCoords.getY() - (tile.getTileIndex().getY() * tileSize));
			return new Point(tile.getScreenX() + tileScreenX, tile.getScreenY() + tileScreenY);
		}
		return null;
	}

	/**
	 * Seta uma imagem a partir dos dados
	 *
	 * @param data
	 */
	public final void setImageData(byte[] data) {
		// If decoding throws, the previous image is kept and the tile counts as empty, so it does
		// not show the loading placeholder for ever.
		try {
			if (data == null) {
				// Clearing the image without touching empty brings back the loading placeholder.
				image = null;
			} else {
				image = Image.createImage(data, 0, data.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
			empty = true;
		}
	}

	public final Image getImage() {
		return image;
	}

	public final void draw(Graphics g) {
		if (image != null) {
			g.drawImage(image, screenX, screenY, Graphics.TOP | Graphics.LEFT);
		} else {
			// Empty tiles are drawn white, tiles still waiting for data yellow with a blue border
			// and loadingText at their centre.
			if(empty){
				g.setColor(255, 255, 255);
				g.fillRect(screenX,screenY,tileSize,tileSize);
			}else{
				g.setColor(255, 255, 0);
				g.fillRect(screenX, screenY, tileSize, tileSize);
				g.setColor(0, 0, 255);
				g.drawRect(screenX, screenY, tileSize, tileSize);

				g.drawString(loadingText, screenX + (tileSize / 2), screenY + (tileSize / 2), Graphics.BASELINE | Graphics.HCENTER);
			}
		}
	}
}
