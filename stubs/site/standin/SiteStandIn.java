// Stand-in for the app's web site (ServerInfo.URL_SITE), which answers the weather at a place and
// the latest version number; it serves both from a small places file on 127.0.0.1.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Routes each request by path alone, ignoring the method. For /weather it picks the nearest places
 * row and answers in XML, with °F rounded from °C (for example, -3 °C gives 26.6, sent as 27). A
 * query string that is missing, lacks lat or lon, or has non-numeric values raises a
 * RuntimeException, which is answered with 400.
 */
public class SiteStandIn implements HttpHandler {
    private final HttpServer server;
    private final int version;
    /** Lines of region,lat,lon,condition,temp_c; the first is the header. */
    private final List<String> places;

    private SiteStandIn(int port, int version, String placesFile) throws IOException {
        this.version = version;
        places = Files.readAllLines(Paths.get(placesFile), StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    /**
     * Serves on 127.0.0.1:port; /version answers version, /weather the nearest of placesFile.
     */
    public static SiteStandIn start(int port, int version, String placesFile) throws IOException {
        return new SiteStandIn(port, version, placesFile);
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: port (default 8099), version (default 1), places file (default stubs/site/places.csv). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        int version = args.length > 1 ? Integer.parseInt(args[1]) : 1;
        String placesFile = args.length > 2 ? args[2] : "stubs/site/places.csv";
        start(port, version, placesFile);
        System.out.println("site stand-in on http://127.0.0.1:" + port + "/ (version " + version + ")");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/version")) {
            send(exchange, 200, "<version>" + version + "</version>");
        } else if (path.equals("/weather")) {
            try {
                Map<String, String> query = query(exchange.getRequestURI().getQuery());
                send(exchange, 200, weather(Double.parseDouble(query.get("lat")),
                        Double.parseDouble(query.get("lon"))));
            } catch (RuntimeException e) {
                send(exchange, 400, "lat and lon must be numbers");
            }
        } else {
            send(exchange, 404, "not found");
        }
    }

    /**
     * The weather of the place nearest to lat, lon (squared degrees); °F is computed from °C.
     */
    private String weather(double lat, double lon) {
        String[] nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (String line : places.subList(1, places.size())) {
            String[] place = line.split(",");
            double dLat = Double.parseDouble(place[1]) - lat;
            double dLon = Double.parseDouble(place[2]) - lon;
            if (dLat * dLat + dLon * dLon < nearestDistance) {
                nearestDistance = dLat * dLat + dLon * dLon;
                nearest = place;
            }
        }
        int tempC = Integer.parseInt(nearest[4]);
        return "<weather><region>" + nearest[0] + "</region><condition>" + nearest[3]
                + "</condition><temp_c>" + tempC + "</temp_c><temp_f>" + Math.round(tempC * 9.0 / 5 + 32)
                + "</temp_f></weather>";
    }

    private static Map<String, String> query(String query) {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            params.put(nameValue[0], nameValue[1]);
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "text/xml" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
