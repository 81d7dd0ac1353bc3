package com.velvirex.stub;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

/**
 * STAND-IN for the Velvirex rider backend, which can't be had here. A small server that does the work in
 * memory: the REST API under /api/v1/ that the app's ApiService calls and, on the same port, the socket.io
 * connection (netty-socketio) with the rider's registration and the events relayed between connected users.
 * It generates OTPs and returns them as {@code debug_otp} (there is no SMS). New accounts are "pending" until
 * approved (see {@link #approve}). Login checks the PIN; a device the rider has not used before needs a
 * {@code login_device} OTP first (the sign-up device, and the first device of an account with none, are trusted).
 * The rider is known from the session token in the Authorization header. Uploads are kept in a temporary folder
 * as uploads/{type}/{file} and served back at that path. Account status: "pending" until both a document and
 * the vehicle are submitted, then "in_review" until the back office approves it ("active"). Orders: a customer app creates them (POST customer/orders), which tells the
 * connected riders ({@code new_upcoming_order}); a pending order is upcoming for every rider whose roles
 * include its service type until one accepts it (it becomes that rider's current order) or a rider declines it
 * (it goes to that rider's canceled list and leaves the upcoming list); the assigned rider completes it.
 *
 * Chat: {@code send_message} reaches the addressed user as {@code receive_message} with the sender stamped from the
 * connection, {@code delete_message} reaches the partner as {@code message_deleted}, {@code user_typing} is relayed,
 * {@code check_user_status} is answered and presence changes are sent to everyone as {@code user_status}.
 *
 * Run alone: {@code java ... com.velvirex.stub.StubBackend [host] [port]} (default 127.0.0.2:8765).
 */
public class StubBackend {
    public final String host;
    public final int port;
    private final SocketIOServer io;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger nextUserId = new AtomicInteger(1001);

    /** users by id: user_id, full_name, phone, email, status, pin, user_type, ... */
    public final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    /** OTP by "account|purpose"; verified ones are kept in verifiedOtps */
    public final Map<String, String> otps = new ConcurrentHashMap<>();
    public final Set<String> verifiedOtps = ConcurrentHashMap.newKeySet();
    /** session tokens -> user id */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** orders by order_id: the ParcelItem fields plus rider_id and declined_by */
    public final Map<String, JsonObject> orders = new ConcurrentHashMap<>();
    private final AtomicInteger nextOrderId = new AtomicInteger(1);
    /** connected users: user id -> socket client */
    public final Map<String, SocketIOClient> online = new ConcurrentHashMap<>();

    /** when each user last left: ISO time */
    public final Map<String, String> lastSeen = new ConcurrentHashMap<>();
    /** chats marked read: "reader|partner" */
    public final Set<String> readBy = ConcurrentHashMap.newKeySet();
    /** rider positions from the socket's update_location: rider id -> {riderId, lat, lng} */
    public final Map<String, Map<?, ?>> locations = new ConcurrentHashMap<>();
    /** calls: user id -> the room of the call they are in */
    public final Map<String, String> inCall = new ConcurrentHashMap<>();
    /** call logs from PUT calling/{roomId}: room id -> {status, duration_seconds} */
    public final Map<String, JsonObject> callLogs = new ConcurrentHashMap<>();
    /** what the update check (GET app/version) answers; see {@link #publishApk} */
    public volatile JsonObject latestVersion = new JsonObject();

    private final Map<String, Route> routes = new LinkedHashMap<>();
    /** where uploads are kept: uploads/{type}/{file} below it */
    public final Path files;

    public interface Route {
        Reply handle(Request request);
    }

    public static final class Request {
        public final String method;
        public final List<String> path;
        public final Map<String, List<String>> query;
        public final JsonObject body;
        /** the signed-in user, from the session token; null without one */
        public final JsonObject user;

        Request(String method, List<String> path, Map<String, List<String>> query, JsonObject body, JsonObject user) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.user = user;
        }

