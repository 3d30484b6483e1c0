/*
 * Stand-in for the OnRoad app's backend REST API (Constants.BASE_URL), which does not exist here.
 *
 * A small in-memory HTTP server on 127.0.0.1 (free port) answering every endpoint of the app's
 * data/api/ApiService.kt, for the tests and for the app's start under Robolectric: they start it
 * in-process and point the app's base URL setting at baseUrl(). Names and shapes follow the
 * @SerializedName annotations and types of data/models/*.kt and what data/repository/*.kt parses;
 * error bodies carry a JSON "message" (BaseRepository reads it, AuthErrorMapper classifies it).
 *
 * Only reference data is seeded (countries, service types, the company's bank accounts, token
 * conversion rates). Users, tokens, requests, quotes, wallets, schedules and notifications all
 * come from calls; every answer is derived from that state.
 *
 * Choices where the app leaves a value open:
 *  - A quote costs tokens by the tiers of calculateTokenCost in ui/provider/SubmitQuoteDialog.kt
 *    (price <= 25: 1, <= 50: 2, <= 100: 3, <= 250: 5, <= 500: 7, above: 10); a provider whose
 *    balance is below the cost is refused (422), as the dialog blocks it. Tokens are spent when the
 *    quote is sent and are not refunded when it is withdrawn, rejected or not chosen.
 *  - A new user starts with 0 tokens. Tokens arrive by credit() (the company's approval of a
 *    recharge, which has no endpoint) or by transfers; POST wallet/recharge only records a pending
 *    request with its receipt.
 *  - Movements carry signed "tokens" (positive in, negative out) and a "type": recharge, quote,
 *    transfer_in, transfer_out.
 *  - GET countries is open without a token, because RegisterScreen loads it before anyone is
 *    logged in; POST logout is open too (it revokes the token when one is sent). Everything else
 *    needs a valid bearer token.
 *  - Status changes: the assigned provider moves a job forward along accepted, en_route, arrived,
 *    in_progress, completed (skipping steps is allowed, going back is not); "accepted" itself is
 *    reached only by the client accepting a quote. Client or provider may cancel an unfinished one.
 *  - A rating sent by the client (PUT services/{id} or POST services/{id}/rate, once the service is
 *    completed) is the service's rating/review, a review of the provider. A rating the provider
 *    sends in PUT services/{id} is kept apart as a review of the client. GET user lists the reviews
 *    the user received; "client_name" there is the reviewer's name.
 *  - DELETE services/{id}/quote/{qId} removes a pending quote (the provider withdraws it or the
 *    client turns it down). Cancelling a request marks its pending quotes "cancelled" with canceled_at.
 *  - A provider sees, in GET services, open requests plus the jobs given to him, and on open
 *    requests only his own quote; GET services/my-requests shows him his jobs plus the open
 *    requests he quoted. With lat and lng the list carries "distance" (km) and drops open
 *    requests beyond the provider's service_radius, if he set one. Lists are newest first; without
 *    "paginate" they are bare arrays, with it a wrapped page {success, data, current_page, ...}.
 *  - A recurring schedule needs a recurring service type; confirming it opens a request and moves
 *    next_service_date on by the frequency (daily, weekly, biweekly, monthly, bimonthly, quarterly,
 *    semiannual, yearly; anything else leaves the date). The toggle stores the status it is given.
 *    The preferred provider's wait time is stored but not enforced.
 *  - Without a country, money shows as "Q" and times as "UTC".
 */
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class BackendStub {

    // ── State ────────────────────────────────────────────────────────────────────────────────

    private static final class User {
        int id; String name, email, password, role, phone, address, photoUrl, fcmToken;
        Integer countryId, serviceRadius, referredBy;
        Double lat, lng;
        String verificationStatus = "unverified";
        int tokens; // starts at 0, see top comment
        final List<Part> uploads = new ArrayList<>();
        final Map<Integer, JsonObject> providerServices = new HashMap<>(); // category id -> {is_enabled, custom_price}
        String createdAt = now();
    }

    private static final class Service {
        int id, clientId, categoryId; Integer providerId, scheduledId;
        String status = "open", description, address, review, clientReview, ratedAt, clientRatedAt;
        double lat, lng; Double priceFinal; Integer rating, clientRating;
        final List<Quote> quotes = new ArrayList<>();
        String createdAt = now(), updatedAt = createdAt;
    }

    private static final class Quote {
        int id, serviceId, providerId, tokenCost; double price; List<String> methods; String status = "pending";
        String canceledAt, createdAt = now();
    }

    private static final class Movement {
        int id, userId, tokens; String type, concept; Integer fromId, toId; String createdAt = now();
    }

    private static final class Recharge {
        int id, userId, tokensRequested; Integer accountId; Part receipt; String status = "pending"; String createdAt = now();
    }

    private static final class Scheduled {
        int id, clientId, categoryId, waitHours; Integer preferredProviderId;
        String address, frequency, nextDate, status = "active"; double lat, lng;
    }

    private static final class Notification {
        int id, userId; String type, title, body; Integer serviceId; String readAt, createdAt = now();
    }

    /** One multipart part; a file when filename is not null. */
    private static final class Part {
        final String name, filename, contentType; final byte[] bytes;
        Part(String name, String filename, String contentType, byte[] bytes) {
            this.name = name; this.filename = filename; this.contentType = contentType; this.bytes = bytes;
        }
        String text() { return new String(bytes, StandardCharsets.UTF_8); }
    }

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<Integer, Service> services = new LinkedHashMap<>();
    private final List<Movement> movements = new ArrayList<>();
    private final List<Recharge> recharges = new ArrayList<>();
    private final Map<Integer, Scheduled> schedules = new LinkedHashMap<>();
    private final Map<Integer, Notification> notifications = new LinkedHashMap<>();
    private int nextUser = 1, nextService = 1, nextQuote = 1, nextMovement = 1, nextRecharge = 1, nextSchedule = 1,
            nextNotification = 1;

    // ── Reference data (the only seeded state) ───────────────────────────────────────────────

    private final JsonArray countries = new JsonArray();
    private final JsonArray serviceTypes = new JsonArray();
    private final JsonArray bankAccounts = new JsonArray();
    private final JsonArray conversionRates = new JsonArray();

    private void seed() {
        country(1, "Guatemala", "GT", "America/Guatemala", "Q", "GTQ");
        country(2, "El Salvador", "SV", "America/El_Salvador", "$", "USD");
        country(3, "Honduras", "HN", "America/Tegucigalpa", "L", "HNL");
        country(4, "Costa Rica", "CR", "America/Costa_Rica", "₡", "CRC");

        serviceType(1, "Cambio de llanta", "cambio-llanta", "Cambio o reparación de llanta", false);
        serviceType(2, "Batería", "bateria", "Paso de corriente o cambio de batería", false);
        serviceType(3, "Combustible", "combustible", "Entrega de combustible", false);
        serviceType(4, "Grúa", "grua", "Remolque del vehículo", false);
        serviceType(5, "Cerrajería", "cerrajeria", "Apertura de vehículo", false);
        serviceType(6, "Mecánica general", "mecanica-general", "Diagnóstico y reparación en sitio", false);
        serviceType(7, "Cambio de aceite", "cambio-aceite", "Cambio de aceite y filtro a domicilio", true);
        serviceType(8, "Lavado a domicilio", "lavado", "Lavado del vehículo a domicilio", true);
        serviceType(9, "Consultoría IT", "consultoria-it", "Soporte de sistemas del vehículo", false);

        bankAccount(1, "3000123456", "OnRoad S.A.", 1, "Banco Industrial", 1, "Monetaria", "Q", "GTQ");
        bankAccount(2, "4010987654", "OnRoad S.A.", 2, "Banrural", 2, "Ahorro", "Q", "GTQ");
        bankAccount(3, "9001122334", "OnRoad S.A.", 3, "BAC Credomatic", 1, "Monetaria", "$", "USD");

        rate(1, 10, 49.99, 5);
        rate(2, 50, 99.99, 12);
        rate(3, 100, 249.99, 30);
        rate(4, 250, null, 80);
    }

    private void country(int id, String name, String code, String tz, String symbol, String currency) {
        JsonObject o = obj("id", id, "name", name, "code", code, "time_zone", tz);
        o.add("currency", obj("symbol", symbol, "code", currency));
        countries.add(o);
    }

    private void serviceType(int id, String name, String slug, String description, boolean recurring) {
        serviceTypes.add(obj("id", id, "name", name, "slug", slug, "icon_url", null, "description", description,
                "is_recurring", recurring));
    }

    private void bankAccount(int id, String number, String holder, int bankId, String bank, int typeId, String type,
                             String symbol, String currency) {
        JsonObject o = obj("id", id, "account_number", number, "account_holder_name", holder);
        o.add("bank", obj("id", bankId, "name", bank));
        o.add("account_type", obj("id", typeId, "name", type));
        o.add("currency", obj("symbol", symbol, "code", currency));
        bankAccounts.add(o);
    }

    private void rate(int id, double min, Double max, int tokens) {
        conversionRates.add(obj("id", id, "min_amount", min, "max_amount", max, "tokens", tokens, "is_active", true));
    }

    // ── Server and public API for tests ──────────────────────────────────────────────────────

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private final HttpServer server;
    private final ExecutorService executor;
    private final ThreadLocal<Integer> lastStatus = ThreadLocal.withInitial(() -> 0);

    private BackendStub() throws IOException {
        seed();
        routes();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::exchange);
        executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend-stub"); t.setDaemon(true); return t; });
        server.setExecutor(executor);
        server.start();
    }

    /** Starts a fresh backend (only reference data) on 127.0.0.1 and a free port. */
    public static BackendStub start() {
        try { return new BackendStub(); } catch (IOException e) { throw new IllegalStateException(e); }
    }

    /** The base URL for the app's Retrofit, e.g. http://127.0.0.1:PORT/api/ */
    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/"; }

    public void stop() { server.stop(0); executor.shutdownNow(); }

    /**
     * Test hook standing in for the company's approval of a recharge (which has no endpoint): adds
     * tokens to a user's balance, recorded as a "recharge" movement.
     */
    public synchronized void credit(int userId, int tokens) {
        User u = users.get(userId);
        if (u == null) throw new IllegalArgumentException("No user " + userId);
        if (tokens <= 0) throw new IllegalArgumentException("tokens must be positive");
        move(u, tokens, "recharge", "Recarga aprobada", null, null);
    }

    /**
     * A client call over HTTP, as the app makes it: method and path relative to baseUrl() (query
     * string allowed), bearer token (null for none), body sent as JSON (a JsonElement, a String of
     * JSON, or any object Gson serializes; null for none). Returns the parsed response body (also
     * for errors, e.g. {"message": ...}); the status is then in lastStatus().
     */
    public JsonElement call(String method, String path, String token, Object jsonBody) {
        byte[] body = null;
        if (jsonBody != null) {
            String json = jsonBody instanceof String ? (String) jsonBody
                    : jsonBody instanceof JsonElement ? GSON.toJson((JsonElement) jsonBody) : GSON.toJson(jsonBody);
            body = json.getBytes(StandardCharsets.UTF_8);
        }
        return send(method, path, token, "application/json; charset=utf-8", body);
    }

    /**
     * A multipart POST as the app sends for user/{id}/photo, user/{id}/verify and wallet/recharge:
     * plain fields plus files (part name -> bytes; the file name is the part name with ".jpg").
     */
    public JsonElement callMultipart(String path, String token, Map<String, String> fields, Map<String, byte[]> files) {
        String boundary = "stub-" + Long.toHexString(RANDOM.nextLong());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (fields != null) for (Map.Entry<String, String> f : fields.entrySet())
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f.getKey() + "\"\r\n\r\n"
                        + f.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
            if (files != null) for (Map.Entry<String, byte[]> f : files.entrySet()) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f.getKey() + "\"; filename=\""
                        + f.getKey() + ".jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(f.getValue());
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) { throw new IllegalStateException(e); }
        return send("POST", path, token, "multipart/form-data; boundary=" + boundary, out.toByteArray());
    }

    private final Map<String, ApiError> failures = new HashMap<>();

    /**
     * Test hook standing in for a server fault: the next request to that method and path (relative
     * to baseUrl(), no query) answers the status with that message, and changes nothing.
     */
    public synchronized void failNext(String method, String path, int status, String message) {
        failures.put(method + " " + path, new ApiError(status, message));
    }

    /**
     * Test hook standing in for the company withdrawing a service type (which has no endpoint): it
     * leaves the list, and the requests made under it show no category.
     */
    public synchronized void removeServiceType(int id) { serviceTypes.remove(serviceTypeById(id)); }

    /** HTTP status of the last call()/callMultipart() made on this thread. */
    public int lastStatus() { return lastStatus.get(); }

    /**
     * A copy of a user as GET user shows it (with reviews), plus what only the server keeps:
     * "fcm_token", "uploads" (photo and verification parts received) and "recharges". Null if none.
     */
    public synchronized JsonObject user(int id) {
        User u = users.get(id);
        if (u == null) return null;
        JsonObject o = userJson(u, true);
        o.addProperty("fcm_token", u.fcmToken);
        JsonArray up = new JsonArray();
        for (Part p : u.uploads) up.add(obj("name", p.name, "filename", p.filename, "content_type", p.contentType, "size", p.bytes.length));
        o.add("uploads", up);
        JsonArray rs = new JsonArray();
        for (Recharge r : recharges) if (r.userId == id) rs.add(rechargeJson(r));
        o.add("recharges", rs);
        return o;
    }

    /** A copy of a service request with all its quotes, plus the provider's review of the client. Null if none. */
    public synchronized JsonObject service(int id) {
        Service s = services.get(id);
        if (s == null) return null;
        JsonObject o = serviceJson(s, null);
        o.addProperty("client_rating", s.clientRating);
        o.addProperty("client_review", s.clientReview);
        return o;
    }

    private JsonElement send(String method, String path, String token, String contentType, byte[] body) {
        try {
            HttpURLConnection c = (HttpURLConnection) URI.create(baseUrl() + path.replaceFirst("^/", "")).toURL().openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Accept", "application/json");
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", contentType);
                try (OutputStream os = c.getOutputStream()) { os.write(body); }
            }
            int code = c.getResponseCode();
            lastStatus.set(code);
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            c.disconnect();
            return text.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(text);
        } catch (IOException e) { throw new IllegalStateException(e); }
    }

    // ── Routing ──────────────────────────────────────────────────────────────────────────────

    private static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        ApiError(int status, String message) { super(message); this.status = status; }
    }

    private static final class Reply {
        final int status; final JsonElement body;
        Reply(int status, JsonElement body) { this.status = status; this.body = body; }
    }

    /** One parsed request: path ids, query, body fields (JSON, form or multipart) and file parts. */
    private static final class Req {
        final String[] ids; final Map<String, String> query; final JsonObject in; final List<Part> files; final User me;
        final String token;
        Req(String[] ids, Map<String, String> query, JsonObject in, List<Part> files, User me, String token) {
            this.ids = ids; this.query = query; this.in = in; this.files = files; this.me = me; this.token = token;
        }
        int id(int i) { return Integer.parseInt(ids[i]); }
        String str(String k) {
            JsonElement e = in.get(k);
            if (e == null || e.isJsonNull()) return null;
            String s = e.isJsonPrimitive() ? e.getAsString() : e.toString();
            return s.isBlank() ? null : s.trim();
        }
        Double dbl(String k) {
            String s = str(k);
            try { return s == null ? null : Double.valueOf(s); } catch (NumberFormatException e) { throw new ApiError(422, "The " + k.replace('_', ' ') + " must be a number."); }
        }
        Integer integer(String k) {
            Double d = dbl(k);
            if (d != null && d != Math.rint(d)) throw new ApiError(422, "The " + k.replace('_', ' ') + " must be an integer.");
            return d == null ? null : d.intValue();
        }
        Boolean bool(String k) {
            String s = str(k);
            return s == null ? null : s.equals("1") || s.equalsIgnoreCase("true");
        }
        String required(String k) {
            String s = str(k);
            if (s == null) throw new ApiError(422, "The " + k.replace('_', ' ') + " field is required.");
            return s;
        }
        double requiredNumber(String k) { required(k); return dbl(k); }
    }

    private record Route(String method, Pattern pattern, boolean auth, Function<Req, Object> handler) { }

    private final List<Route> routes = new ArrayList<>();

    private void route(String method, String path, boolean auth, Function<Req, Object> handler) {
        routes.add(new Route(method, Pattern.compile(path), auth, handler));
    }

    private void routes() {
        // Auth
        route("POST", "login", false, this::login);
        route("POST", "register", false, this::register);
        route("POST", "logout", false, this::logout);
        // User
        route("GET", "user", true, r -> userJson(r.me, true));
        route("PUT", "user/(\\d+)", true, this::updateProfile);
        route("POST", "user/(\\d+)/photo", true, this::uploadPhoto);
        route("POST", "user/(\\d+)/verify", true, this::uploadVerification);
        route("POST", "user/fcm-token", true, this::fcmToken);
        route("GET", "countries", false, r -> countries.deepCopy());
        route("GET", "public/providers/(\\d+)", true, r -> providerInfo(provider(r.id(0)), true));
        route("GET", "wallet/user/(\\d+)", true, r -> providerInfo(existingUser(r.id(0)), false));
        // Services
        route("GET", "services-list", true, r -> serviceTypes.deepCopy());
        route("POST", "services", true, this::createService);
        route("GET", "services", true, r -> listServices(r, false));
        route("GET", "services/my-requests", true, r -> listServices(r, true));
        route("GET", "services/(\\d+)", true, r -> wrap(serviceJson(visibleService(r), r.me)));
        route("PUT", "services/(\\d+)", true, this::updateService);
        route("POST", "services/(\\d+)/quote", true, this::storeQuote);
        route("PUT", "services/(\\d+)/quote/(\\d+)/accept", true, this::acceptQuote);
        route("DELETE", "services/(\\d+)/quote/(\\d+)", true, this::destroyQuote);
        route("POST", "services/(\\d+)/rate", true, this::rate);
        route("POST", "provider/location", true, this::updateLocation);
        route("GET", "provider/services", true, r -> providerServicesJson(providerOnly(r)));
        route("POST", "provider/services", true, this::updateProviderService);
        // Wallet
        route("GET", "wallet", true, r -> walletJson(r.me));
        route("GET", "wallet/conversion-rates", true, r -> conversionRates.deepCopy());
        route("GET", "wallet/accounts", true, r -> bankAccounts.deepCopy());
        route("POST", "wallet/transfer", true, this::transfer);
        route("POST", "wallet/recharge", true, this::recharge);
        // Recurring
        route("POST", "recurring", true, this::createRecurring);
        route("GET", "recurring", true, r -> wrap(toArray(schedules.values().stream()
                .filter(x -> x.clientId == r.me.id).map(this::scheduledJson).collect(Collectors.toList()))));
        route("POST", "recurring/(\\d+)/confirm", true, this::confirmRecurring);
        route("PUT", "recurring/(\\d+)/toggle", true, this::toggleRecurring);
        // Notifications
        route("GET", "notifications", true, r -> toArray(notifications.values().stream()
                .filter(n -> n.userId == r.me.id).sorted(Comparator.comparingInt((Notification n) -> n.id).reversed())
                .map(this::notificationJson).collect(Collectors.toList())));
        route("PUT", "notifications/(\\d+)/read", true, this::markRead);
    }

    private void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] raw = ex.getRequestBody().readAllBytes();
            reply = handle(ex.getRequestMethod(), ex.getRequestURI().getRawPath(), ex.getRequestURI().getRawQuery(),
                    ex.getRequestHeaders().getFirst("Authorization"), ex.getRequestHeaders().getFirst("Content-Type"), raw);
        } catch (RuntimeException e) {
            reply = new Reply(500, obj("message", "Server Error: " + e));
        }
        byte[] out = GSON.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private synchronized Reply handle(String method, String rawPath, String rawQuery, String auth, String contentType, byte[] raw) {
        try {
            if (!rawPath.startsWith("/api/")) throw new ApiError(404, "Not found.");
            String path = rawPath.substring(5).replaceAll("/+$", "");
            ApiError failure = failures.remove(method + " " + path);
            if (failure != null) throw failure;
            Route match = null; String[] ids = null; boolean pathKnown = false;
            for (Route rt : routes) {
                Matcher m = rt.pattern.matcher(path);
                if (!m.matches()) continue;
                pathKnown = true;
                if (!rt.method.equals(method)) continue;
                match = rt;
                ids = new String[m.groupCount()];
                for (int i = 0; i < ids.length; i++) ids[i] = m.group(i + 1);
                break;
            }
            if (match == null) throw new ApiError(pathKnown ? 405 : 404, pathKnown ? "Method not allowed." : "Not found.");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            User me = token == null ? null : users.get(tokens.get(token));
            if (match.auth && me == null) throw new ApiError(401, "Unauthenticated.");
            List<Part> files = new ArrayList<>();
            JsonObject in = parseBody(contentType, raw, files);
            Object result = match.handler.apply(new Req(ids, parseForm(rawQuery), in, files, me, token));
            return result instanceof Reply ? (Reply) result : new Reply(200, (JsonElement) result);
        } catch (ApiError e) {
            return new Reply(e.status, obj("message", e.getMessage()));
        }
    }

    // ── Body parsing (JSON, form-urlencoded, multipart) ─────────────────────────────────────

    private static JsonObject parseBody(String contentType, byte[] raw, List<Part> files) {
        JsonObject in = new JsonObject();
        String ct = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
        if (raw.length == 0) return in;
        if (ct.startsWith("multipart/")) {
            for (Part p : parseMultipart(raw, contentType)) {
                if (p.filename != null) files.add(p);
                else in.addProperty(p.name, unquote(p.text()));
            }
        } else if (ct.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(raw, StandardCharsets.UTF_8)).forEach(in::addProperty);
        } else {
            JsonElement e;
            try { e = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)); }
            catch (RuntimeException x) { throw new ApiError(400, "Malformed JSON body."); }
            if (!e.isJsonObject()) throw new ApiError(400, "The body must be a JSON object.");
            in = e.getAsJsonObject();
        }
        return in;
    }

    /** Retrofit sends a @Part value through Gson, so a string part may arrive as a JSON string literal. */
    private static String unquote(String s) {
        return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? JsonParser.parseString(s).getAsString() : s;
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("(?i);\\s*name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i);\\s*filename=\"([^\"]*)\"");

    private static List<Part> parseMultipart(byte[] raw, String contentType) {
        Matcher bm = BOUNDARY.matcher(contentType);
        if (!bm.find()) throw new ApiError(400, "Missing multipart boundary.");
        String delim = "--" + bm.group(1);
        String s = new String(raw, StandardCharsets.ISO_8859_1); // one char per byte, so offsets are byte offsets
        List<Part> parts = new ArrayList<>();
        int pos = s.indexOf(delim);
        while (pos >= 0 && !s.startsWith("--", pos + delim.length())) {
            int start = s.indexOf("\r\n", pos) + 2;
            int end = s.indexOf("\r\n" + delim, start);
            int split = s.indexOf("\r\n\r\n", start);
            if (start < 2 || end < 0 || split < 0 || split > end) throw new ApiError(400, "Malformed multipart body.");
            String name = null, filename = null, type = null;
            for (String h : s.substring(start, split).split("\r\n")) {
                String lower = h.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-disposition:")) {
                    Matcher n = NAME.matcher(h), f = FILENAME.matcher(h);
                    if (n.find()) name = n.group(1);
                    if (f.find()) filename = f.group(1);
                } else if (lower.startsWith("content-type:")) type = h.substring(13).trim();
            }
            parts.add(new Part(name, filename, type, s.substring(split + 4, end).getBytes(StandardCharsets.ISO_8859_1)));
            pos = end + 2;
        }
        return parts;
    }

    // ── Auth ─────────────────────────────────────────────────────────────────────────────────

    private Object register(Req r) {
        String name = r.required("name"), email = r.required("email"), password = r.required("password");
        String role = r.required("role").toLowerCase(Locale.ROOT);
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(422, "The email field must be a valid email address.");
        if (password.length() < 6) throw new ApiError(422, "The password field must be at least 6 characters.");
        String confirmation = r.str("password_confirmation");
        if (confirmation != null && !confirmation.equals(password)) throw new ApiError(422, "The password field confirmation does not match.");
        if (!role.equals("client") && !role.equals("provider")) throw new ApiError(422, "The selected role is invalid.");
        if (findByEmail(email) != null) throw new ApiError(422, "The email has already been taken.");
        Integer countryId = r.integer("country_id");
        if (countryId != null && countryById(countryId) == null) throw new ApiError(422, "The selected country id is invalid.");
        User u = new User();
        u.id = nextUser++; u.name = name; u.email = email; u.password = password; u.role = role; u.countryId = countryId;
        String referrer = r.str("referred_by_email"); // an unknown referrer is ignored
        if (referrer != null && findByEmail(referrer) != null) u.referredBy = findByEmail(referrer).id;
        users.put(u.id, u);
        return new Reply(201, authJson(u));
    }

    private Object login(Req r) {
        String email = r.required("email"), password = r.required("password");
        User u = findByEmail(email);
        if (u == null || !u.password.equals(password)) throw new ApiError(401, "Invalid login details");
        return authJson(u);
    }

    /** Revokes the bearer token sent, if any; answers 200 either way. */
    private Object logout(Req r) {
        boolean revoked = r.token != null && tokens.remove(r.token) != null;
        return obj("success", true, "message", revoked ? "Logged out" : "No session to close");
    }

    private JsonObject authJson(User u) {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        StringBuilder token = new StringBuilder(u.id + "|");
        for (byte x : b) token.append(String.format("%02x", x));
        tokens.put(token.toString(), u.id);
        JsonObject o = new JsonObject();
        o.add("user", userJson(u, true));
        o.addProperty("access_token", token.toString());
        o.addProperty("token_type", "Bearer");
        return o;
    }

    // ── User ─────────────────────────────────────────────────────────────────────────────────

    private User self(Req r) {
        if (r.id(0) != r.me.id) throw new ApiError(403, "You can only change your own profile.");
        return r.me;
    }

    private Object updateProfile(Req r) {
        User u = self(r);
        Integer countryId = r.integer("country_id"), radius = r.integer("service_radius");
        Double lat = r.dbl("location_lat"), lng = r.dbl("location_lng");
        if (countryId != null && countryById(countryId) == null) throw new ApiError(422, "The selected country id is invalid.");
        if (radius != null && radius < 0) throw new ApiError(422, "The service radius must be at least 0.");
        if (r.str("name") != null) u.name = r.str("name");
        if (r.str("phone") != null) u.phone = r.str("phone");
        if (r.str("address") != null) u.address = r.str("address");
        if (countryId != null) u.countryId = countryId;
        if (radius != null) u.serviceRadius = radius;
        if (lat != null) u.lat = lat;
        if (lng != null) u.lng = lng;
        return userJson(u, true);
    }

    private Object uploadPhoto(Req r) {
        User u = self(r);
        if (r.files.isEmpty()) throw new ApiError(422, "The photo field is required.");
        Part p = r.files.get(0);
        u.uploads.add(p);
        u.photoUrl = "storage/users/" + u.id + "/photo-" + u.uploads.size() + extension(p.filename);
        return userJson(u, true);
    }

    private Object uploadVerification(Req r) {
        User u = self(r);
        if (r.files.size() < 3) throw new ApiError(422, "The front and back of the legal ID and a selfie are required.");
        u.uploads.addAll(r.files);
        u.verificationStatus = "pending";
        return obj("success", true, "message", "Verification documents received.", "data", userJson(u, false));
    }

    private Object fcmToken(Req r) {
        r.me.fcmToken = r.required("fcm_token");
        return obj("success", true, "message", "FCM token updated");
    }

    private Object updateLocation(Req r) {
        r.me.lat = r.requiredNumber("lat");
        r.me.lng = r.requiredNumber("lng");
        return obj("success", true, "data", obj("location_lat", r.me.lat, "location_lng", r.me.lng));
    }

    private User providerOnly(Req r) {
        if (!r.me.role.equals("provider")) throw new ApiError(403, "Only providers can do this.");
        return r.me;
    }

    private Object updateProviderService(Req r) {
        User u = providerOnly(r);
        int categoryId = (int) r.requiredNumber("service_category_id");
        if (serviceTypeById(categoryId) == null) throw new ApiError(422, "The selected service category id is invalid.");
        Boolean enabled = r.bool("is_enabled");
        if (enabled == null) throw new ApiError(422, "The is enabled field is required.");
        Double price = r.dbl("custom_price");
        if (price != null && price < 0) throw new ApiError(422, "The custom price must be at least 0.");
        u.providerServices.put(categoryId, obj("is_enabled", enabled, "custom_price", price));
        return obj("success", true, "data", providerServiceJson(u, serviceTypeById(categoryId)));
    }

    // ── Services ─────────────────────────────────────────────────────────────────────────────

    private static final List<String> FLOW = List.of("accepted", "en_route", "arrived", "in_progress", "completed");
    private static final List<String> STATUSES = List.of("open", "accepted", "en_route", "arrived", "in_progress", "completed", "cancelled");

    private Object createService(Req r) {
        if (!r.me.role.equals("client")) throw new ApiError(403, "Only clients can request services.");
        int categoryId = (int) r.requiredNumber("service_category_id");
        if (serviceTypeById(categoryId) == null) throw new ApiError(422, "The selected service category id is invalid.");
        Service s = newService(r.me.id, categoryId, r.str("description"), r.required("address"),
                r.requiredNumber("location_lat"), r.requiredNumber("location_lng"));
        return new Reply(201, wrap(serviceJson(s, r.me)));
    }

    private Service newService(int clientId, int categoryId, String description, String address, double lat, double lng) {
        Service s = new Service();
        s.id = nextService++; s.clientId = clientId; s.categoryId = categoryId; s.description = description;
        s.address = address; s.lat = lat; s.lng = lng;
        services.put(s.id, s);
        return s;
    }

    private Object listServices(Req r, boolean mine) {
        User me = r.me;
        boolean provider = me.role.equals("provider");
        List<String> statuses = r.query.get("status") == null ? List.of() : Arrays.stream(r.query.get("status").split(","))
                .map(x -> x.trim().toLowerCase(Locale.ROOT)).filter(x -> !x.isEmpty()).collect(Collectors.toList());
        Double lat = number(r.query.get("lat")), lng = number(r.query.get("lng"));
        List<JsonObject> out = new ArrayList<>();
        List<Service> all = new ArrayList<>(services.values());
        all.sort(Comparator.comparingInt((Service s) -> s.id).reversed());
        for (Service s : all) {
            boolean assigned = s.providerId != null && s.providerId == me.id;
            boolean open = s.status.equals("open");
            boolean visible = !provider ? s.clientId == me.id
                    : assigned || (open && (!mine || s.quotes.stream().anyMatch(q -> q.providerId == me.id)));
            if (!visible || (!statuses.isEmpty() && !statuses.contains(s.status))) continue;
            JsonObject o = serviceJson(s, me);
            if (lat != null && lng != null) {
                double d = Math.round(distanceKm(lat, lng, s.lat, s.lng) * 100) / 100.0;
                if (provider && open && !assigned && me.serviceRadius != null && me.serviceRadius > 0 && d > me.serviceRadius) continue;
                o.addProperty("distance", d);
            }
            out.add(o);
        }
        Double perPage = number(r.query.get("paginate"));
        if (perPage == null || perPage < 1) return toArray(out);
        int per = perPage.intValue(), total = out.size(), last = Math.max(1, (total + per - 1) / per);
        Double pageParam = number(r.query.get("page"));
        int page = pageParam == null ? 1 : Math.max(1, pageParam.intValue());
        JsonObject o = wrap(toArray(out.subList(Math.min(total, (page - 1) * per), Math.min(total, page * per))));
        o.addProperty("current_page", page);
        o.addProperty("per_page", per);
        o.addProperty("total", total);
        o.addProperty("last_page", last);
        return o;
    }

    private Service existingService(int id) {
        Service s = services.get(id);
        if (s == null) throw new ApiError(404, "Service not found.");
        return s;
    }

    private Service visibleService(Req r) {
        Service s = existingService(r.id(0));
        int me = r.me.id;
        boolean ok = s.clientId == me || (s.providerId != null && s.providerId == me)
                || (r.me.role.equals("provider") && (s.status.equals("open") || s.quotes.stream().anyMatch(q -> q.providerId == me)));
        if (!ok) throw new ApiError(403, "This action is unauthorized.");
        return s;
    }

    private Object updateService(Req r) {
        Service s = existingService(r.id(0));
        boolean isClient = s.clientId == r.me.id, isProvider = s.providerId != null && s.providerId == r.me.id;
        if (!isClient && !isProvider) throw new ApiError(403, "This action is unauthorized.");
        String status = r.str("status");
        Double lat = r.dbl("location_lat"), lng = r.dbl("location_lng");
        Integer rating = r.integer("rating");
        if (status != null && !(status = status.toLowerCase(Locale.ROOT)).equals(s.status)) {
            if (!STATUSES.contains(status)) throw new ApiError(422, "The selected status is invalid.");
            if (terminal(s)) throw new ApiError(422, "This service is already " + s.status + ".");
            if (status.equals("cancelled")) {
                s.status = status;
                for (Quote q : s.quotes) if (q.status.equals("pending")) { q.status = "cancelled"; q.canceledAt = now(); }
                notifyUser(isClient ? s.providerId : Integer.valueOf(s.clientId), "service_cancelled", "Servicio cancelado",
                        "El servicio #" + s.id + " fue cancelado.", s.id);
            } else {
                if (!isProvider) throw new ApiError(403, "Only the assigned provider can change this status.");
                int from = FLOW.indexOf(s.status), to = FLOW.indexOf(status);
                if (from < 0 || to <= from) throw new ApiError(422, "The status cannot change from " + s.status + " to " + status + ".");
                s.status = status;
                notifyUser(s.clientId, "service_status", "Estado del servicio", "Tu servicio #" + s.id + " está: " + status + ".", s.id);
            }
        }
        if (r.str("address") != null || lat != null || lng != null) {
            if (!isClient) throw new ApiError(403, "Only the client can change the service location.");
            if (terminal(s)) throw new ApiError(422, "This service is already " + s.status + ".");
            if (r.str("address") != null) s.address = r.str("address");
            if (lat != null) s.lat = lat;
            if (lng != null) s.lng = lng;
        }
        if (rating != null) {
            if (isClient) rateProvider(s, rating, r.str("review"));
            else {
                checkRating(s, rating);
                s.clientRating = rating; s.clientReview = r.str("review"); s.clientRatedAt = now();
            }
        }
        s.updatedAt = now();
        return wrap(serviceJson(s, r.me));
    }

    private Object rate(Req r) {
        Service s = existingService(r.id(0));
        if (s.clientId != r.me.id) throw new ApiError(403, "Only the client can rate this service.");
        Integer rating = r.integer("rating");
        if (rating == null) throw new ApiError(422, "The rating field is required.");
        rateProvider(s, rating, r.str("review"));
        return wrap(serviceJson(s, r.me));
    }

    private void rateProvider(Service s, int rating, String review) {
        checkRating(s, rating);
        if (s.rating != null) throw new ApiError(422, "This service has already been rated.");
        s.rating = rating; s.review = review; s.ratedAt = now();
        notifyUser(s.providerId, "new_review", "Nueva reseña", "Recibiste " + rating + " estrellas por el servicio #" + s.id + ".", s.id);
    }

    private static void checkRating(Service s, int rating) {
        if (!s.status.equals("completed")) throw new ApiError(422, "Only a completed service can be rated.");
        if (rating < 1 || rating > 5) throw new ApiError(422, "The rating must be between 1 and 5.");
    }

    private static boolean terminal(Service s) { return s.status.equals("completed") || s.status.equals("cancelled"); }

    /** Token cost of a quote: the tiers of calculateTokenCost in ui/provider/SubmitQuoteDialog.kt. */
    static int quoteTokenCost(double price) {
        if (price <= 0) return 0;
        if (price <= 25) return 1;
        if (price <= 50) return 2;
        if (price <= 100) return 3;
        if (price <= 250) return 5;
        if (price <= 500) return 7;
        return 10;
    }

    private Object storeQuote(Req r) {
        User p = r.me;
        if (!p.role.equals("provider")) throw new ApiError(403, "Only providers can send quotes.");
        Service s = existingService(r.id(0));
        if (!s.status.equals("open")) throw new ApiError(422, "This service is no longer accepting quotes.");
        double price = r.requiredNumber("price");
        if (price <= 0) throw new ApiError(422, "The price must be greater than 0.");
        JsonElement pm = r.in.get("payment_methods");
        List<String> methods = new ArrayList<>();
        if (pm != null && pm.isJsonArray()) pm.getAsJsonArray().forEach(e -> { if (!e.isJsonNull()) methods.add(e.getAsString()); });
        else if (pm != null && !pm.isJsonNull()) for (String m : pm.getAsString().split(",")) if (!m.isBlank()) methods.add(m.trim());
        if (methods.isEmpty()) throw new ApiError(422, "The payment methods field is required.");
        if (s.quotes.stream().anyMatch(q -> q.providerId == p.id)) throw new ApiError(422, "You have already sent a quote for this service.");
        int cost = quoteTokenCost(price);
        if (p.tokens < cost) throw new ApiError(422, "Insufficient tokens: this quote costs " + cost + " tokens and your balance is " + p.tokens + ".");
        Quote q = new Quote();
        q.id = nextQuote++; q.serviceId = s.id; q.providerId = p.id; q.price = price; q.methods = methods; q.tokenCost = cost;
        s.quotes.add(q);
        move(p, -cost, "quote", "Cotización para el servicio #" + s.id, null, null);
        notifyUser(s.clientId, "new_quote", "Nueva cotización", p.name + " cotizó tu servicio #" + s.id + ".", s.id);
        return new Reply(201, quoteJson(q));
    }

    private Quote quoteOf(Service s, int quoteId) {
        return s.quotes.stream().filter(q -> q.id == quoteId).findFirst().orElseThrow(() -> new ApiError(404, "Quote not found."));
    }

    private Object acceptQuote(Req r) {
        Service s = existingService(r.id(0));
        if (s.clientId != r.me.id) throw new ApiError(403, "Only the client can accept a quote.");
        Quote q = quoteOf(s, r.id(1));
        if (!s.status.equals("open")) throw new ApiError(422, "This service is no longer open.");
        for (Quote other : s.quotes) other.status = other == q ? "accepted" : "rejected";
        s.status = "accepted"; s.providerId = q.providerId; s.priceFinal = q.price; s.updatedAt = now();
        notifyUser(q.providerId, "quote_accepted", "Cotización aceptada", "Tu cotización para el servicio #" + s.id + " fue aceptada.", s.id);
        return wrap(serviceJson(s, r.me));
    }

    /** The quote's provider withdraws it, or the client turns it down; either way it leaves the list. */
    private Object destroyQuote(Req r) {
        Service s = existingService(r.id(0));
        Quote q = quoteOf(s, r.id(1));
        boolean byProvider = q.providerId == r.me.id;
        if (!byProvider && s.clientId != r.me.id) throw new ApiError(403, "This action is unauthorized.");
        if (!q.status.equals("pending")) throw new ApiError(422, "Only a pending quote can be removed.");
        s.quotes.remove(q);
        if (byProvider) notifyUser(s.clientId, "quote_withdrawn", "Cotización retirada", "Una cotización de tu servicio #" + s.id + " fue retirada.", s.id);
        else notifyUser(q.providerId, "quote_rejected", "Cotización rechazada", "Tu cotización para el servicio #" + s.id + " fue rechazada.", s.id);
        return obj("success", true, "message", "Quote removed.");
    }

    // ── Wallet ───────────────────────────────────────────────────────────────────────────────

    private void move(User u, int tokens, String type, String concept, Integer fromId, Integer toId) {
        Movement m = new Movement();
        m.id = nextMovement++; m.userId = u.id; m.tokens = tokens; m.type = type; m.concept = concept; m.fromId = fromId; m.toId = toId;
        movements.add(m);
        u.tokens += tokens;
    }

    private Object transfer(Req r) {
        int toId = (int) r.requiredNumber("to_user_id");
        Integer amount = r.integer("amount");
        if (amount == null) throw new ApiError(422, "The amount field is required.");
        if (amount <= 0) throw new ApiError(422, "The amount must be at least 1.");
        User to = users.get(toId);
        if (to == null) throw new ApiError(404, "Recipient not found.");
        if (to.id == r.me.id) throw new ApiError(422, "You cannot transfer tokens to yourself.");
        if (amount > r.me.tokens) throw new ApiError(422, "Insufficient balance.");
        move(r.me, -amount, "transfer_out", "Transferencia a " + to.name, r.me.id, to.id);
        move(to, amount, "transfer_in", "Transferencia de " + r.me.name, r.me.id, to.id);
        notifyUser(to.id, "tokens_received", "Tokens recibidos", r.me.name + " te transfirió " + amount + " tokens.", null);
        return obj("success", true, "message", "Transfer completed.", "token_balance", r.me.tokens);
    }

    private Object recharge(Req r) {
        Integer requested = r.integer("tokens_requested");
        if (requested == null) throw new ApiError(422, "The tokens requested field is required.");
        if (requested <= 0) throw new ApiError(422, "The tokens requested must be at least 1.");
        Integer account = r.integer("id_company_account");
        if (account != null && find(bankAccounts, account) == null) throw new ApiError(422, "The selected company account is invalid.");
        if (r.files.isEmpty()) throw new ApiError(422, "The receipt field is required.");
        Recharge x = new Recharge();
        x.id = nextRecharge++; x.userId = r.me.id; x.tokensRequested = requested; x.accountId = account; x.receipt = r.files.get(0);
        recharges.add(x);
        return new Reply(201, obj("success", true, "message", "Recharge request received; it will be credited once approved.",
                "data", rechargeJson(x)));
    }

    private JsonObject rechargeJson(Recharge x) {
        return obj("id", x.id, "tokens_requested", x.tokensRequested, "id_company_account", x.accountId, "status", x.status,
                "receipt", x.receipt.filename, "receipt_size", x.receipt.bytes.length, "created_at", x.createdAt);
    }

    private JsonObject walletJson(User u) {
        JsonObject o = new JsonObject();
        JsonObject c = countryById(u.countryId);
        o.add("wallet", obj("token_balance", u.tokens, "status", "active", "currency", c == null ? null : c.get("currency").deepCopy()));
        JsonArray ms = new JsonArray();
        for (int i = movements.size() - 1; i >= 0; i--) {
            Movement m = movements.get(i);
            if (m.userId != u.id) continue;
            ms.add(obj("id", m.id, "tokens", m.tokens, "type", m.type, "concept", m.concept, "created_at", m.createdAt,
                    "from_provider", m.fromId == null ? null : providerInfo(users.get(m.fromId), false),
                    "to_provider", m.toId == null ? null : providerInfo(users.get(m.toId), false)));
        }
        o.add("movements", ms);
        o.addProperty("timezone", c == null ? "UTC" : c.get("time_zone").getAsString());
        return o;
    }

    // ── Recurring ────────────────────────────────────────────────────────────────────────────

    private Object createRecurring(Req r) {
        if (!r.me.role.equals("client")) throw new ApiError(403, "Only clients can schedule services.");
        int categoryId = (int) r.requiredNumber("service_category_id");
        JsonObject type = serviceTypeById(categoryId);
        if (type == null) throw new ApiError(422, "The selected service category id is invalid.");
        if (!type.get("is_recurring").getAsBoolean()) throw new ApiError(422, "This service type cannot be scheduled as recurring.");
        Integer preferred = r.integer("preferred_provider_id");
        if (preferred != null && (users.get(preferred) == null || !users.get(preferred).role.equals("provider")))
            throw new ApiError(422, "The selected preferred provider id is invalid.");
        Scheduled x = new Scheduled();
        x.id = nextSchedule++; x.clientId = r.me.id; x.categoryId = categoryId; x.preferredProviderId = preferred;
        x.address = r.required("address"); x.lat = r.requiredNumber("location_lat"); x.lng = r.requiredNumber("location_lng");
        x.frequency = r.required("frequency"); x.nextDate = r.required("next_service_date");
        Integer wait = r.integer("preferred_provider_wait_time_hours");
        x.waitHours = wait == null ? 0 : wait;
        schedules.put(x.id, x);
        return new Reply(201, wrap(scheduledJson(x)));
    }

    private Scheduled ownSchedule(Req r) {
        Scheduled x = schedules.get(r.id(0));
        if (x == null || x.clientId != r.me.id) throw new ApiError(404, "Recurring service not found.");
        return x;
    }

    private Object confirmRecurring(Req r) {
        Scheduled x = ownSchedule(r);
        if (!x.status.equals("active")) throw new ApiError(422, "This recurring service is not active.");
        Service s = newService(x.clientId, x.categoryId, "Servicio recurrente: " + serviceTypeById(x.categoryId).get("name").getAsString(),
                x.address, x.lat, x.lng);
        s.scheduledId = x.id;
        x.nextDate = advance(x.nextDate, x.frequency);
        notifyUser(x.preferredProviderId, "recurring_request", "Servicio recurrente",
                "Un cliente confirmó su servicio recurrente (#" + s.id + ").", s.id);
        return wrap(serviceJson(s, r.me));
    }

    private Object toggleRecurring(Req r) {
        Scheduled x = ownSchedule(r);
        String status = r.query.get("status");
        if (status == null || status.isBlank()) throw new ApiError(422, "The status field is required.");
        x.status = status.trim().toLowerCase(Locale.ROOT);
        return wrap(scheduledJson(x));
    }

    private static String advance(String date, String frequency) {
        LocalDate d;
        try { d = LocalDate.parse(date.length() >= 10 ? date.substring(0, 10) : date); } catch (RuntimeException e) { return date; }
        switch (frequency.toLowerCase(Locale.ROOT)) {
            case "daily": return d.plusDays(1).toString();
            case "weekly": return d.plusWeeks(1).toString();
            case "biweekly": return d.plusWeeks(2).toString();
            case "monthly": return d.plusMonths(1).toString();
            case "bimonthly": return d.plusMonths(2).toString();
            case "quarterly": return d.plusMonths(3).toString();
            case "semiannual": case "biannual": return d.plusMonths(6).toString();
            case "yearly": case "annual": return d.plusYears(1).toString();
            default: return date;
        }
    }

    // ── Notifications ────────────────────────────────────────────────────────────────────────

    private void notifyUser(Integer userId, String type, String title, String body, Integer serviceId) {
        if (userId == null || !users.containsKey(userId)) return;
        Notification n = new Notification();
        n.id = nextNotification++; n.userId = userId; n.type = type; n.title = title; n.body = body; n.serviceId = serviceId;
        notifications.put(n.id, n);
    }

    private Object markRead(Req r) {
        Notification n = notifications.get(r.id(0));
        if (n == null || n.userId != r.me.id) throw new ApiError(404, "Notification not found.");
        if (n.readAt == null) n.readAt = now();
        return obj("success", true, "data", notificationJson(n));
    }

    private JsonObject notificationJson(Notification n) {
        return obj("id", n.id, "type", n.type, "title", n.title, "body", n.body, "data", obj("service_id", n.serviceId),
                "is_read", n.readAt != null, "read_at", n.readAt, "created_at", n.createdAt);
    }

    // ── JSON shapes (data/models) ────────────────────────────────────────────────────────────

    /** data/models/User.kt */
    private JsonObject userJson(User u, boolean withReviews) {
        JsonObject c = countryById(u.countryId);
        List<JsonObject> reviews = reviewsOf(u);
        JsonObject o = obj("id", u.id, "name", u.name, "email", u.email, "phone", u.phone, "role", u.role,
                "photo_url", u.photoUrl, "address", u.address, "rating_val", average(reviews), "total_reviews", reviews.size(),
                "verification_status", u.verificationStatus, "total_services", completedCount(u), "total_requests", requestCount(u),
                "service_radius", u.serviceRadius, "is_verified", "verified".equals(u.verificationStatus),
                "location_lat", u.lat, "location_lng", u.lng, "token_balance", u.tokens, "currency_symbol", currencySymbol(u),
                "country", c == null ? null : c.deepCopy(), "created_at", u.createdAt);
        if (withReviews) o.add("reviews", toArray(reviews));
        return o;
    }

    /** data/models/ProviderInfo.kt */
    private JsonObject providerInfo(User u, boolean withReviews) {
        JsonObject c = countryById(u.countryId);
        List<JsonObject> reviews = reviewsOf(u);
        Double avg = average(reviews);
        JsonObject o = obj("id", u.id, "name", u.name, "phone", u.phone, "photo_url", u.photoUrl, "rating", avg,
                "address", u.address, "country", c == null ? null : c.deepCopy(), "rating_average", avg,
                "completed_services_count", completedCount(u), "total_requests_count", requestCount(u),
                "verification_status", u.verificationStatus, "location_lat", u.lat, "location_lng", u.lng,
                "currency_symbol", currencySymbol(u));
        if (withReviews) o.add("reviews", toArray(reviews));
        return o;
    }

    private User existingUser(int id) {
        User u = users.get(id);
        if (u == null) throw new ApiError(404, "User not found.");
        return u;
    }

    private User provider(int id) {
        User u = users.get(id);
        if (u == null || !u.role.equals("provider")) throw new ApiError(404, "Provider not found.");
        return u;
    }

    /** Reviews the user received: by clients on his jobs (provider) or by providers on his requests (client). */
    private List<JsonObject> reviewsOf(User u) {
        List<JsonObject> out = new ArrayList<>();
        for (Service s : services.values()) {
            if (s.rating != null && s.providerId != null && s.providerId == u.id)
                out.add(obj("id", s.id, "client_name", users.get(s.clientId).name, "rating", s.rating, "review", s.review, "created_at", s.ratedAt));
            if (s.clientRating != null && s.clientId == u.id)
                out.add(obj("id", s.id, "client_name", users.get(s.providerId).name, "rating", s.clientRating, "review", s.clientReview, "created_at", s.clientRatedAt));
        }
        out.sort(Comparator.comparing((JsonObject o) -> o.get("created_at").getAsString()).reversed());
        return out;
    }

    private static Double average(List<JsonObject> reviews) {
        if (reviews.isEmpty()) return null;
        double avg = reviews.stream().mapToInt(o -> o.get("rating").getAsInt()).average().orElse(0);
        return Math.round(avg * 100) / 100.0;
    }

    private int completedCount(User u) {
        return (int) services.values().stream().filter(s -> s.status.equals("completed") && involves(s, u)).count();
    }

    private int requestCount(User u) {
        return (int) services.values().stream().filter(s -> involves(s, u)).count();
    }

    private static boolean involves(Service s, User u) {
        return u.role.equals("provider") ? s.providerId != null && s.providerId == u.id : s.clientId == u.id;
    }

    /** data/models/ServiceRequest.kt; coordinates travel as strings there. A provider viewer sees only his own quotes. */
    private JsonObject serviceJson(Service s, User viewer) {
        boolean providerView = viewer != null && viewer.role.equals("provider");
        JsonArray quotes = new JsonArray();
        for (Quote q : s.quotes) if (!providerView || q.providerId == viewer.id) quotes.add(quoteJson(q));
        return obj("id", s.id, "status", s.status, "description", s.description, "address", s.address,
                "location_lat", String.valueOf(s.lat), "location_lng", String.valueOf(s.lng), "provider_id", s.providerId,
                "service_category_id", s.categoryId, "rating", s.rating, "review", s.review,
                "provider", s.providerId == null ? null : providerInfo(users.get(s.providerId), false),
                "price_final", s.priceFinal, "client", userJson(users.get(s.clientId), false),
                "category", serviceTypeById(s.categoryId) == null ? null : serviceTypeById(s.categoryId).deepCopy(), "quotes", quotes, "recurring_service_id", s.scheduledId,
                "created_at", s.createdAt, "updated_at", s.updatedAt);
    }

    /**
     * data/models/Quote.kt. canceled_at is set on the pending quotes of a request that gets cancelled;
     * cash_collection_requested stays null (no endpoint sets it; the app then shows the configured method).
     */
    private JsonObject quoteJson(Quote q) {
        JsonArray methods = new JsonArray();
        q.methods.forEach(methods::add);
        return obj("id", q.id, "service_request_id", q.serviceId, "price", q.price, "payment_methods", methods,
                "provider_id", q.providerId, "provider", providerInfo(users.get(q.providerId), false), "status", q.status,
                "canceled_at", q.canceledAt, "cash_collection_requested", null, "token_cost", q.tokenCost, "created_at", q.createdAt);
    }

    /** data/models/ScheduledService.kt; coordinates are numbers here. */
    private JsonObject scheduledJson(Scheduled x) {
        User p = x.preferredProviderId == null ? null : users.get(x.preferredProviderId);
        return obj("id", x.id, "client_id", x.clientId, "service_category_id", x.categoryId,
                "preferred_provider_id", x.preferredProviderId, "address", x.address, "location_lat", x.lat, "location_lng", x.lng,
                "frequency", x.frequency, "preferred_provider_wait_time_hours", x.waitHours, "next_service_date", x.nextDate,
                "status", x.status, "category", serviceTypeById(x.categoryId).deepCopy(),
                "preferred_provider", p == null ? null : providerInfo(p, false));
    }

    /** data/models/ProviderServicesResponse.kt: one config per service type. */
    private JsonObject providerServicesJson(User u) {
        JsonArray list = new JsonArray();
        for (JsonElement t : serviceTypes) list.add(providerServiceJson(u, t.getAsJsonObject()));
        return obj("services", list, "currency_symbol", currencySymbol(u));
    }

    private JsonObject providerServiceJson(User u, JsonObject type) {
        JsonObject cfg = u.providerServices.get(type.get("id").getAsInt());
        return obj("id", type.get("id").getAsInt(), "name", type.get("name").getAsString(), "icon", type.get("icon_url"),
                "is_enabled", cfg != null && cfg.get("is_enabled").getAsBoolean(),
                "custom_price", cfg == null ? null : cfg.get("custom_price"));
    }

    // ── Helpers ──────────────────────────────────────────────────────────────────────────────

    private static final SecureRandom RANDOM = new SecureRandom();

    private static String now() { return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(); }

    private User findByEmail(String email) {
        return users.values().stream().filter(u -> u.email.equalsIgnoreCase(email.trim())).findFirst().orElse(null);
    }

    private JsonObject countryById(Integer id) { return id == null ? null : find(countries, id); }

    private JsonObject serviceTypeById(int id) { return find(serviceTypes, id); }

    private static JsonObject find(JsonArray list, int id) {
        for (JsonElement e : list) if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    private String currencySymbol(User u) {
        JsonObject c = countryById(u.countryId);
        return c == null ? "Q" : c.getAsJsonObject("currency").get("symbol").getAsString();
    }

    private static String extension(String filename) {
        int dot = filename == null ? -1 : filename.lastIndexOf('.');
        return dot < 0 ? ".jpg" : filename.substring(dot);
    }

    private static Double number(String s) {
        try { return s == null || s.isBlank() ? null : Double.valueOf(s.trim()); } catch (NumberFormatException e) { return null; }
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static JsonObject wrap(JsonElement data) { return obj("success", true, "data", data); }

    private static JsonArray toArray(List<JsonObject> items) {
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        return a;
    }

    /** Builds a JSON object from key/value pairs; null values stay as explicit JSON nulls. */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v == null) o.add(k, JsonNull.INSTANCE);
            else if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Number) o.add(k, new JsonPrimitive((Number) v));
            else if (v instanceof Boolean) o.add(k, new JsonPrimitive((Boolean) v));
            else o.add(k, new JsonPrimitive(v.toString()));
        }
        return o;
    }
}
