/*
 * Stand-in for the app's back end, which can't be had here: a small working server written from
 * the calls of it.ikon.oir.api_service.ApiService. It reads its users, warehouses and stock rows
 * from stubs/stubserver/data.json (or the file it is given), hands out tokens at login, and keeps
 * the stock quantities in memory.
 * Alone: mvn -q compile exec:java -Dexec.mainClass=stubserver.StubServer
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class StubServer {

    /** The most StockIds that one in-stock-large request may ask for. */
    static final int MAX_IDS_PER_REQUEST = 300;

    static class User {
        String user;
        String password;
    }

    static class Warehouse {
        int id;
        String name;
    }

    static class Stock {
        long id;
        int warehouseId;
        String sku;
        String ean;
        String brandName;
        String thumbnail;
        double price;
        int quantity;
    }

    static class Data {
        List<User> users;
        List<Warehouse> warehouses;
        List<Stock> stock;
    }

    static class LargeRequest {
        List<Long> StockIds;
    }

    private final Gson gson = new Gson();
    private final Data data;
    private final Set<String> tokens = new HashSet<>();
    private final HttpServer server;

    public StubServer(int port, Path dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile)) {
            data = gson.fromJson(reader, Data.class);
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    /** The port of the app's server_url setting. */
    public static int settingPort() throws IOException {
        String strings = new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")), StandardCharsets.UTF_8);
        Matcher matcher = Pattern.compile("name=\"server_url\"[^>]*>http://localhost:(\\d+)/").matcher(strings);
        if (!matcher.find())
            throw new IOException("no server_url on this machine in strings.xml");
        return Integer.parseInt(matcher.group(1));
    }

    public static void main(String[] args) throws IOException {
        new StubServer(settingPort(), Paths.get(args.length > 0 ? args[0] : "stubs/stubserver/data.json")).start();
        System.out.println("Server replacement listening on localhost:" + settingPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.equals("/token")) {
            Map<String, String> form = parseForm(body);
            boolean known = data.users.stream().anyMatch(u -> u.user.equals(form.get("username"))
                    && u.password.equals(form.get("password")));
            if (!known || !"password".equals(form.get("grant_type"))) {
                send(exchange, 400, "{\"error\":\"invalid_grant\"}");
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            JsonObject response = new JsonObject();
            response.addProperty("access_token", token);
            response.addProperty("token_type", "bearer");
            send(exchange, 200, response.toString());
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")
                || !tokens.contains(authorization.substring("Bearer ".length()))) {
            send(exchange, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        switch (path) {
            case "/api/warehouses":
                send(exchange, 200, gson.toJson(data.warehouses));
                return;
            case "/api/stock/in-stock": {
                String warehouse = parseForm(exchange.getRequestURI().getRawQuery()).get("warehouseId");
                List<Map<String, Object>> rows = data.stock.stream()
                        .filter(s -> String.valueOf(s.warehouseId).equals(warehouse) && s.quantity > 0)
                        .map(s -> row(s, false))
                        .collect(Collectors.toList());
                send(exchange, 200, gson.toJson(rows));
                return;
            }
            case "/api/stock/in-stock-large": {
                LargeRequest request = gson.fromJson(body, LargeRequest.class);
                if (request == null || request.StockIds == null || request.StockIds.size() > MAX_IDS_PER_REQUEST) {
                    send(exchange, 400, "{\"error\":\"from 0 to " + MAX_IDS_PER_REQUEST + " StockIds\"}");
                    return;
                }
                List<Map<String, Object>> rows = data.stock.stream()
                        .filter(s -> request.StockIds.contains(s.id))
                        .map(s -> row(s, true))
                        .collect(Collectors.toList());
                send(exchange, 200, gson.toJson(rows));
                return;
            }
            case "/api/stock/unload": {
                Map<String, String> form = parseForm(body);
                Stock stock = data.stock.stream()
                        .filter(s -> String.valueOf(s.id).equals(form.get("stockId")))
                        .findFirst().orElse(null);
                int quantity = Integer.parseInt(form.getOrDefault("quantity", "0"));
                if (stock == null) {
                    send(exchange, 404, "{\"error\":\"unknown stock id\"}");
                } else if (quantity <= 0 || quantity > stock.quantity) {
                    send(exchange, 409, "{\"error\":\"not enough stock\"}");
                } else {
                    stock.quantity -= quantity;
                    send(exchange, 200, "{\"stockId\":" + stock.id + ",\"quantity\":" + stock.quantity + "}");
                }
                return;
            }
            default:
                send(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    /** A stock row as in-stock lists it, or with its details as in-stock-large does. */
    private static Map<String, Object> row(Stock stock, boolean details) {
        Map<String, Object> row = new HashMap<>();
        row.put("id", stock.id);
        row.put("sku", stock.sku);
        row.put("ean", stock.ean);
        if (details) {
            row.put("brandName", stock.brandName);
            row.put("thumbnail", stock.thumbnail);
        } else {
            row.put("price", stock.price);
        }
        return row;
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> values = new HashMap<>();
        if (form == null || form.isEmpty())
            return values;
        for (String pair : form.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