        public String str(String key) {
            return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : null;
        }
    }

    public static final class Reply {
        final int status;
        final JsonObject json;

        Reply(int status, JsonObject json) {
            this.status = status;
            this.json = json;
        }
    }

    public StubBackend(String host, int port) {
        this.host = host;
        this.port = port;
        try {
            files = Files.createTempDirectory("velvirex-stub");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Configuration config = new Configuration();
        config.setHostname(host);
        config.setPort(port);
        config.setMaxHttpContentLength(64 * 1024 * 1024);
        config.setTransports(Transport.WEBSOCKET, Transport.POLLING);
        io = new SocketIOServer(config);
        io.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                pipeline.addBefore(AUTHORIZE_HANDLER, "rest", new RestHandler());
            }
        });
        registerAuth();
        registerOrders();
        registerSettings();
        registerChat();
        registerProfile();
        registerSocket();
    }

    public static StubBackend start(String host) throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(host))) {
            port = s.getLocalPort();
        }
        StubBackend backend = new StubBackend(host, port);
        backend.io.start();
        return backend;
    }

    public static void main(String[] args) throws Exception {
        StubBackend backend = new StubBackend(args.length > 0 ? args[0] : "127.0.0.2",
                args.length > 1 ? Integer.parseInt(args[1]) : 8765);
        backend.io.start();
        System.out.println("Stand-in backend at " + backend.baseUrl());
        Thread.currentThread().join();
    }

    public void stop() {
        io.stop();
    }

    /** What the app's custom_base_url setting is to hold. */
    public String baseUrl() {
        return "http://" + host + ":" + port + "/api/v1/";
    }

    public void route(String method, String pattern, Route route) {
        routes.put(method + " " + pattern, route);
    }

    public static Reply ok(String message, Object data) {
        JsonObject json = new JsonObject();
        json.addProperty("success", true);
        json.addProperty("message", message);
        json.add("data", new Gson().toJsonTree(data));
        return new Reply(200, json);
    }

    public static Reply fail(int status, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("success", false);
        json.addProperty("message", message);
        return new Reply(status, json);
    }

    /** Sends a socket event to a connected user; false when that user is not connected. */
    public boolean emitTo(String userId, String event, Object data) {
        SocketIOClient client = online.get(userId);
        if (client == null) {
            return false;
        }
        client.sendEvent(event, data);
        return true;
    }

    /** The back office's approval of a pending account. */
    public void approve(String userId) {
        users.get(userId).addProperty("status", "active");
    }

    public JsonObject findByPhone(String phone) {
        return users.values().stream().filter(u -> phone != null && phone.equals(u.get("phone").getAsString()))
                .findFirst().orElse(null);
    }

    /** The user as the app sees it: everything but the PIN. */
    public JsonObject publicUser(JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("pin");
        return copy;
    }

    private Map<String, Object> session(JsonObject user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.get("user_id").getAsString());
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("token", token);
        data.put("user", publicUser(user));
        return data;
    }

    // ---- auth: OTP and sign-up ----

    private void registerAuth() {
        route("POST", "rider/otp/send", r -> {
            String account = r.str("account");
            String purpose = r.str("purpose");
            if (account == null || account.isBlank()) {
                return fail(400, "Mobile number is required");
            }
            boolean exists = findByPhone(account) != null;
            if ("signup".equals(purpose) && exists) {
                return fail(409, "This mobile number is already registered");
            }
            if (!"signup".equals(purpose) && !exists) {
                return fail(404, "No account with this mobile number");
            }
            String otp = String.format("%06d", random.nextInt(1_000_000));
            otps.put(account + "|" + purpose, otp);
            verifiedOtps.remove(account + "|" + purpose);
            return ok("OTP sent", Map.of("debug_otp", otp));
        });
        route("POST", "rider/otp/verify", r -> {
            String key = r.str("account") + "|" + r.str("purpose");
            if (r.str("otp") == null || !r.str("otp").equals(otps.get(key))) {
                return fail(400, "Invalid OTP");
            }
            verifiedOtps.add(key);
            return ok("OTP verified", null);
        });
        route("POST", "rider/signup", r -> {
            String phone = r.str("phone");
            if (!verifiedOtps.contains(phone + "|signup")) {
                return fail(403, "Verify your mobile number first");
            }
            if (findByPhone(phone) != null) {
                return fail(409, "This mobile number is already registered");
            }
            JsonObject user = new JsonObject();
            String id = String.valueOf(nextUserId.getAndIncrement());
            user.addProperty("user_id", id);
            user.addProperty("full_name", r.str("name"));
            user.addProperty("phone", phone);
            user.addProperty("email", r.str("email"));
            user.addProperty("date_of_birth", r.str("date_of_birth"));
            user.addProperty("profile_image", r.str("profile_image"));
            user.addProperty("user_type", "rider");
            user.addProperty("status", "pending");
            user.addProperty("pin", r.str("password"));
            user.add("devices", new JsonArray());
            trustDevice(user, r.str("device_id"), r.str("device_name"));
            users.put(id, user);
            otps.remove(phone + "|signup");
            verifiedOtps.remove(phone + "|signup");
            return ok("Account created", session(user));
        });
        route("POST", "rider/login", r -> {
            JsonObject user = findByPhone(r.str("phone"));
            if (user == null) {
                return fail(404, "No account with this mobile number");
            }
            if (!user.get("pin").getAsString().equals(r.str("password"))) {
                return fail(401, "Invalid PIN");
            }
            String deviceId = r.str("device_id");
            if (!hasDevice(user, deviceId) && user.has("devices") && !user.getAsJsonArray("devices").isEmpty()) {
                String key = r.str("phone") + "|login_device";
                if (r.str("device_otp") == null || !r.str("device_otp").equals(otps.get(key)) || !verifiedOtps.contains(key)) {
                    return ok("Verify this new device with the OTP sent to your phone", Map.of("requires_device_otp", true));
                }
                otps.remove(key);
                verifiedOtps.remove(key);
            }
            trustDevice(user, deviceId, r.str("device_name"));
            return ok("Logged in", session(user));
        });
        route("POST", "rider/pin/reset", r -> {
            String key = r.str("account") + "|forgot_pin";
            JsonObject user = findByPhone(r.str("account"));
            if (user == null || !verifiedOtps.contains(key) || !String.valueOf(r.str("otp")).equals(otps.get(key))) {
                return fail(400, "Invalid or expired OTP");
            }
            user.addProperty("pin", r.str("new_pin"));
            trustDevice(user, r.str("device_id"), r.str("device_name"));
            otps.remove(key);
            verifiedOtps.remove(key);
            return ok("PIN reset", null);
        });
        route("POST", "rider/pin/change", r -> {
            JsonObject user = users.get(String.valueOf(r.str("riderId")));
            if (user == null) {
                return fail(404, "Rider not found");
            }
            if (!user.get("pin").getAsString().equals(r.str("current_pin"))) {
                return fail(400, "Current PIN is wrong");
            }
            user.addProperty("pin", r.str("new_pin"));
            return ok("PIN changed", null);
        });
        route("PUT", "riders/*/fcm", r -> {
            JsonObject user = users.get(r.path.get(1));
            if (user == null) {
                return fail(404, "Rider not found");
            }
            user.addProperty("fcm_token", r.str("fcm_token"));
            return ok("FCM token saved", null);
        });
        route("POST", "riders/*/security", r -> {
            JsonObject user = users.get(r.path.get(1));
            if (user == null) {
                return fail(404, "Rider not found");
            }
            user.add("security", r.body);
            return ok("Security report saved", null);
        });
    }

    private static boolean hasDevice(JsonObject user, String deviceId) {
        if (!user.has("devices")) {
            return false;
        }
        for (JsonElement d : user.getAsJsonArray("devices")) {
            if (d.getAsJsonObject().get("device_id").getAsString().equals(deviceId)) {
                return true;
            }
        }
        return false;
    }

    private static void trustDevice(JsonObject user, String deviceId, String deviceName) {
        if (deviceId == null || hasDevice(user, deviceId)) {
            return;
        }
        if (!user.has("devices")) {
            user.add("devices", new JsonArray());
        }
        JsonObject device = new JsonObject();
        device.addProperty("device_id", deviceId);
        device.addProperty("device_name", deviceName);
        device.addProperty("trusted", true);
        user.getAsJsonArray("devices").add(device);
    }

    // ---- profile, documents, uploads ----

    private void updateStatus(JsonObject user) {
        String status = str(user, "status");
        boolean complete = user.has("documents") && user.getAsJsonObject("documents").size() > 0 && user.has("vehicle_info");
        if (status.equals("pending") && complete) {
            user.addProperty("status", "in_review");
        }
    }

    private void registerProfile() {
        route("GET", "rider/profile", r -> r.user == null ? fail(401, "Sign in again") : ok("Profile", publicUser(r.user)));
        route("PUT", "rider/profile", r -> {
            if (r.user == null) {
                return fail(401, "Sign in again");
            }
            if (r.body.has("name") && r.str("name").isBlank()) {
                return fail(400, "Name is required");
            }
            for (String key : new String[] {"name", "email", "phone"}) {
                if (r.body.has(key)) {
                    r.user.addProperty(key.equals("name") ? "full_name" : key, r.str(key));
                }
            }
            for (String key : new String[] {"vehicle_info", "roles"}) {
                if (r.body.has(key)) {
                    r.user.add(key, r.body.get(key));
                }
            }
            updateStatus(r.user);
            return ok("Profile updated", publicUser(r.user));
        });
        route("POST", "rider/online/toggle", r -> {
            if (r.user == null) {
                return fail(401, "Sign in again");
            }
            boolean online = r.user.has("isOnline") && r.user.get("isOnline").getAsBoolean();
            if (!online && !str(r.user, "status").equals("active")) {
                return fail(403, "Your account is not active yet");
            }
            r.user.addProperty("isOnline", !online);
            return ok(online ? "You are offline" : "You are online", publicUser(r.user));
        });
        route("POST", "rider/documents", r -> {
            if (r.user == null) {
                return fail(401, "Sign in again");
            }
            if (!r.user.has("documents")) {
                r.user.add("documents", new JsonObject());
            }
            JsonObject doc = new JsonObject();
            doc.addProperty("url", r.str("imageUrl"));
            doc.addProperty("status", "PENDING");
            doc.addProperty("updatedAt", LocalDateTime.now().withNano(0).toString());
            r.user.getAsJsonObject("documents").add(r.str("type"), doc);
            updateStatus(r.user);
            return ok("Document submitted", null);
        });
    }

    /** Publishes a newer app build: the update check answers with it and its APK is served for download. */
    public void publishApk(int versionCode, String versionName, byte[] apk) throws IOException {
        JsonObject version = new JsonObject();
        version.addProperty("versionCode", versionCode);
        version.addProperty("versionName", versionName);
        version.addProperty("apkUrl", upload("apk", "", "apk", "app-" + versionName + ".apk", apk).get("url").getAsString());
        version.addProperty("apkAvailable", true);
        version.addProperty("changelog", "Version " + versionName);
        latestVersion = version;
    }

    private void registerSettings() {
        route("GET", "riders/*/devices", r -> {
            JsonObject user = users.get(r.path.get(1));
            if (user == null) {
                return fail(404, "Rider not found");
            }
            return ok("Devices", user.has("devices") ? user.get("devices") : new JsonArray());
        });
        route("DELETE", "riders/*/devices/*", r -> {
            JsonObject user = users.get(r.path.get(1));
            if (user == null || !hasDevice(user, r.path.get(3))) {
                return fail(404, "Device not found");
            }
            user.getAsJsonArray("devices").asList().removeIf(d -> d.getAsJsonObject().get("device_id").getAsString().equals(r.path.get(3)));
            return ok("Device removed", null);
        });
        route("GET", "app/version", r -> ok("Latest version", latestVersion));
    }

    /** users/search?q=&userId=: the other users whose name or phone holds q. */
    private void registerChat() {
        route("GET", "users/search", r -> {
            String q = r.query.getOrDefault("q", List.of("")).get(0).toLowerCase();
            String me = r.query.getOrDefault("userId", List.of("")).get(0);
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject u : users.values()) {
                String name = u.has("full_name") && !u.get("full_name").isJsonNull() ? u.get("full_name").getAsString() : "";
                if (!u.get("user_id").getAsString().equals(me)
                        && (name.toLowerCase().contains(q) || u.get("phone").getAsString().contains(q))) {
                    found.add(publicUser(u));
                }
            }
            return ok("Users", found);
        });
    }

    /** Keeps an uploaded file; answers its URL. A profile picture becomes the user's profile_image. */
    private JsonObject upload(String type, String userId, String category, String name, byte[] bytes) throws IOException {
        String safe = System.currentTimeMillis() + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        Path target = files.resolve("uploads").resolve(type.replaceAll("[^a-z]", "")).resolve(safe);
        Files.createDirectories(target.getParent());
        Files.write(target, bytes);
        String url = "http://" + host + ":" + port + "/" + files.relativize(target).toString().replace('\\', '/');
        if ("profile".equals(category) && users.containsKey(userId)) {
            users.get(userId).addProperty("profile_image", url);
        }
        JsonObject json = new JsonObject();
        json.addProperty("success", true);
        json.addProperty("url", url);
        return json;
    }

    // ---- orders ----

    /** The customer side: a new order, announced to the connected riders. */
    public synchronized JsonObject createOrder(JsonObject fields) {
        JsonObject order = fields.deepCopy();
        int n = nextOrderId.getAndIncrement();
        order.addProperty("id", n);
        order.addProperty("order_id", "ORD-" + n);
        order.addProperty("status", "pending");
        order.addProperty("updated_at", LocalDateTime.now().withNano(0).toString());
        order.add("declined_by", new JsonArray());
        orders.put("ORD-" + n, order);
        Map<String, Object> event = Map.of("orderId", "ORD-" + n, "serviceType", str(order, "service_type"));
        online.forEach((id, client) -> {
            if ("rider".equals(client.get("userType"))) {
                client.sendEvent("new_upcoming_order", event);
            }
        });
        return order;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private List<JsonObject> ordersWhere(Predicate<JsonObject> test) {
        List<JsonObject> list = new ArrayList<>();
        orders.values().stream().filter(test).sorted((a, b) -> b.get("id").getAsInt() - a.get("id").getAsInt())
                .forEach(list::add);
        return list;
    }

    private void registerOrders() {
        route("POST", "customer/orders", r -> ok("Order created", createOrder(r.body)));
        route("GET", "orders/upcoming", r -> {
            List<String> types = new ArrayList<>();
            for (String t : r.query.getOrDefault("serviceTypes", List.of("")).get(0).split(",")) {
                types.add(t.trim().toLowerCase());
            }
            return ok("Upcoming orders", ordersWhere(o -> str(o, "status").equals("pending")
                    && o.getAsJsonArray("declined_by").isEmpty()
                    && types.contains(str(o, "service_type").toLowerCase())));
        });
        route("GET", "riders/*/orders/current", r -> ok("Current orders", ordersWhere(o ->
                str(o, "status").equals("rider_assigned") && str(o, "rider_id").equals(r.path.get(1)))));
        route("GET", "riders/*/orders/canceled", r -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject o : ordersWhere(o -> o.getAsJsonArray("declined_by").contains(new JsonPrimitive(r.path.get(1))))) {
                JsonObject copy = o.deepCopy();
                copy.addProperty("status", "rider_declined");
                list.add(copy);
            }
            return ok("Canceled orders", list);
        });
        route("POST", "orders/*/accept", r -> {
            JsonObject order = orders.get(r.path.get(1));
            if (order == null || !str(order, "status").equals("pending")) {
                return fail(409, "This order is no longer available");
            }
            order.addProperty("status", "rider_assigned");
            order.addProperty("rider_id", r.str("riderId"));
            order.addProperty("rider_name", r.str("riderName"));
            return ok("Order accepted", order);
        });
        route("POST", "orders/*/decline", r -> {
            JsonObject order = orders.get(r.path.get(1));
            if (order == null) {
                return fail(404, "Order not found");
            }
            order.getAsJsonArray("declined_by").add(r.str("riderId"));
            return ok("Order declined", null);
        });
        route("POST", "orders/*/complete", r -> {
            JsonObject order = orders.get(r.path.get(1));
            if (order == null || !str(order, "status").equals("rider_assigned") || !str(order, "rider_id").equals(r.str("riderId"))) {
                return fail(409, "This order is not your current order");
            }
            order.addProperty("status", "completed");
            return ok("Order completed", order);
        });
    }

    // ---- socket.io ----

    /** a user's presence as user_status carries it */
    private Map<String, Object> status(String userId) {
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("userId", userId);
        status.put("status", online.containsKey(userId) ? "online" : "offline");
        status.put("lastSeen", lastSeen.getOrDefault(userId, ""));
        return status;
    }

    private void registerSocket() {
        io.addEventListener("register_user", Map.class, (client, data, ack) -> {
            String userId = String.valueOf(data.get("userId"));
            client.set("userId", userId);
            client.set("userType", String.valueOf(data.get("userType")));
            online.put(userId, client);
            io.getBroadcastOperations().sendEvent("user_status", status(userId));
        });
        io.addEventListener("heartbeat", Map.class, (client, data, ack) -> {
        });
        io.addEventListener("update_location", Map.class, (client, data, ack) -> locations.put(String.valueOf(data.get("riderId")), data));
        io.addDisconnectListener(client -> {
            String userId = client.get("userId");
            if (userId != null && online.remove(userId, client)) {
                lastSeen.put(userId, Instant.now().truncatedTo(ChronoUnit.MILLIS).toString());
                io.getBroadcastOperations().sendEvent("user_status", status(userId));
            }
        });
        // chat: the sender is stamped from the connection, as a backend does
        io.addEventListener("send_message", Map.class, (client, data, ack) -> {
            Map<String, Object> message = new LinkedHashMap<>(data);
            message.put("senderId", client.get("userId"));
            message.putIfAbsent("timestamp", Instant.now().truncatedTo(ChronoUnit.MILLIS).toString());
            emitTo(String.valueOf(data.get("to")), "receive_message", message);
        });
        io.addEventListener("delete_message", Map.class, (client, data, ack) ->
            emitTo(String.valueOf(data.get("receiverId")), "message_deleted",
                Map.of("messageId", data.get("messageId"), "forEveryone", data.get("forEveryone"), "senderId", client.get("userId"))));
        io.addEventListener("message_reaction", Map.class, (client, data, ack) ->
            emitTo(String.valueOf(data.get("receiverId")), "message_reaction",
                Map.of("messageId", data.get("messageId"), "emoji", data.get("emoji"), "userId", client.get("userId"))));
        io.addEventListener("user_typing", Map.class, (client, data, ack) ->
            emitTo(String.valueOf(data.get("partnerId")), "user_typing",
                Map.of("userId", client.get("userId"), "isTyping", data.get("isTyping"))));
        registerCalls();
        io.addEventListener("check_user_status", Map.class, (client, data, ack) ->
            client.sendEvent("user_status", status(String.valueOf(data.get("userId")))));
        io.addEventListener("mark_read", Map.class, (client, data, ack) -> readBy.add(client.get("userId") + "|" + data.get("partnerId")));
    }

    /** The id of a call party ({id, type}). */
    private static String idOf(Object party) {
        return party instanceof Map<?, ?> m ? String.valueOf(m.get("id")) : String.valueOf(party);
    }

    /**
     * Calls: initiate_call rings the callee as incoming_call (or answers the caller busy while the callee is in
     * another call), call_response reaches the caller as call_status_update, webrtc_signal and end_call_signal are
     * relayed with the sender stamped, cancel_call reaches the callee as call_cancelled.
     */
    private void registerCalls() {
        io.addEventListener("initiate_call", Map.class, (client, data, ack) -> {
            String caller = client.get("userId");
            String callee = idOf(data.get("to"));
            String roomId = String.valueOf(data.get("roomId"));
            if (inCall.containsKey(callee) && !roomId.equals(inCall.get(callee))) {
                client.sendEvent("call_status_update", Map.of("status", "busy", "roomId", roomId));
                return;
            }
            Map<String, Object> call = new LinkedHashMap<>();
            call.put("roomId", roomId);
            call.put("callerId", caller);
            call.put("callerType", data.get("from") instanceof Map<?, ?> m ? String.valueOf(m.get("type")) : "user");
            call.put("callerName", data.get("callerName"));
            call.put("type", data.get("type"));
            emitTo(callee, "incoming_call", call);
        });
        io.addEventListener("call_response", Map.class, (client, data, ack) -> {
            String roomId = String.valueOf(data.get("roomId"));
            String caller = idOf(data.get("to"));
            if ("accepted".equals(data.get("status"))) {
                inCall.put(client.get("userId"), roomId);
                inCall.put(caller, roomId);
            }
            emitTo(caller, "call_status_update", Map.of("status", String.valueOf(data.get("status")), "roomId", roomId));
        });
        io.addEventListener("webrtc_signal", Map.class, (client, data, ack) ->
            emitTo(idOf(data.get("to")), "webrtc_signal",
                Map.of("signal", data.get("signal"), "roomId", String.valueOf(data.get("roomId")), "from", client.get("userId"))));
        io.addEventListener("end_call_signal", Map.class, (client, data, ack) -> {
            String sender = client.get("userId");
            inCall.remove(sender);
            inCall.remove(idOf(data.get("to")));
            emitTo(idOf(data.get("to")), "end_call_signal", Map.of("roomId", String.valueOf(data.get("roomId"))));
        });
        io.addEventListener("cancel_call", Map.class, (client, data, ack) ->
            emitTo(idOf(data.get("to")), "call_cancelled", Map.of("roomId", String.valueOf(data.get("roomId")))));
        route("PUT", "calling/*", r -> {
            callLogs.put(r.path.get(1), r.body);
            return ok("Call logged", null);
        });
    }

    // ---- REST over the socket.io server's own HTTP pipeline ----

    private Reply dispatch(String method, String uri, String body, String authorization) {
        QueryStringDecoder decoder = new QueryStringDecoder(uri);
        String path = decoder.path().replaceFirst("^/api/v1/", "");
        List<String> parts = Arrays.stream(path.split("/")).filter(p -> !p.isEmpty()).toList();
        JsonObject json = body == null || body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        for (Map.Entry<String, Route> e : routes.entrySet()) {
            String[] key = e.getKey().split(" ", 2);
            List<String> pattern = List.of(key[1].split("/"));
            if (!key[0].equals(method) || pattern.size() != parts.size()) {
                continue;
            }
            boolean match = true;
            for (int i = 0; i < pattern.size() && match; i++) {
                match = pattern.get(i).equals("*") || pattern.get(i).equals(parts.get(i));
            }
            if (match) {
                String userId = authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
                JsonObject user = userId == null ? null : users.get(userId);
                return e.getValue().handle(new Request(method, new ArrayList<>(parts), decoder.parameters(), json, user));
            }
        }
        return fail(404, "No such endpoint: " + method + " " + path);
    }

    private class RestHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
        RestHandler() {
            super(false);
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest req) {
            String uri = new QueryStringDecoder(req.uri()).path();
            if (!uri.startsWith("/api/") && !uri.startsWith("/uploads/")) {
                ctx.fireChannelRead(req);
                return;
            }
            Reply reply;
            byte[] bytes = null;
            String type = "application/json; charset=utf-8";
            try {
                synchronized (StubBackend.this) {
                    if (uri.startsWith("/uploads/")) {
                        Path file = files.resolve(uri.substring(1)).normalize();
                        if (file.startsWith(files) && Files.isRegularFile(file)) {
                            bytes = Files.readAllBytes(file);
                            type = "application/octet-stream";
                        }
                        reply = bytes != null ? new Reply(200, null) : fail(404, "No such file");
                    } else if (uri.startsWith("/api/v1/upload/")) {
                        HttpPostRequestDecoder form =
                                new HttpPostRequestDecoder(req);
                        Map<String, String> fields = new LinkedHashMap<>();
                        String name = "file";
                        byte[] data = new byte[0];
                        for (InterfaceHttpData part : form.getBodyHttpDatas()) {
                            if (part instanceof FileUpload) {
                                FileUpload f = (FileUpload) part;
                                name = f.getFilename();
                                data = f.get();
                            } else if (part instanceof Attribute) {
                                fields.put(part.getName(), ((Attribute) part).getValue());
                            }
                        }
                        form.destroy();
                        reply = new Reply(200, upload(uri.substring("/api/v1/upload/".length()), fields.get("userId"),
                                fields.get("userType"), name, data));
                    } else {
                        reply = dispatch(req.method().name(), req.uri(), req.content().toString(StandardCharsets.UTF_8),
                                req.headers().get(HttpHeaderNames.AUTHORIZATION));
                    }
                }
            } catch (Exception e) {
                reply = fail(500, String.valueOf(e));
            } finally {
                if (req.refCnt() > 0) {
                    req.release();
                }
            }
            if (bytes == null) {
                bytes = gson.toJson(reply.json).getBytes(StandardCharsets.UTF_8);
            }
            DefaultFullHttpResponse resp = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                    HttpResponseStatus.valueOf(reply.status), Unpooled.wrappedBuffer(bytes));
            resp.headers().set(HttpHeaderNames.CONTENT_TYPE, type);
            resp.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, bytes.length);
            resp.headers().set(HttpHeaderNames.CONNECTION, "close");
            ctx.writeAndFlush(resp).addListener(ChannelFutureListener.CLOSE);
        }
    }
}
