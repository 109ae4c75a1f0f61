/*
 * A stand-in for the FindMe back-end (not the real server): it answers the map client's
 * http://maps.google.com/staticmap?center=LAT,LON&zoom=Z&size=256x256&maptype=T requests (which
 * reach this server as a proxy) with a 256x256 PNG drawn for that tile: a plain background per map
 * type, a latitude/longitude grid that joins up with the neighbouring tiles, and the tile's centre,
 * zoom and map type as text. It is not a map renderer.
 */
package findme.server;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageIO;

final class TileRenderer {

    static final int SIZE = 256;

    private TileRenderer() {
    }

    /** The XYZ tile (Web Mercator, y southward) that holds the point at zoom z; x wrapped. */
    static int[] tileOf(double lat, double lon, int z) {
        double n = Math.pow(2, z);
        double lonN = wrapLon(lon);
        int x = (int) Math.floor((lonN + 180.0) / 360.0 * n);
        x = (int) (((x % (long) n) + (long) n) % (long) n);
        double phi = Math.toRadians(lat);
        double yf = (1.0 - Math.log(Math.tan(phi) + 1.0 / Math.cos(phi)) / Math.PI) / 2.0 * n;
        int y = Double.isNaN(yf) ? -1 : (int) Math.floor(yf);
        return new int[] {x, y};
    }

    static double wrapLon(double lon) {
        double l = (lon + 180.0) % 360.0;
        if (l < 0) {
            l += 360.0;
        }
        return l - 180.0;
    }

    /** Null when the centre lies outside the map (no tile row there). */
    static byte[] render(double lat, double lon, int zoom, String mapType) throws IOException {
        if (zoom < 0 || zoom > 22) {
            return null;
        }
        int[] t = tileOf(lat, lon, zoom);
        long n = 1L << zoom;
        if (t[1] < 0 || t[1] >= n) {
            return null;
        }
        double world = SIZE * (double) n;
        double originX = t[0] * (double) SIZE;
        double originY = t[1] * (double) SIZE;

        Color bg;
        Color grid;
        Color ink;
        if ("satellite".equals(mapType)) {
            bg = new Color(0x2f, 0x3d, 0x2c);
            grid = new Color(0x6b, 0x85, 0x63);
            ink = new Color(0xf0, 0xf0, 0xe8);
        } else if ("terrain".equals(mapType)) {
            bg = new Color(0xe4, 0xec, 0xd2);
            grid = new Color(0xa9, 0xbb, 0x8c);
            ink = new Color(0x3a, 0x4a, 0x2a);
        } else {
            bg = new Color(0xf2, 0xef, 0xe9);
            grid = new Color(0xc6, 0xc0, 0xb2);
            ink = new Color(0x40, 0x40, 0x48);
        }

        BufferedImage img = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(bg);
            g.fillRect(0, 0, SIZE, SIZE);

            // the tile's bounds in degrees
            double west = originX / world * 360.0 - 180.0;
            double east = (originX + SIZE) / world * 360.0 - 180.0;
            double north = latOf(originY / world);
            double south = latOf((originY + SIZE) / world);
            double step = niceStep((east - west) / 4.0);

            g.setColor(grid);
            g.setStroke(new BasicStroke(1f));
            for (double l = Math.ceil(west / step) * step; l < east; l += step) {
                int px = (int) Math.floor((l + 180.0) / 360.0 * world - originX);
                g.drawLine(px, 0, px, SIZE - 1);
            }
            for (double p = Math.ceil(south / step) * step; p < north; p += step) {
                int py = (int) Math.floor(yOf(p) * world - originY);
                g.drawLine(0, py, SIZE - 1, py);
            }
            g.setColor(grid.darker());
            g.drawRect(0, 0, SIZE - 1, SIZE - 1);

            g.setColor(ink);
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
            FontMetrics fm = g.getFontMetrics();
            String[] lines = {
                String.format(Locale.ROOT, "%.5f, %.5f", lat, lon),
                "zoom " + zoom + "  tile " + t[0] + "/" + t[1],
                mapType == null ? "mobile" : mapType
            };
            int y = SIZE / 2 - (lines.length * fm.getHeight()) / 2 + fm.getAscent();
            for (String s : lines) {
                g.drawString(s, (SIZE - fm.stringWidth(s)) / 2, y);
                y += fm.getHeight();
            }
        } finally {
            g.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Mercator y (0 top .. 1 bottom) of a latitude. */
    private static double yOf(double lat) {
        double phi = Math.toRadians(lat);
        return (1.0 - Math.log(Math.tan(phi) + 1.0 / Math.cos(phi)) / Math.PI) / 2.0;
    }

    /** Latitude of a Mercator y (0 top .. 1 bottom). */
    private static double latOf(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y))));
    }

    /** 1, 2 or 5 times a power of ten, at least d. */
    private static double niceStep(double d) {
        double p = Math.pow(10, Math.floor(Math.log10(d)));
        for (double m : new double[] {1, 2, 5, 10}) {
            if (m * p >= d) {
                return m * p;
            }
        }
        return 10 * p;
    }
}
