// Stand-in for the app's web site (ServerInfo.URL_SITE), which answers the weather at a place and
// the latest version number; it serves both from a small places file on 127.0.0.1.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SiteStandIn {
    private static final String HOST = "127.0.0.1";

    private final HttpServer server;
    private final int version;
    private final List<Place> places;

    private SiteStandIn(HttpServer server, int version, List<Place> places) {
        this.server = server;
        this.version = version;
        this.places = places;
    }

    /**
     * Starts serving on 127.0.0.1:port (0 picks a free port, see getPort).
     *
     * @param version     the number that /version answers
     * @param placesFile  CSV with the header region,lat,lon,condition,temp_c
     */
    public static SiteStandIn start(int port, int version, String placesFile) throws IOException {
        List<Place> places = readPlaces(placesFile);
        HttpServer server = HttpServer.create(new InetSocketAddress(HOST, port), 0);
        final SiteStandIn site = new SiteStandIn(server, version, places);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    site.handle(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        return site;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: port (default 8099), version (default 1), places file (default stubs/site/places.csv). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        int version = args.length > 1 ? Integer.parseInt(args[1]) : 1;
        String placesFile = args.length > 2 ? args[2] : "stubs/site/places.csv";
        SiteStandIn site = start(port, version, placesFile);
        System.out.println("SiteStandIn listening on http://" + HOST + ":" + site.getPort()
                + "/ (version " + version + ", places " + placesFile + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain; charset=UTF-8", "Only GET is served\n");
        } else if ("/version".equals(path)) {
            send(exchange, 200, "text/xml; charset=UTF-8", "<version>" + version + "</version>");
        } else if ("/weather".equals(path)) {
            handleWeather(exchange);
        } else {
            send(exchange, 404, "text/plain; charset=UTF-8", "Not found: " + path + "\n");
        }
    }

    private void handleWeather(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        double lat;
        double lon;
        try {
            lat = parseCoordinate(query.get("lat"), 90);
            lon = parseCoordinate(query.get("lon"), 180);
        } catch (IllegalArgumentException e) {
            send(exchange, 400, "text/plain; charset=UTF-8",
                    "lat and lon must be numbers within range\n");
            return;
        }
        Place nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (Place place : places) {
            double dLat = place.lat - lat;
            double dLon = place.lon - lon;
            double distance = dLat * dLat + dLon * dLon;
            if (distance < nearestDistance) {
                nearest = place;
                nearestDistance = distance;
            }
        }
        if (nearest == null) {
            send(exchange, 404, "text/plain; charset=UTF-8", "No places known\n");
            return;
        }
        long tempF = Math.round(nearest.tempC * 9.0 / 5.0 + 32);
        String body = "<weather><region>" + escape(nearest.region) + "</region>"
                + "<condition>" + escape(nearest.condition) + "</condition>"
                + "<temp_c>" + nearest.tempC + "</temp_c>"
                + "<temp_f>" + tempF + "</temp_f></weather>";
        send(exchange, 200, "text/xml; charset=UTF-8", body);
    }

    /** A finite number no further than limit from zero; anything else is an IllegalArgumentException. */
    private static double parseCoordinate(String text, double limit) {
        if (text == null) {
            throw new IllegalArgumentException("missing");
        }
        double value = Double.parseDouble(text.trim());
        if (Double.isNaN(value) || Math.abs(value) > limit) {
            throw new IllegalArgumentException("out of range: " + text);
        }
        return value;
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            try {
                query.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IllegalArgumentException e) {
                // a malformed escape leaves the parameter out, so it counts as missing
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static List<Place> readPlaces(String placesFile) throws IOException {
        List<Place> places = new ArrayList<Place>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                Files.newInputStream(Paths.get(placesFile)), StandardCharsets.UTF_8));
        try {
            String header = reader.readLine();
            if (header == null || !header.trim().equals("region,lat,lon,condition,temp_c")) {
                throw new IOException(placesFile + ": expected header region,lat,lon,condition,temp_c");
            }
            String line;
            int lineNumber = 1;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                if (line.trim().isEmpty()) {
                    continue;
                }
                String[] fields = line.split(",", -1);
                if (fields.length != 5) {
                    throw new IOException(placesFile + ":" + lineNumber + ": expected 5 fields");
                }
                try {
                    places.add(new Place(fields[0].trim(), Double.parseDouble(fields[1].trim()),
                            Double.parseDouble(fields[2].trim()), fields[3].trim(),
                            Integer.parseInt(fields[4].trim())));
                } catch (NumberFormatException e) {
                    throw new IOException(placesFile + ":" + lineNumber + ": " + e.getMessage());
                }
            }
        } finally {
            reader.close();
        }
        return places;
    }

    private static final class Place {
        final String region;
        final double lat;
        final double lon;
        final String condition;
        final int tempC;

        Place(String region, double lat, double lon, String condition, int tempC) {
            this.region = region;
            this.lat = lat;
            this.lon = lon;
            this.condition = condition;
            this.tempC = tempC;
        }
    }
}
