/*
 * A stand-in for the FindMe back-end (not the real server): the GIS broker's small gazetteer,
 * read from the resource findme/server/places.txt (lat, lon, address; tab separated). It answers
 * the nearest place to a point (broker request 15) and the point of a named place (request 16).
 */
package findme.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class Gazetteer {

    static final class Place {
        final double latitude;
        final double longitude;
        final String address;
        final String key;       // normalized address
        final String firstKey;  // normalized part before the first comma
        final List<String> words;

        Place(double latitude, double longitude, String address) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.address = address;
            this.key = normalize(address);
            int comma = address.indexOf(',');
            this.firstKey = normalize(comma < 0 ? address : address.substring(0, comma));
            this.words = Arrays.asList(key.split(" "));
        }
    }

    private final List<Place> places = new ArrayList<Place>();

    Gazetteer(InputStream in) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = r.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("\uFEFF")) {
                line = line.substring(1);
            }
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t");
            places.add(new Place(Double.parseDouble(f[0].trim()), Double.parseDouble(f[1].trim()), f[2].trim()));
        }
    }

    /** The nearest place within maxKm of the point, or null. */
    Place nearest(double latitude, double longitude, double maxKm) {
        Place best = null;
        double bestKm = maxKm;
        for (Place p : places) {
            double km = Position.distanceKm(latitude, longitude, p.latitude, p.longitude);
            if (km <= bestKm) {
                best = p;
                bestKm = km;
            }
        }
        return best;
    }

    /**
     * The place an address names: an exact match of the whole address or of its first part
     * (case, accents and punctuation ignored); otherwise the shortest address that contains every
     * word of the query. Null when nothing matches.
     */
    Place find(String address) {
        String q = normalize(address);
        if (q.length() == 0) {
            return null;
        }
        for (Place p : places) {
            if (p.key.equals(q)) {
                return p;
            }
        }
        for (Place p : places) {
            if (p.firstKey.equals(q)) {
                return p;
            }
        }
        List<String> qw = Arrays.asList(q.split(" "));
        Place best = null;
        for (Place p : places) {
            if (p.words.containsAll(qw) && (best == null || p.key.length() < best.key.length())) {
                best = p;
            }
        }
        return best;
    }

    static String normalize(String s) {
        String d = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return d.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
    }
}
