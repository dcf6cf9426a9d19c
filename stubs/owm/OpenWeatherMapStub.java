package owm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the OpenWeatherMap server, which cannot be reached here. It answers the weatherlib
 * 1.6.0 requests the app makes (current weather and daily forecast by city id, city search by name
 * and by position) in OpenWeatherMap's JSON, from the cities in cities.csv beside it, with
 * temperatures converted to the units asked for. The app reaches it through the http.proxyHost
 * and http.proxyPort settings. Run it alone with: java stubs/owm/OpenWeatherMapStub.java [port]
 */
public class OpenWeatherMapStub {

    private static final String DATA = "stubs/owm/cities.csv";

    static final class City {
        String[] f;
        String id() { return f[0]; }
        String name() { return f[1]; }
        double lat() { return Double.parseDouble(f[3]); }
        double lon() { return Double.parseDouble(f[4]); }
        double num(int i) { return Double.parseDouble(f[i]); }
        /** Forecast day i (0 is today): code, min, max. */
        String[] day(int i) { return f[13 + i].split("/"); }
        int days() { return f.length - 13; }
    }

    private final List<City> cities = new ArrayList<>();
    private HttpServer server;

    public static OpenWeatherMapStub start(int port) throws IOException {
        OpenWeatherMapStub stub = new OpenWeatherMapStub();
        for (String line : Files.readAllLines(Paths.get(DATA), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                City city = new City();
                city.f = line.split(",");
                stub.cities.add(city);
            }
        }
        stub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        stub.server.createContext("/", stub::handle);
        stub.server.start();
        return stub;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        String path = exchange.getRequestURI().getPath();
        String units = q.getOrDefault("units", "standard");
        String body = null;
        if (path.equals("/data/2.5/weather") && byId(q.get("id")) != null) {
            body = current(byId(q.get("id")), units);
        } else if (path.equals("/data/2.5/forecast/daily") && byId(q.get("id")) != null) {
            City city = byId(q.get("id"));
            int cnt = Math.min(Integer.parseInt(q.getOrDefault("cnt", "7")), city.days());
            body = forecast(city, cnt, units);
        } else if (path.equals("/data/2.5/find")) {
            body = find(q);
        }
        int status = body == null ? 404 : 200;
        byte[] bytes = (body == null ? "{\"cod\":\"404\",\"message\":\"city not found\"}" : body)
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private City byId(String id) {
        for (City city : cities) {
            if (city.id().equals(id)) {
                return city;
            }
        }
        return null;
    }

    /** Cities whose name holds q, or the cnt nearest to lat/lon. */
    private String find(Map<String, String> q) {
        List<City> found = new ArrayList<>();
        if (q.containsKey("q")) {
            for (City city : cities) {
                if (city.name().toLowerCase(Locale.ROOT).contains(q.get("q").toLowerCase(Locale.ROOT))) {
                    found.add(city);
                }
            }
        } else if (q.containsKey("lat") && q.containsKey("lon")) {
            double lat = Double.parseDouble(q.get("lat"));
            double lon = Double.parseDouble(q.get("lon"));
            found.addAll(cities);
            found.sort(Comparator.comparingDouble(c -> Math.hypot(c.lat() - lat, c.lon() - lon)));
            found = found.subList(0, Math.min(Integer.parseInt(q.getOrDefault("cnt", "1")), found.size()));
        } else {
            return null;
        }
        StringBuilder list = new StringBuilder();
        for (City city : found) {
            list.append(list.length() == 0 ? "" : ",").append(String.format(Locale.ROOT,
                    "{\"id\":%s,\"name\":\"%s\",\"coord\":{\"lat\":%s,\"lon\":%s},\"sys\":{\"country\":\"%s\"}}",
                    city.id(), city.name(), city.f[3], city.f[4], city.f[2]));
        }
        return "{\"cod\":\"200\",\"count\":" + found.size() + ",\"list\":[" + list + "]}";
    }

    private String current(City c, String units) {
        String[] today = c.day(0);
        return String.format(Locale.ROOT, "{\"id\":%s,\"name\":\"%s\",\"cod\":200,\"dt\":%d,"
                        + "\"coord\":{\"lat\":%s,\"lon\":%s},\"sys\":{\"country\":\"%s\"},\"weather\":[%s],"
                        + "\"main\":{\"temp\":%.1f,\"temp_min\":%.1f,\"temp_max\":%.1f,\"humidity\":%s,\"pressure\":%s},"
                        + "\"wind\":{\"speed\":%.1f,\"deg\":%s},\"clouds\":{\"all\":%s}}",
                c.id(), c.name(), System.currentTimeMillis() / 1000, c.f[3], c.f[4], c.f[2], condition(c.f[6]),
                temp(c.num(7), units), temp(Double.parseDouble(today[1]), units),
                temp(Double.parseDouble(today[2]), units), c.f[8], c.f[9], speed(c.num(10), units), c.f[11], c.f[12]);
    }

    private String forecast(City c, int cnt, String units) {
        // The day, night, eve and morn values are built from only the row's min and max: day is
        // max, night and morn are min, and eve is their mean. OpenWeatherMap reports each part of
        // the day separately.
        long noon = System.currentTimeMillis() / 86400000L * 86400L + 43200L;
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < cnt; i++) {
            String[] day = c.day(i);
            double min = temp(Double.parseDouble(day[1]), units);
            double max = temp(Double.parseDouble(day[2]), units);
            list.append(i == 0 ? "" : ",").append(String.format(Locale.ROOT,
                    "{\"dt\":%d,\"temp\":{\"day\":%.1f,\"min\":%.1f,\"max\":%.1f,\"night\":%.1f,\"eve\":%.1f,"
                            + "\"morn\":%.1f},\"pressure\":%s,\"humidity\":%s,\"weather\":[%s],\"speed\":%.1f,"
                            + "\"deg\":%s,\"clouds\":%s}",
                    noon + i * 86400L, max, min, max, min, (min + max) / 2, min, c.f[9], c.f[8], condition(day[0]),
                    speed(c.num(10), units), c.f[11], c.f[12]));
        }
        return String.format(Locale.ROOT, "{\"cod\":\"200\",\"city\":{\"id\":%s,\"name\":\"%s\","
                        + "\"coord\":{\"lat\":%s,\"lon\":%s},\"country\":\"%s\",\"population\":%s},\"cnt\":%d,\"list\":[%s]}",
                c.id(), c.name(), c.f[3], c.f[4], c.f[2], c.f[5], cnt, list);
    }

    private static String condition(String code) {
        // Every 7xx code is named "Mist" here, while OpenWeatherMap gives codes such as 741 their
        // own names, like "Fog". The description is also just this name in lower case, where
        // OpenWeatherMap gives its own text, such as "light rain".
        String[] groups = {"", "", "Thunderstorm", "Drizzle", "", "Rain", "Snow", "Mist", "Clouds"};
        String main = code.equals("800") ? "Clear" : groups[Integer.parseInt(code) / 100];
        return String.format("{\"id\":%s,\"main\":\"%s\",\"description\":\"%s\"}", code, main,
                main.toLowerCase(Locale.ROOT));
    }

    private static double temp(double celsius, String units) {
        switch (units) {
            case "imperial":
                return celsius * 9 / 5 + 32;
            case "metric":
                return celsius;
            default:
                return celsius + 273.15;
        }
    }

    private static double speed(double metresPerSecond, String units) {
        return units.equals("imperial") ? metresPerSecond * 2.23694 : metresPerSecond;
    }

    public static void main(String[] args) throws IOException {
        OpenWeatherMapStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("OpenWeatherMap stub on 127.0.0.1:" + stub.getPort());
    }
}
