/*
 * Draws a red line between two points projected onto the screen. It can also draw a rotated
 * two-tone arrow at the screen centre and, while the widget is selected, a box with the distance
 * and compass direction between the points. setLocations fills every field that draw reads, so it
 * must run before draw. paint is empty, so the widget appears only through draw. Drawing
 * exceptions are caught and logged only when debug logging is on.
 */
package lib.com.sp.common.gis.items;

import javax.microedition.lcdui.Graphics;

import com.sp.app.AppSettings;
import lib.com.sp.common.gis.map.TileMap;
import lib.com.sp.common.gui.ScreenCanvas;
import lib.com.sp.common.gui.components.Widget;
import lib.com.sp.common.gui.draw.Point;
import lib.com.sp.common.location.GeoLocation;

public final class Azimuth extends Widget {

	int centerX = 0;
	int centerY = 0;
	private long meters = 0;
	private long kilometers = 0;
	int bearing = 0;
	private String label = "";
	private int direction = 0;
	Point fromPoint = new Point(0, 0);
	Point toPoint = new Point(0, 0);

	public final void draw(Graphics g, boolean showArrow, int arrowLength) {

		try {
			if (enabled) {

				g.setColor(0x00FF0000);

				if (fromPoint != null && toPoint != null) {
					g.drawLine(fromPoint.getX(), fromPoint.getY(), toPoint.getX(), toPoint.getY());

					if (showArrow) {
						// arrowLength only decides whether the arrow appears: both its width and
						// height are a quarter of the screen width, and it pivots on
						// centerX/centerY, not on either point.
						if (arrowLength > 0)
							drawArrow(g, centerX, centerY, bearing, ScreenCanvas.screenWidth / 4, ScreenCanvas.screenWidth / 4);
					}


					if (selected) {

						int boxHeight = (skin.getLabelFont().getHeight()) * 2;

						g.setColor(skin.getShadowColor());
						// The shadow is the 110-pixel box shifted 3 px right and 2 px down, so it
						// peeks out at the right and bottom; the box runs from 60 px left to 50 px
						// right of centre.
						g.fillRect((ScreenCanvas.screenWidth / 2) - 57, 21, 110, boxHeight + 2);

						g.setColor(skin.getBackgroundColor());
						g.fillRect((ScreenCanvas.screenWidth / 2) - 60, 19, 110, boxHeight + 2);

						g.setColor(skin.getTextColor());
						g.setFont(skin.getLabelFont());

						String kilA = String.valueOf(kilometers);
						String metA = String.valueOf(meters);

						g.drawString(kilA + "km/" + metA + "m", ScreenCanvas.screenWidth / 2, 19, Graphics.TOP | Graphics.HCENTER);
						g.drawString(label, ScreenCanvas.screenWidth / 2, 19 + (skin.getLabelFont().getHeight()), Graphics.TOP | Graphics.HCENTER);
					}
				}

			}
		} catch (Exception e) {
			if (AppSettings.debugEnabled) {
				AppSettings.Logger.appendLog("Azimuth.Point.drawIt() Exception->" + e);
			}
		}

	}

	/**
	 * Deve ser chamado o metodo draw.
	 *
	 * @param g
	 */
	public final void paint(Graphics g) {
	}

