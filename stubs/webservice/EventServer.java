// Stand-in for the event's web service that RestClient calls, which can't be had here: a small
// HTTP server on the JDK's com.sun.net.httpserver answering the six endpoints from guests and
// bottles loaded from CSV files (first row: the field names; first column: the barcode) and kept
// in memory. Run it alone from the project's root, on the port of the url string and with the
// apiKey of src/main/res/values/strings.xml:
//   java stubs/webservice/EventServer.java [guests.csv bottles.csv]
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EventServer {

    private static final String[] CATEGORIES = {"adult", "teen", "kid"};

    private final String apiKey;
    private final Map<String, Map<String, String>> guests;
    private final Map<String, Map<String, String>> bottles;
    private final HttpServer server;

    public EventServer(int port, String apiKey, String guestsCsv, String bottlesCsv) throws IOException {
        this.apiKey = apiKey;
        guests = load(guestsCsv);
        bottles = load(bottlesCsv);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, Map<String, String>> load(String csv) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(csv), StandardCharsets.UTF_8);
        String[] names = lines.get(0).split(",");
        Map<String, Map<String, String>> rows = new LinkedHashMap<>();
        for (String line : lines.subList(1, lines.size())) {
            if (!line.trim().isEmpty()) {
                String[] values = line.split(",", -1);
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < names.length; i++) {
                    row.put(names[i], values[i]);
                }
                rows.put(values[0], row);
            }
        }
        return rows;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        String endpoint = exchange.getRequestURI().getPath().substring(1);
        String reply = apiKey.equals(query.get("apiKey")) ? answer(endpoint, query) : reply("02", "apiKey no valida", null);
        if (reply == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String endpoint, Map<String, String> query) {
        Map<String, String> guest = guests.get(query.get("barCode"));
        Map<String, String> bottle = bottles.get(query.get("barCode"));
        switch (endpoint) {
            case "validateGuest":
                return guest == null ? reply("01", "Invitado no encontrado", null) : reply("00", "OK", object(guest));
            case "updateGuest":
                return guest == null ? reply("01", "Invitado no encontrado", null) : updateGuest(guest, query);
            case "updateLiquor":
                if (bottle == null) {
                    return reply("01", "Botella no encontrada", null);
                }
                bottle.put("opened", "1");
                return reply("00", "OK", null);
            case "queryLiquorByBarcode":
                return bottle == null ? reply("01", "Botella no encontrada", null)
                        : reply("00", "OK", array(Collections.singletonList(bottle)));
            case "queryLiquor":
                return reply("00", "OK", array(bottles.values()));
            case "queryLiquorStatistics":
                return reply("00", "OK", array(statistics()));
            default:
                return null;
        }
    }

    /** The adults, teens and kids given are totals; they replace the used counts if all are within the maximums. */
    private String updateGuest(Map<String, String> guest, Map<String, String> query) {
        int[] totals = new int[CATEGORIES.length];
        for (int i = 0; i < CATEGORIES.length; i++) {
            try {
                totals[i] = Integer.parseInt(query.get(CATEGORIES[i] + "s"));
            } catch (NumberFormatException e) {
                return reply("03", "Cantidad no valida", null);
            }
            if (totals[i] < 0 || totals[i] > Integer.parseInt(guest.get("max_" + CATEGORIES[i]))) {
                return reply("03", "Cantidad fuera del maximo", null);
            }
        }
        for (int i = 0; i < CATEGORIES.length; i++) {
            guest.put("used_" + CATEGORIES[i], String.valueOf(totals[i]));
        }
        return reply("00", "OK", null);
    }

    /** One element per type and opened flag present, with how many bottles have both. */
    private List<Map<String, String>> statistics() {
        Map<String, Map<String, String>> groups = new LinkedHashMap<>();
        for (Map<String, String> bottle : bottles.values()) {
            Map<String, String> group = groups.computeIfAbsent(bottle.get("type") + "," + bottle.get("opened"), key -> {
                Map<String, String> newGroup = new LinkedHashMap<>();
                newGroup.put("type", bottle.get("type"));
                newGroup.put("opened", bottle.get("opened"));
                newGroup.put("ammount", "0");
                return newGroup;
            });
            group.put("ammount", String.valueOf(Integer.parseInt(group.get("ammount")) + 1));
        }
        return new ArrayList<>(groups.values());
    }

    private static String reply(String errorCode, String errorMessage, String data) {
        return "{\"errorCode\":" + quote(errorCode) + ",\"errorMessage\":" + quote(errorMessage)
                + (data == null ? "" : ",\"data\":" + data) + "}";
    }

    private static String object(Map<String, String> fields) {
        StringJoiner json = new StringJoiner(",", "{", "}");
        fields.forEach((name, value) -> json.add(quote(name) + ":" + quote(value)));
        return json.toString();
    }

    private static String array(Collection<Map<String, String>> elements) {
        StringJoiner json = new StringJoiner(",", "[", "]");
        elements.forEach(element -> json.add(object(element)));
        return json.toString();
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        String strings = new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")), StandardCharsets.UTF_8);
        int port = URI.create(setting(strings, "url")).getPort();
        new EventServer(port, setting(strings, "apiKey"),
                args.length > 0 ? args[0] : "stubs/webservice/guests.csv",
                args.length > 1 ? args[1] : "stubs/webservice/bottles.csv");
        System.out.println("Event web service stand-in listening on port " + port);
    }

    private static String setting(String strings, String name) {
        Matcher matcher = Pattern.compile("name=\"" + name + "\">([^<]*)<").matcher(strings);
        matcher.find();
        return matcher.group(1);
    }
}
