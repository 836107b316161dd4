/*
 * Stand-in for the shop's HTTP API (http(s)://shop.example and https://shop-api.example), which
 * can't be had here. It serves the endpoints the app calls, from its own catalogue
 * (catalogue.json beside this file), keeps users, tokens and orders in memory, and prints the SMS
 * codes it would send. It listens on 127.0.0.1:80 and :443; the test JVM's hosts file points the
 * shop's names here, and its TLS key is made by the build (tools/prepare-android.sh).
 */
package shopserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ShopServer {
    private static ShopServer running;

    private final SecureRandom random = new SecureRandom();
    private JsonObject catalogue;
    private final Map<Integer, Long> menuChanged = new HashMap<>();
    private final Map<String, Pending> pendingCodes = new HashMap<>();
    private final Map<String, User> usersByPhone = new HashMap<>();
    private final List<Order> orders = new ArrayList<>();
    private final List<String> sentSms = new ArrayList<>();
    private final List<String> tokensInClear = new ArrayList<>();
    private final Map<String, Boolean> broken = new HashMap<>();

    /**
     * Starts the server once for this JVM, and returns it.
     */
    public static synchronized ShopServer start() throws Exception {
        if (running == null) {
            ShopServer server = new ShopServer();
            server.reset();
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            for (HttpServer s : new HttpServer[]{http, https}) {
                s.createContext("/", server::handle);
                s.setExecutor(Executors.newCachedThreadPool());
                s.start();
            }
            running = server;
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Shop server stand-in on 127.0.0.1:80 and :443");
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("shop.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    /**
     * Back to the catalogue as shipped, with no users, codes or orders.
     */
    public synchronized void reset() throws IOException {
        catalogue = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(System.getProperty("shop.catalogue"))),
                StandardCharsets.UTF_8)).getAsJsonObject();
        menuChanged.clear();
        for (JsonElement item : catalogue.getAsJsonArray("menu")) {
            menuChanged.put(item.getAsJsonObject().get("id").getAsInt(), catalogue.get("last_update").getAsLong());
        }
        pendingCodes.clear();
        usersByPhone.clear();
        orders.clear();
        sentSms.clear();
        tokensInClear.clear();
        broken.clear();
    }

    /**
     * Until the next reset, this path fails: its connection drops unanswered, or it answers with
     * an HTML error page, as a proxy in the way would.
     */
    public synchronized void breakPath(String path, boolean dropConnection) {
        broken.put(path, dropConnection);
    }

    /**
     * Takes a dish off the menu: later menu syncs report it as deleted.
     */
    public synchronized void deleteMenuItem(int id) {
        JsonObject item = catalogueEntry("menu", id);
        item.addProperty("changed_status", "deleted");
        menuChanged.put(id, Math.max(System.currentTimeMillis() / 1000, menuChanged.get(id) + 1));
    }

    /**
     * The kitchen moves an order on: "accepted", "inprogress", "sent", "delivered", "rejected".
     */
    public synchronized void setOrderStatus(int orderId, String status) {
        Order order = order(orderId);
        if (order != null) {
            order.status = status;
        }
    }

    /**
     * The comment sent with this order (empty when none), or null for no such order.
     */
    public synchronized String orderComment(int orderId) {
        Order order = order(orderId);
        return order == null ? null : order.comment;
    }

    /**
     * The last code sent by SMS to this phone (digits only), or null.
     */
    public synchronized String lastCode(String phone) {
        String code = null;
        for (String sms : sentSms) {
            if (sms.startsWith(phone + " ")) {
                code = sms.substring(phone.length() + 1);
            }
        }
        return code;
    }

    /**
     * The paths that were sent a sign-in token over plain HTTP, one entry a request.
     */
    public synchronized List<String> tokensSentInClear() {
        return new ArrayList<>(tokensInClear);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Boolean drop;
        synchronized (this) {
            drop = broken.get(exchange.getRequestURI().getPath());
        }
        if (drop != null) {
            parameters(exchange);
            if (drop) {
                exchange.close();
                return;
            }
            byte[] page = "<html><body><h1>502 Bad Gateway</h1></body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(502, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
            return;
        }
        JsonObject answer;
        try {
            synchronized (this) {
                Map<String, String> parameters = parameters(exchange);
                if (!(exchange instanceof HttpsExchange) && parameters.containsKey("authToken")) {
                    tokensInClear.add(exchange.getRequestURI().getPath());
                }
                answer = route(exchange.getRequestURI().getPath(), parameters);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            answer = status(500);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject route(String path, Map<String, String> p) {
        switch (path) {
            case "/api/category":
                return categories(Long.parseLong(p.getOrDefault("last_update", "0")));
            case "/api/menu":
                return menu(Long.parseLong(p.getOrDefault("last_update", "0")));
            case "/api/menu/popular":
                return ok(data("popularMeals", catalogue.get("popular")));
            case "/api/menu/recommended": {
                JsonElement ids = catalogue.getAsJsonObject("recommended").get(p.getOrDefault("id", ""));
                return ok(data("recommendedMeals", ids == null ? new JsonArray() : ids));
            }
            case "/api/data": {
                JsonObject data = data("app_about", catalogue.get("about"));
                data.add("app_delivery", catalogue.get("delivery"));
                return ok(data);
            }
            case "/api/slide": {
                JsonArray actions = new JsonArray();
                for (JsonElement slide : catalogue.getAsJsonArray("slides")) {
                    JsonObject action = slide.getAsJsonObject().deepCopy();
                    action.addProperty("changed_status", "active");
                    actions.add(action);
                }
                return ok(data("actions", actions));
            }
            case "/api/filials":
                return ok(catalogue.get("filials"));
            case "/api/auth/code":
                return sendCode(p.get("phoneNumber"), false);
            case "/api/auth/reccode":
                return sendCode(p.get("phoneNumber"), true);
            case "/api/auth/register":
                return register(p);
            case "/api/auth/recover":
                return recover(p);
            case "/api/auth/info":
                return info(user(p.get("authToken")));
            case "/api/order/add":
                return addOrder(p);
            case "/api/order/get":
                return userOrders(user(p.get("authToken")), false);
            case "/api/order/getlast":
                return userOrders(user(p.get("authToken")), true);
            default:
                return status(404);
        }
    }

    private JsonObject categories(long lastUpdate) {
        JsonArray data = new JsonArray();
        for (JsonElement element : catalogue.getAsJsonArray("categories")) {
            if (catalogue.get("last_update").getAsLong() <= lastUpdate) {
                break;
            }
            JsonObject category = element.getAsJsonObject().deepCopy();
            int count = 0;
            for (JsonElement item : catalogue.getAsJsonArray("menu")) {
                JsonObject menuItem = item.getAsJsonObject();
                if (menuItem.get("category_id").getAsInt() == category.get("id").getAsInt() && !menuItem.has("changed_status")) {
                    count++;
                }
            }
            category.addProperty("itemCount", count);
            category.addProperty("changed_status", "active");
            data.add(category);
        }
        JsonObject answer = ok(data);
        answer.add("last_update", catalogue.get("last_update"));
        return answer;
    }

    private JsonObject menu(long lastUpdate) {
        JsonArray data = new JsonArray();
        long newest = catalogue.get("last_update").getAsLong();
        for (JsonElement element : catalogue.getAsJsonArray("menu")) {
            JsonObject item = element.getAsJsonObject();
            long changed = menuChanged.get(item.get("id").getAsInt());
            newest = Math.max(newest, changed);
            if (changed > lastUpdate) {
                JsonObject copy = item.deepCopy();
                if (!copy.has("changed_status")) {
                    copy.addProperty("changed_status", "active");
                }
                data.add(copy);
            }
        }
        JsonObject answer = ok(data);
        answer.addProperty("last_update", newest);
        return answer;
    }

    private JsonObject sendCode(String phone, boolean recovery) {
        if (phone == null || !phone.matches("\\d{9,15}")) {
            return status(401);
        }
        if (recovery != usersByPhone.containsKey(phone)) {
            return status(recovery ? 412 : 402);
        }
        Pending pending = new Pending();
        pending.phone = phone;
        pending.code = String.format("%04d", random.nextInt(10000));
        String authId = UUID.randomUUID().toString();
        pendingCodes.put(authId, pending);
        sentSms.add(phone + " " + pending.code);
        System.out.println("SMS to +" + phone + ": your code is " + pending.code);
        return ok(data("authId", authId));
    }

    private JsonObject register(Map<String, String> p) {
        Pending pending = pendingCodes.get(p.get("authId"));
        if (pending != null && usersByPhone.containsKey(pending.phone)) {
            return status(402);
        }
        if (pending == null || !pending.code.equals(p.get("code"))) {
            return status(411);
        }
        pendingCodes.remove(p.get("authId"));
        User user = new User();
        user.phone = pending.phone;
        user.name = p.get("name");
        user.token = UUID.randomUUID().toString();
        usersByPhone.put(user.phone, user);
        JsonObject data = data("authId", p.get("authId"));
        data.addProperty("auth_token", user.token);
        return ok(data);
    }

    private JsonObject recover(Map<String, String> p) {
        Pending pending = pendingCodes.get(p.get("authId"));
        if (pending == null || !pending.code.equals(p.get("code")) || !usersByPhone.containsKey(pending.phone)) {
            return status(411);
        }
        pendingCodes.remove(p.get("authId"));
        return ok(data("auth_token", usersByPhone.get(pending.phone).token));
    }

    private JsonObject info(User user) {
        if (user == null) {
            return status(401);
        }
        JsonObject json = new JsonObject();
        json.addProperty("name", user.name);
        json.addProperty("image", "");
        json.addProperty("discountCardNumber", "");
        json.addProperty("address", user.addresses.isEmpty() ? "" : text(user.addresses.get(0), "street"));
        JsonArray addresses = new JsonArray();
        for (JsonObject address : user.addresses) {
            addresses.add(address);
        }
        json.add("more_addresses", addresses);
        return ok(data("user", json));
    }

    private JsonObject addOrder(Map<String, String> p) {
        JsonObject request = JsonParser.parseString(p.get("body")).getAsJsonObject();
        User user = user(request.has("authToken") ? request.get("authToken").getAsString() : null);
        if (user == null) {
            return status(401);
        }
        JsonArray meals = request.has("meals") ? request.getAsJsonArray("meals") : new JsonArray();
        if (meals.size() == 0) {
            return status(400);
        }
        Order order = new Order();
        order.id = 1001 + orders.size();
        order.createTime = System.currentTimeMillis() / 1000;
        order.phone = user.phone;
        order.deliverType = request.has("deliver_type") ? request.get("deliver_type").getAsString() : "courier";
        order.comment = text(request, "comment");
        for (JsonElement element : meals) {
            JsonObject meal = element.getAsJsonObject();
            JsonObject item = catalogueEntry("menu", meal.get("id").getAsInt());
            if (item == null || item.has("changed_status")) {
                return status(400);
            }
            order.price += Integer.parseInt(item.get("price").getAsString().replace(" ", "")) * meal.get("amount").getAsInt();
            order.meals.add(meal);
        }
        if (order.deliverType.equals("pickup")) {
            JsonObject filial = catalogueEntry("filials", request.get("filialId").getAsInt());
            if (filial == null) {
                return status(400);
            }
            order.address = filial.get("address").getAsString();
        } else {
            JsonArray details = request.getAsJsonArray("address_detail");
            if (details == null || details.size() == 0) {
                return status(400);
            }
            JsonObject detail = details.get(0).getAsJsonObject();
            order.address = text(detail, "street") + ", " + text(detail, "building");
            keepAddress(user, detail, request);
        }
        orders.add(order);
        return ok(data("orderId", order.id));
    }

    /**
     * The user's addresses, as the app's Address reads them, each street and house once.
     */
    private void keepAddress(User user, JsonObject detail, JsonObject request) {
        for (JsonObject address : user.addresses) {
            if (text(address, "street").equals(text(detail, "street")) && text(address, "building").equals(text(detail, "building"))) {
                return;
            }
        }
        JsonObject address = new JsonObject();
        String[][] names = {{"street", "street"}, {"building", "building"}, {"flat", "flat"}, {"porch", "porch"},
                {"district", "district"}, {"floor", "flor"}};
        for (String[] name : names) {
            if (!text(detail, name[0]).isEmpty()) {
                address.addProperty(name[1], text(detail, name[0]));
            }
        }
        address.add("lat", request.get("lat"));
        address.add("lng", request.get("lng"));
        user.addresses.add(address);
    }

    private JsonObject userOrders(User user, boolean lastOnly) {
        if (user == null) {
            return status(401);
        }
        JsonArray list = new JsonArray();
        for (int i = orders.size() - 1; i >= 0; i--) {
            Order order = orders.get(i);
            if (order.phone.equals(user.phone) && (!lastOnly || list.size() == 0)) {
                list.add(order.toJson());
            }
        }
        return ok(data(lastOnly ? "last_order" : "orders", list));
    }

    private Order order(int id) {
        for (Order order : orders) {
            if (order.id == id) {
                return order;
            }
        }
        return null;
    }

    /**
     * The entry of the catalogue's list ("menu", "filials") with this id, or null.
     */
    private JsonObject catalogueEntry(String list, int id) {
        for (JsonElement entry : catalogue.getAsJsonArray(list)) {
            if (entry.getAsJsonObject().get("id").getAsInt() == id) {
                return entry.getAsJsonObject();
            }
        }
        return null;
    }

    private User user(String token) {
        for (User user : usersByPhone.values()) {
            if (user.token.equals(token)) {
                return user;
            }
        }
        return null;
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static Map<String, String> parameters(HttpExchange exchange) throws IOException {
        Map<String, String> parameters = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/json")) {
            parameters.put("body", body);
            body = "";
        }
        String query = exchange.getRequestURI().getRawQuery();
        for (String pairs : new String[]{query == null ? "" : query, body}) {
            for (String pair : pairs.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    parameters.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return parameters;
    }

    private static JsonObject data(String name, Object value) {
        JsonObject data = new JsonObject();
        data.add(name, new Gson().toJsonTree(value));
        return data;
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject answer = status(200);
        answer.add("data", data);
        return answer;
    }

    private static JsonObject status(int status) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        return answer;
    }

    private static class Pending {
        String phone;
        String code;
    }

    private static class User {
        String phone;
        String name;
        String token;
        final List<JsonObject> addresses = new ArrayList<>();
    }

    private static class Order {
        int id;
        long createTime;
        String status = "new";
        int price;
        String address;
        String phone;
        String deliverType;
        String comment;
        final JsonArray meals = new JsonArray();

        JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("id", id);
            json.addProperty("create_time", createTime);
            json.addProperty("status", status);
            json.addProperty("is_paid", 0);
            json.addProperty("price", price);
            json.addProperty("address", address);
            json.addProperty("phone", phone);
            json.addProperty("paytype", "cash");
            json.add("meals", meals);
            return json;
        }
    }
}