	/**
	 * Desenha uma seta na posicao informada.
	 *
	 * @param g
	 * @param xPosition x pos da seta
	 * @param yPosition y pos da seta
	 * @param angle     angulo // bearing
	 * @param width
	 * @param height
	 */
	public static void drawArrow(Graphics g, int xPosition, int yPosition,
	                             int angle, int width, int height) {

		int arrowBase = xPosition;

		// Three corners are rotated about the centre: left base (x - width, y + width), tip (x, y
		// - height) and right base (x + width, y + width), so the base drop uses width as well.
		int arrowBaseX = rotateX(xPosition, yPosition, xPosition - width,
				yPosition + width, angle);
		int arrowTipX = rotateX(xPosition, yPosition, xPosition, yPosition
				- height, angle);
		int arrowEndX = rotateX(xPosition, yPosition, xPosition + width,
				yPosition + width, angle);

		int arrowBaseY = rotateY(xPosition, yPosition, xPosition - width,
				yPosition + width, angle);
		int arrowTipY = rotateY(xPosition, yPosition, xPosition, yPosition
				- height, angle);
		int arrowEndY = rotateY(xPosition, yPosition, xPosition + width,
				yPosition + width, angle);

		g.setColor(0xFFFFFF);
		g.fillTriangle(arrowBase, yPosition, arrowBaseX, arrowBaseY,
				arrowTipX, arrowTipY);

		g.setColor(0);
		g.fillTriangle(arrowBase, yPosition, arrowTipX, arrowTipY, arrowEndX,
				arrowEndY);

		g.drawLine(arrowBase, yPosition, arrowBaseX, arrowBaseY);

		g.drawLine(arrowBaseX, arrowBaseY, arrowTipX, arrowTipY);
	}

	public final void setLocations(GeoLocation aFrom, GeoLocation aTo) {
		fromPoint = TileMap.toScreen(aFrom.toGisItem());
		toPoint = TileMap.toScreen(aTo.toGisItem());

		centerX = ScreenCanvas.screenWidth / 2;
		centerY = ScreenCanvas.screenHeight / 2;

		float t = aFrom.distanceTo(aTo);
		// Truncates the float distance and splits it into whole kilometres and the metre
		// remainder: 2500.7 gives 2 km and 500 m.
		kilometers = (((int) t) / 1000);
		meters = ((int) t) - (kilometers * 1000);

		direction = ((int) aFrom.bearingTo(aTo));
		// Arrow angle relative to aFrom's own getBearing value: bearing 90 and direction 45 give
		// 360 - 45 = 315. It is not reduced, so bearing 10 and direction 50 give 400, which
		// rotateX/rotateY treat as 40.
		bearing = 360 - ((int) (aFrom.getBearing() - direction));
		label = getDirectionName(direction) + "/ " + direction;
	}

	/**
	 * Turns the point clockwise on screen by aAngle degrees (57.296 is degrees per radian); with
	 * aAngle 90 the tip offset (0, -h) becomes (h, 0), pointing right.
	 */
	private static int rotateX(int xCenter, int yCenter, int xPlot, int yPlot, float aAngle) {
		double angle = 360.0 - aAngle;
		double rotatedX = xCenter
				+ (Math.cos(angle / 57.296) * (xPlot - xCenter) + (Math
				.sin(angle / 57.296) * (yPlot - yCenter)));
		return (int) rotatedX;
	}

	private static int rotateY(int xCenter, int yCenter, int xPlot, int yPlot, float aAngle) {
		double angle = 360.0 - aAngle;
		double rotatedY = yCenter
				+ Math.cos(angle / 57.296) * (yPlot - yCenter) - (Math
				.sin(angle / 57.296) * (xPlot - xCenter));
		return (int) rotatedY;
	}


	/**
	 * N, E, S and W each cover about ten degrees around their axis (N takes 0..5 and 355..360) and
	 * the diagonals fill the gaps; anything below 0 or above 360 gives "V".
	 */
	public static String getDirectionName(long d) {
		if (d > 5 && d < 85) {
			return "NE";
		} else if (d > 95 && d < 175) {
			return "SE";
		} else if (d > 185 && d < 265) {
			return "SW";
		} else if (d > 275 && d < 355) {
			return "NW";
		} else if ((d >= 0 && d < 6) || (d > 354 && d <= 360)) {
			return "N";
		} else if (d < 276 && d > 264) {
			return "W";
		} else if (d < 186 && d > 174) {
			return "S";
		} else if (d < 96 && d > 84) {
			return "E";
		} else {
			return "V";
		}
	}
}
