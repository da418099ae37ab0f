// Stand-in for three services that can't be had here: the car-sharing backend (/api/...), the
// card payment gateway (/viva/...; a billing service, so this one answers every transaction
// unpaid unless a test sets gatewayPaid) and the lock SDK's merchant API (/api/merchants/...).
// A small working replacement: JDK HttpServer + Gson, state kept in memory, seeded from the
// class path resource /server/seed.json. Contract: /work/shared/api.md (E1-E29, sections 3-6).
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

/**
 * Records are string maps (every value is already the JSON text the app expects) keyed by
 * integer-text id; rows are never deleted. Requests are handled one at a time while holding this
 * object's monitor, so tests reading the public state while requests are in flight should
 * synchronize on the server.
 */
public class CarsharingServer {

    static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    static final int CENTS_PER_MINUTE = 10;
    static final int RESERVATION_MINUTES = 30;
    static final String DEFAULT_AVATAR = "default.png";

    static final String[] DRIVER_KEYS = {"id", "first_name", "last_name", "email", "mobile", "disabled",
            "mobile_verified", "payment_verified", "licence_verified", "avatar", "licence_images", "balance",
            "minutes_balance"};
    static final String[] VEHICLE_KEYS = {"id", "label", "tag", "station_id", "status", "lock_type", "battery"};
    static final String[] RENTAL_KEYS = {"id", "driver_id", "vehicle_id", "start_station_id", "end_station_id",
            "start_date", "end_date", "duration", "cost"};
    static final String[] PAYMENT_KEYS = {"id", "driver_id", "amount", "order_id", "transaction_id", "response",
            "completed", "success", "project_id", "created_at"};
    static final String[] MASTER_KEYS = {"access_key_master", "access_key_master_2", "access_key_origin",
            "access_key_origin_v2"};
    static final String[] LOCK_KEYS = {"access_key_admin", "access_key_user", "access_key_admin_2",
            "access_key_user_2", "v2_access_key_admin", "v2_access_key_user", "v2_access_key_admin_2",
            "v2_access_key_user_2"};

    private static final Gson GSON = new Gson();

    // ---- State (public for tests) ----

    /** api_username/api_password, viva_merchant/viva_apikey, merchant_api_key/merchant_secret_key. */
    public final Map<String, String> credentials = new HashMap<>();
    /**
     * Drivers: DRIVER_KEYS plus server-only password, sms_code (last code sent), vip,
     * package_duration and blocked: "1" makes E6 answer "4". set_disability never sets blocked,
     * because the app uses disabled transiently while it starts a rental.
     */
    public final Map<String, Map<String, String>> drivers = new LinkedHashMap<>();
    /** Vehicles: VEHICLE_KEYS; status "1" available, "2" rented (then station_id "0"). */
    public final Map<String, Map<String, String>> vehicles = new LinkedHashMap<>();
    /** Stations: id, label, lat, lng, capacity (parking spots). */
    public final Map<String, Map<String, String>> stations = new LinkedHashMap<>();
    /** Station id to its geofence polygon: vertices in order, each {lat, lng} as text. */
    public final Map<String, List<String[]>> geofences = new LinkedHashMap<>();
    /** Rentals: RENTAL_KEYS plus status "open"/"closed"; while open end_station_id "0", end_date "-". */
    public final Map<String, Map<String, String>> rentals = new LinkedHashMap<>();
    /**
     * Reservations: id, driver_id, vehicle_id or station_id (the other "0"), start_date, expiry_date,
     * status "active", "cancelled" or "consumed".
     */
    public final Map<String, Map<String, String>> reservations = new LinkedHashMap<>();
    /** Payments: PAYMENT_KEYS. */
    public final Map<String, Map<String, String>> payments = new LinkedHashMap<>();
    /** Log rows: id, station_id, driver_id, vehicle_id, message, created_at. */
    public final List<Map<String, String>> logs = new ArrayList<>();
    /** Image bytes by path under /images/ (avatars; drivers/licences/<name>). */
    public final Map<String, byte[]> images = new HashMap<>();
    private JsonObject packages;

    /** Gateway: orders by OrderCode, cards by Token, and every transaction attempt. */
    public final Map<String, Map<String, String>> orders = new LinkedHashMap<>();
    public final Map<String, Map<String, String>> cards = new LinkedHashMap<>();
    public final List<Map<String, String>> transactions = new ArrayList<>();
    /** While false the billing stand-in declines every transaction; only test code sets it. */
    public volatile boolean gatewayPaid = false;

    /** Merchant API: issued access tokens. */
    public final Set<String> accessTokens = new HashSet<>();
    /** Locks by lock_serial_no: is_key_registered "true"/"false", MASTER_KEYS, LOCK_KEYS. */
    public final Map<String, Map<String, String>> locks = new LinkedHashMap<>();
    /** Posted activities: every form field except access_token, plus created_at. */
    public final List<Map<String, String>> activities = new ArrayList<>();

    private final SecureRandom random = new SecureRandom();
    private HttpServer http;

    /** Thrown by handlers for a non-200 answer. */
    static class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        final JsonObject body;

        HttpError(int code, JsonObject body) {
            super(body.toString(), null, false, false);
            this.code = code;
            this.body = body;
        }
    }

    // ---- Life cycle ----

    /** Starts on the loopback interface with fresh seeded state; port 0 picks a free port (see getPort). */
    public static CarsharingServer start(int port) throws IOException {
        CarsharingServer s = new CarsharingServer();
        s.loadSeed();
        // Binds only the loopback interface and speaks plain HTTP with no TLS, so nothing outside
        // this machine can connect; the real card gateway, by contrast, is reached over HTTPS.
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        String p = System.getProperty("server.port", System.getenv("SERVER_PORT"));
        CarsharingServer s = start(p == null || p.trim().isEmpty() ? 8080 : Integer.parseInt(p.trim()));
        System.out.println("CarsharingServer listening on http://" + InetAddress.getLoopbackAddress().getHostAddress()
                + ":" + s.getPort() + " (app /api, images /images, gateway /viva, lock merchant API /api/merchants)");
        Thread.currentThread().join();
    }

    /** The last SMS code sent to the driver ("" if none), or null for an unknown driver. */
    public synchronized String smsCode(String driverId) {
        Map<String, String> d = drivers.get(driverId);
        return d == null ? null : d.get("sms_code");
    }

    private void loadSeed() throws IOException {
        InputStream in = CarsharingServer.class.getResourceAsStream("/server/seed.json");
        if (in == null) throw new IOException("/server/seed.json is not on the class path");
        JsonObject seed;
        try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            seed = GSON.fromJson(r, JsonObject.class);
        }
        credentials.putAll(record(seed.getAsJsonObject("credentials")));
        for (JsonElement e : seed.getAsJsonArray("stations")) {
            Map<String, String> st = put(stations, record(e.getAsJsonObject()));
            List<String[]> polygon = new ArrayList<>();
            for (JsonElement v : e.getAsJsonObject().getAsJsonArray("polygon")) {
                polygon.add(new String[]{v.getAsJsonArray().get(0).getAsString(), v.getAsJsonArray().get(1).getAsString()});
            }
            geofences.put(st.get("id"), polygon);
        }
        for (JsonElement e : seed.getAsJsonArray("vehicles")) put(vehicles, record(e.getAsJsonObject()));
        for (JsonElement e : seed.getAsJsonArray("drivers")) put(drivers, driverDefaults(record(e.getAsJsonObject())));
        packages = seed.getAsJsonObject("packages");
        images.put(DEFAULT_AVATAR, squarePng(0x3366cc));
        for (Map<String, String> d : drivers.values()) {
            if (!d.get("avatar").isEmpty() && !images.containsKey(d.get("avatar"))) images.put(d.get("avatar"), squarePng(0x33aa66));
        }
    }

    private static Map<String, String> driverDefaults(Map<String, String> d) {
        for (String k : new String[]{"first_name", "last_name", "email", "password", "mobile", "licence_images",
                "sms_code"}) d.putIfAbsent(k, "");
        for (String k : new String[]{"disabled", "blocked", "mobile_verified", "payment_verified", "licence_verified", "balance",
                "minutes_balance"}) d.putIfAbsent(k, "0");
        d.putIfAbsent("avatar", DEFAULT_AVATAR);
        return d;
    }

    /** A 64x64 PNG of one colour, the avatar stand-in. */
    private static byte[] squarePng(int rgb) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64 * 64; i++) img.setRGB(i % 64, i / 64, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            String path = ex.getRequestURI().getRawPath();
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            synchronized (this) {
                if (path.startsWith("/images/")) {   // no Authorization (api.md section 3)
                    out = images.get(path.substring("/images/".length()));
                    if (out == null) throw new HttpError(404, obj("error", "no such image"));
                    type = path.endsWith(".png") ? "image/png" : "image/jpeg";
                } else if (path.startsWith("/viva/")) {
                    checkBasic(ex, credentials.get("viva_merchant"), credentials.get("viva_apikey"));
                    out = bytes(gateway(path.substring("/viva".length()), json(body)));
                } else if (path.startsWith("/api/merchants/")) {   // access_token instead of Basic
                    Map<String, String> form = form(ex.getRequestURI().getRawQuery());
                    form.putAll(form(body));
                    out = bytes(merchant(path.substring("/api/merchants/".length()), form));
                } else if (path.startsWith("/api/")) {
                    checkBasic(ex, credentials.get("api_username"), credentials.get("api_password"));
                    out = bytes(api(path.substring("/api/".length()), json(body)));
                } else {
                    throw new HttpError(404, obj("count", "0"));
                }
            }
        } catch (HttpError e) {
            code = e.code;
            out = bytes(e.body);
            if (code == 401) ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"carsharing\"");
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            out = bytes(obj("count", "0"));
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static byte[] bytes(JsonObject o) {
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The request body as a JSON object; an empty or non-object body counts as {}. */
    private static JsonObject json(String body) {
        try {
            JsonObject o = GSON.fromJson(body, JsonObject.class);
            return o == null ? new JsonObject() : o;
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    /** application/x-www-form-urlencoded text to a map; malformed pairs are skipped. */
    private static Map<String, String> form(String text) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            try {
                m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException | IllegalArgumentException ignored) {
                // skip it
            }
        }
        return m;
    }

    private static void checkBasic(HttpExchange ex, String user, String pass) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        String given = null;
        try {
            if (h != null && h.regionMatches(true, 0, "Basic ", 0, 6)) {
                given = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
            }
        } catch (IllegalArgumentException ignored) {
            // not base64: unauthorized
        }
        if (!(user + ":" + pass).equals(given)) throw new HttpError(401, obj("count", "0", "error", "unauthorized"));
    }

    // ---- Small helpers ----

    private static Map<String, String> record(JsonObject o) {
        Map<String, String> m = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (e.getValue().isJsonPrimitive()) m.put(e.getKey(), e.getValue().getAsString());
        }
        return m;
    }

    /** A new record from key/value pairs. */
    private static Map<String, String> rec(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, String> put(Map<String, Map<String, String>> table, Map<String, String> r) {
        table.put(r.get("id"), r);
        return r;
    }

    /** The next id of a table (rows are never deleted). */
    private static String newId(Map<String, ?> table) {
        return String.valueOf(table.size() + 1);
    }

    /** A body field as text: "" when missing or null; JSON numbers keep their written form. */
    private static String str(JsonObject b, String k) {
        JsonElement e = b.get(k);
        if (e == null || e.isJsonNull()) return "";
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static JsonObject obj(String... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) o.addProperty(kv[i], kv[i + 1]);
        return o;
    }

    private static JsonObject pick(Map<String, String> r, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) o.addProperty(k, r.get(k) == null ? "" : r.get(k));
        return o;
    }

    /** {count, name: [items]} */
    private static JsonObject list(String name, List<JsonObject> items) {
        JsonObject o = obj("count", String.valueOf(items.size()));
        JsonArray a = new JsonArray();
        for (JsonObject i : items) a.add(i);
        o.add(name, a);
        return o;
    }

    private static JsonObject one(String name, JsonObject item) {
        return list(name, Collections.singletonList(item));
    }

    /** Not found or refused: {count "0", name: [{id "0"}]}. */
    private static JsonObject none(String name) {
        JsonObject o = one(name, obj("id", "0"));
        o.addProperty("count", "0");
        return o;
    }

    /** The calls that read `drivers` as an object (E1, E3, E4): {count, drivers: {...}}. */
    private static JsonObject single(Map<String, String> d) {
        JsonObject o = obj("count", d == null ? "0" : "1");
        o.add("drivers", d == null ? obj("id", "0") : pick(d, DRIVER_KEYS));
        return o;
    }

    /** Canonical id (positive integer text), or null for junk such as "", "null", "0". */
    private static String key(String raw) {
        try {
            long n = Long.parseLong(raw.trim());
            return n > 0 ? String.valueOf(n) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Map<String, String> find(Map<String, Map<String, String>> table, String rawId) {
        String k = key(rawId);
        return k == null ? null : table.get(k);
    }

    /** Integer value of text such as "60", "1.0" or a JSON number; 0 for junk. */
    private static long num(String s) {
        double d = dbl(s);
        return Double.isNaN(d) ? 0 : (long) d;
    }

    private static double dbl(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    private static String format(long ms) {
        return new SimpleDateFormat(TIME_FORMAT, Locale.US).format(ms);
    }

    private static String now() {
        return format(System.currentTimeMillis());
    }

    /** Milliseconds of a "yyyy-MM-dd HH:mm:ss" text in server local time, -1 for junk. */
    private static long parseTime(String s) {
        try {
            SimpleDateFormat f = new SimpleDateFormat(TIME_FORMAT, Locale.US);
            f.setLenient(false);
            return f.parse(s.trim()).getTime();
        } catch (Exception e) {
            return -1;
        }
    }

    /** Random lower-case hex of the given number of bytes. */
    private String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) sb.append(String.format("%02x", random.nextInt(256)));
        return sb.toString();
    }

    private static String label(Map<String, Map<String, String>> table, String id) {
        Map<String, String> r = table.get(id);
        return r == null ? "-" : r.get("label");
    }

    /** The rows of a table that pass the test, in id order. */
    private static List<Map<String, String>> where(Map<String, Map<String, String>> table, Predicate<Map<String, String>> test) {
        return table.values().stream().filter(test).collect(Collectors.toList());
    }

    private static Map<String, String> first(Map<String, Map<String, String>> table, Predicate<Map<String, String>> test) {
        return table.values().stream().filter(test).findFirst().orElse(null);
    }

    /** {count, name: [rows as JSON]}, newest first when asked. */
    private static JsonObject list(String name, List<Map<String, String>> rows, boolean newestFirst,
                                   Function<Map<String, String>, JsonObject> toJson) {
        List<JsonObject> items = rows.stream().map(toJson).collect(Collectors.toList());
        if (newestFirst) Collections.reverse(items);
        return list(name, items);
    }

    // ---- App backend routing ----

    /** Matches a path against a pattern whose "*" segment captures anything (even ""); null if no match. */
    private static String match(String path, String pattern) {
        String[] p = path.split("/", -1), q = pattern.split("/", -1);
        if (p.length != q.length) return null;
        String captured = "";
        for (int i = 0; i < q.length; i++) {
            if (q[i].equals("*")) captured = p[i];
            else if (!q[i].equals(p[i])) return null;
        }
        return captured;
    }

    /** Literal routes come first, so that e.g. driver/auth is never read as a driver id. */
    private JsonObject api(String p, JsonObject b) {
        switch (p) {
            case "driver/auth": return driverAuth(b);                                     // E1
            case "driver/add": return driverAdd(b);                                       // E2
            case "driver/mobile_verification/resend": return resendSms(b);                // E3
            case "driver/mobile_verification/verify": return verifySms(b);                // E4
            case "payment/add": return paymentAdd(b);                                     // E10
            case "payment": return paymentList(b);                                        // E11
            case "rental/add": return rentalAdd(b);                                       // E12
            case "rental": return rentalList(b);                                          // E14
            case "vehicle": return vehicleList(b);                                        // E16
            case "position/in_geofence": return inGeofence(b);                            // E19
            case "log/add": return logAdd(b);                                             // E20
            case "geofence": return geofenceList();                                       // E21
            case "station/info/get_station_info": return stationInfo(b);                  // E22
            case "packages/get_packages_info": return packagesInfo();                     // E23
            case "reservations/get_reservation_stations": return reserveStations(false);  // E24
            case "reservations/get_reservation_stations/all": return reserveStations(true); // E25
            case "reservations/reserve_parking_spot": return reserveParking(b);           // E27
            case "reservations/reserve_vehicle": return reserveVehicle(b);                // E28
            default: break;
        }
        String id;
        if ((id = match(p, "driver/payment/*")) != null) return driverPayment(id, b);     // E9
        if ((id = match(p, "driver/*")) != null) return driverGet(id);                    // E5
        if ((id = match(p, "driver/*/status")) != null) return driverStatus(id);          // E6
        if ((id = match(p, "driver/*/set_disability")) != null) return setDisability(id, b); // E7
        if ((id = match(p, "driver/*/edit_licence")) != null) return editLicence(id, b);  // E8
        if ((id = match(p, "driver/*/edit")) != null) return driverEdit(id, b);           // profile edit
        if ((id = match(p, "rental/*")) != null) return rentalGet(id);                    // E15
        if ((id = match(p, "rental/*/edit")) != null) return rentalEnd(id, b);            // E13
        if ((id = match(p, "vehicle/*")) != null) return vehicleGet(id);                  // E17
        if ((id = match(p, "vehicle/*/edit")) != null) return vehicleEdit(id, b);         // E18
        if ((id = match(p, "reservations/get_reservation_vehicles/*")) != null) return reserveVehicles(id); // E26
        if ((id = match(p, "reservations/cancel_reservation/*")) != null) return cancelReservation(id);    // E29
        if ((id = match(p, "reservations/driver/*")) != null) return driverReservations(id); // reservation list
        throw new HttpError(404, obj("count", "0"));
    }

    // ---- Drivers ----

    private Map<String, String> byEmail(String email) {
        return first(drivers, d -> d.get("email").equalsIgnoreCase(email));
    }

    /** The SMS gateway stand-in: a new 4-digit code, kept on the driver and printed. */
    private void sendSms(Map<String, String> d) {
        d.put("sms_code", String.format("%04d", random.nextInt(10000)));
        System.out.println("SMS to " + d.get("mobile") + ": code " + d.get("sms_code"));
    }

    private JsonObject driverAuth(JsonObject b) {
        Map<String, String> d = byEmail(str(b, "email").trim());
        boolean ok = d != null && !d.get("password").isEmpty() && d.get("password").equals(str(b, "password"));
        return single(ok ? d : null);
    }

    private JsonObject driverAdd(JsonObject b) {
        String email = str(b, "email").trim();
        if (email.isEmpty() || str(b, "password").isEmpty() || byEmail(email) != null) return none("drivers");
        Map<String, String> d = driverDefaults(rec("id", newId(drivers), "first_name", str(b, "first_name"),
                "last_name", str(b, "last_name"), "email", email, "password", str(b, "password"), "mobile", str(b, "mobile")));
        put(drivers, d);
        sendSms(d);
        return one("drivers", pick(d, DRIVER_KEYS));
    }

    private JsonObject resendSms(JsonObject b) {
        Map<String, String> d = find(drivers, str(b, "driver_id"));
        if (d != null) sendSms(d);
        return single(d);
    }

    private JsonObject verifySms(JsonObject b) {
        Map<String, String> d = find(drivers, str(b, "driver_id"));
        if (d == null || d.get("sms_code").isEmpty() || !d.get("sms_code").equals(str(b, "verification").trim())) {
            return single(null);
        }
        d.put("mobile_verified", "1");
        return single(d);
    }

    private JsonObject driverGet(String id) {
        Map<String, String> d = find(drivers, id);
        return d == null ? none("drivers") : one("drivers", pick(d, DRIVER_KEYS));
    }

    /** E6: "4" blocked, "3" has an open rental, "2" no minutes left, "1" may rent; "0" unknown driver. */
    private JsonObject driverStatus(String id) {
        Map<String, String> d = find(drivers, id);
        String v = d == null ? "0" : "1".equals(d.get("blocked")) ? "4" : openRental(d.get("id")) != null ? "3"
                : num(d.get("minutes_balance")) <= 0 ? "2" : "1";
        return obj("responseValue", v);
    }

    private JsonObject setDisability(String id, JsonObject b) {
        Map<String, String> d = find(drivers, id);
        if (d == null || !b.has("disabled")) return obj("count", "0");
        d.put("disabled", num(str(b, "disabled")) == 1 ? "1" : "0");
        return obj("count", "1");
    }

    /** E8: stores each licenceN sent (base64 JPEG) as a served image and puts its name in slot N. */
    private JsonObject editLicence(String id, JsonObject b) {
        Map<String, String> d = find(drivers, id);
        if (d == null) return none("drivers");
        String[] slots = {"", "", "", ""};
        String[] old = d.get("licence_images").replaceAll("[\\[\\]\"]", "").split(",", -1);
        for (int i = 0; i < 4 && i < old.length; i++) slots[i] = old[i].trim();
        for (int n = 1; n <= 4; n++) {
            byte[] jpeg;
            try {
                jpeg = Base64.getMimeDecoder().decode(str(b, "licence" + n));
            } catch (IllegalArgumentException e) {
                continue;
            }
            if (jpeg.length < 3 || (jpeg[0] & 0xff) != 0xff || (jpeg[1] & 0xff) != 0xd8) continue;   // absent or not a JPEG
            slots[n - 1] = "d" + d.get("id") + "_l" + n + "_" + (images.size() + 1) + ".jpg";
            images.put("drivers/licences/" + slots[n - 1], jpeg);
        }
        d.put("licence_images", "[" + String.join(",", slots) + "]");
        d.put("licence_verified", "0");   // pending review
        return one("drivers", pick(d, DRIVER_KEYS));
    }

    /** E9: credits a bought package: balance += amount/100, minutes_balance += hours*60. */
    private JsonObject driverPayment(String id, JsonObject b) {
        Map<String, String> d = find(drivers, id);
        if (d == null) return none("drivers");
        long amount = Math.max(0, num(str(b, "amount"))), hours = Math.max(0, num(str(b, "hours")));
        d.put("payment_verified", "1");
        d.put("balance", String.format(Locale.US, "%.2f", dbl(d.get("balance")) + amount / 100.0));
        d.put("minutes_balance", String.valueOf(num(d.get("minutes_balance")) + hours * 60));
        d.put("vip", str(b, "vip"));
        d.put("package_duration", str(b, "duration"));
        return one("drivers", pick(d, DRIVER_KEYS));
    }

    /** Profile edit: updates the fields sent; a changed mobile must be verified again. */
    private JsonObject driverEdit(String id, JsonObject b) {
        Map<String, String> d = find(drivers, id);
        String email = str(b, "email").trim(), mobile = str(b, "mobile").trim();
        if (d == null || (!email.isEmpty() && byEmail(email) != null && byEmail(email) != d)) return none("drivers");
        for (String k : new String[]{"first_name", "last_name", "email"}) {
            if (!str(b, k).trim().isEmpty()) d.put(k, str(b, k).trim());
        }
        if (!mobile.isEmpty() && !mobile.equals(d.get("mobile"))) {
            d.put("mobile", mobile);
            d.put("mobile_verified", "0");
            sendSms(d);
        }
        return one("drivers", pick(d, DRIVER_KEYS));
    }

    // ---- Payments ----

    private JsonObject paymentAdd(JsonObject b) {
        Map<String, String> d = find(drivers, str(b, "driver_id"));
        if (d == null) return none("payments");
        String tx = str(b, "transaction_id");
        Map<String, String> same = first(payments, p -> !tx.isEmpty() && tx.equals(p.get("transaction_id")));
        if (same != null) return one("payments", pick(same, "id"));   // a retried request
        Map<String, String> p = put(payments, rec("id", newId(payments), "driver_id", d.get("id"),
                "amount", String.valueOf(num(str(b, "amount"))), "order_id", str(b, "order_id"), "transaction_id", tx,
                "response", str(b, "response"), "completed", str(b, "completed").isEmpty() ? "0" : str(b, "completed"),
                "success", str(b, "success").isEmpty() ? "0" : str(b, "success"), "project_id", str(b, "project_id"),
                "created_at", now()));
        return one("payments", pick(p, "id"));
    }

    private JsonObject paymentList(JsonObject b) {
        String driver = key(str(b, "driver_id")), completed = str(b, "completed");
        return list("payments", where(payments, p -> p.get("driver_id").equals(driver)
                && (completed.isEmpty() || completed.equals(p.get("completed")))), true, p -> pick(p, PAYMENT_KEYS));
    }

    // ---- Rentals ----

    private Map<String, String> openRental(String driverId) {
        return first(rentals, r -> r.get("driver_id").equals(driverId) && "open".equals(r.get("status")));
    }

    private JsonObject rentalJson(Map<String, String> r) {
        JsonObject o = pick(r, RENTAL_KEYS);
        o.addProperty("start_station_name", label(stations, r.get("start_station_id")));
        o.addProperty("end_station_name", "open".equals(r.get("status")) ? "-" : label(stations, r.get("end_station_id")));
        return o;
    }

    /** E12: opens a rental of an available vehicle; a repeated request gets the same open rental. */
    private JsonObject rentalAdd(JsonObject b) {
        Map<String, String> d = find(drivers, str(b, "driver_id")), v = find(vehicles, str(b, "vehicle_id"));
        if (d == null || v == null) return none("rentals");
        Map<String, String> open = openRental(d.get("id"));
        if (open != null) return open.get("vehicle_id").equals(v.get("id")) ? one("rentals", rentalJson(open)) : none("rentals");
        if (!"1".equals(v.get("status")) || reservedByOther(v.get("id"), d.get("id"))) return none("rentals");
        String from = key(v.get("station_id")) != null ? v.get("station_id") : key(str(b, "start_station_id"));
        Map<String, String> r = put(rentals, rec("id", newId(rentals), "driver_id", d.get("id"), "vehicle_id", v.get("id"),
                "start_station_id", from == null ? "0" : from, "end_station_id", "0", "start_date", now(), "end_date", "-",
                "duration", "0", "cost", "0", "status", "open"));
        v.put("status", "2");
        v.put("station_id", "0");
        consume(d.get("id"), "vehicle_id", v.get("id"));
        return one("rentals", rentalJson(r));
    }

    /** E13: closes the rental at end_station_id, or answers count "reserved" when no spot is free there. */
    private JsonObject rentalEnd(String id, JsonObject b) {
        Map<String, String> r = find(rentals, id);
        if (r == null) return none("rentals");
        if (!"open".equals(r.get("status"))) return one("rentals", rentalJson(r));   // a retried request
        Map<String, String> st = find(stations, str(b, "end_station_id"));
        if (st == null) return none("rentals");
        if (freeSpots(st.get("id"), r.get("driver_id")) <= 0) {
            JsonObject o = none("rentals");
            o.addProperty("count", "reserved");
            return o;
        }
        long end = parseTime(str(b, "end_date"));
        end = end < 0 ? System.currentTimeMillis() : end;
        long minutes = Math.max(1, (end - parseTime(r.get("start_date"))) / 60000);
        r.put("end_date", format(end));
        r.put("end_station_id", st.get("id"));
        r.put("duration", String.valueOf(minutes));
        r.put("cost", String.valueOf(minutes * CENTS_PER_MINUTE));
        r.put("status", "closed");
        Map<String, String> v = vehicles.get(r.get("vehicle_id")), d = drivers.get(r.get("driver_id"));
        v.put("status", "1");
        v.put("station_id", st.get("id"));
        d.put("minutes_balance", String.valueOf(Math.max(0, num(d.get("minutes_balance")) - minutes)));
        consume(d.get("id"), "station_id", st.get("id"));
        return one("rentals", rentalJson(r));
    }

    /** E14: a driver's rentals, newest first; end_station_id "null" means the open ones only. */
    private JsonObject rentalList(JsonObject b) {
        String driver = key(str(b, "driver_id")), end = str(b, "end_station_id");
        return list("rentals", where(rentals, r -> r.get("driver_id").equals(driver) && (end.isEmpty()
                || ("null".equals(end) ? "open".equals(r.get("status")) : end.equals(r.get("end_station_id"))))),
                true, this::rentalJson);
    }

    private JsonObject rentalGet(String id) {
        Map<String, String> r = find(rentals, id);
        return r == null ? none("rentals") : one("rentals", rentalJson(r));
    }

    // ---- Vehicles, stations, geofences ----

    /** E16: filters by equality on the fields sent; driver_id_check hides vehicles others reserved. */
    private JsonObject vehicleList(JsonObject b) {
        return list("vehicles", where(vehicles, v -> {
            boolean ok = !b.has("driver_id_check") || !reservedByOther(v.get("id"), str(b, "driver_id_check"));
            for (String f : new String[]{"station_id", "status", "lock_type", "tag"}) {
                ok &= str(b, f).isEmpty() || str(b, f).equals(v.get(f));
            }
            return ok;
        }), false, v -> pick(v, VEHICLE_KEYS));
    }

    private JsonObject vehicleGet(String id) {
        Map<String, String> v = find(vehicles, id);
        return v == null ? none("vehicles") : one("vehicles", pick(v, VEHICLE_KEYS));
    }

    private JsonObject vehicleEdit(String id, JsonObject b) {
        Map<String, String> v = find(vehicles, id);
        if (v == null || str(b, "battery").trim().isEmpty()) return none("vehicles");
        v.put("battery", String.valueOf(Math.max(0, Math.min(100, num(str(b, "battery"))))));
        return one("vehicles", pick(v, VEHICLE_KEYS));
    }

    /** Ray casting over the polygon, with x = lng and y = lat. */
    private static boolean inside(List<String[]> poly, double lat, double lng) {
        boolean in = false;
        for (int i = 0, j = poly.size() - 1; i < poly.size(); j = i++) {
            double yi = dbl(poly.get(i)[0]), xi = dbl(poly.get(i)[1]), yj = dbl(poly.get(j)[0]), xj = dbl(poly.get(j)[1]);
            if ((yi > lat) != (yj > lat) && lng < (xj - xi) * (lat - yi) / (yj - yi) + xi) in = !in;
        }
        return in;
    }

    private JsonObject inGeofence(JsonObject b) {
        double lat = dbl(str(b, "lat")), lng = dbl(str(b, "lng"));
        for (Map<String, String> st : stations.values()) {
            if (!Double.isNaN(lat) && !Double.isNaN(lng) && inside(geofences.get(st.get("id")), lat, lng)) {
                JsonObject o = obj("count", "1");
                o.add("station", pick(st, "id", "label"));
                return o;
            }
        }
        return obj("count", "0");
    }

    private JsonObject logAdd(JsonObject b) {
        Map<String, String> l = rec("id", String.valueOf(logs.size() + 1), "station_id", str(b, "station_id"),
                "driver_id", str(b, "driver_id"), "vehicle_id", str(b, "vehicle_id"), "message", str(b, "message"),
                "created_at", now());
        logs.add(l);
        return one("logs", pick(l, "id"));
    }

    /** E21: every polygon point, grouped per station in vertex order. */
    private JsonObject geofenceList() {
        List<JsonObject> out = new ArrayList<>();
        for (Map.Entry<String, List<String[]>> g : geofences.entrySet()) {
            for (String[] p : g.getValue()) out.add(obj("station_id", g.getKey(), "lat", p[0], "lng", p[1]));
        }
        return list("geofences", out);
    }

    /** Vehicles ready to rent at a station: status "1", not reserved, of lockType unless that is "". */
    private List<Map<String, String>> available(String stationId, String lockType) {
        return where(vehicles, v -> v.get("station_id").equals(stationId) && "1".equals(v.get("status"))
                && (lockType.isEmpty() || lockType.equals(v.get("lock_type"))) && !reservedByOther(v.get("id"), null));
    }

    /** E22: stations keyed by id, plus the station closest to lat/lng when those are given. */
    private JsonObject stationInfo(JsonObject b) {
        double lat = dbl(str(b, "lat")), lng = dbl(str(b, "lng")), best = Double.MAX_VALUE;
        boolean near = !Double.isNaN(lat) && !Double.isNaN(lng) && (lat != 0 || lng != 0);
        JsonObject all = new JsonObject(), closest = new JsonObject();
        for (Map<String, String> st : stations.values()) {
            all.add(st.get("id"), obj("station_id", st.get("id"), "station_label", st.get("label"), "available_vehicles",
                    String.valueOf(available(st.get("id"), str(b, "lock_type")).size()), "lat", st.get("lat"), "lng", st.get("lng")));
            double dy = dbl(st.get("lat")) - lat, dx = (dbl(st.get("lng")) - lng) * Math.cos(Math.toRadians(lat));
            if (near && dx * dx + dy * dy < best) {
                best = dx * dx + dy * dy;
                closest = obj("station_id", st.get("id"), "station_label", st.get("label"),
                        "station_lat", st.get("lat"), "station_lng", st.get("lng"));
            }
        }
        JsonObject o = obj("count", String.valueOf(stations.size()), "returnClosest", closest.size() > 0 ? "1" : "0");
        o.add("closest", closest);
        o.add("stations", all);
        return o;
    }

    private JsonObject packagesInfo() {
        JsonObject hours = packages.getAsJsonObject("hours");
        JsonObject o = obj("count", String.valueOf(hours.size()), "min", str(packages, "min"), "max", str(packages, "max"));
        o.add("hours", hours.deepCopy());
        return o;
    }

    // ---- Reservations ----

    private static boolean active(Map<String, String> res) {
        return "active".equals(res.get("status")) && parseTime(res.get("expiry_date")) > System.currentTimeMillis();
    }

    /** Whether a driver other than driverId (any driver when null or junk) holds an active reservation of the vehicle. */
    private boolean reservedByOther(String vehicleId, String driverId) {
        String me = driverId == null ? null : key(driverId);
        return first(reservations, res -> active(res) && res.get("vehicle_id").equals(vehicleId)
                && !res.get("driver_id").equals(me)) != null;
    }

    /** Marks the driver's active reservation of a vehicle or parking spot (kind "vehicle_id"/"station_id") used. */
    private void consume(String driverId, String kind, String target) {
        where(reservations, res -> active(res) && res.get("driver_id").equals(driverId) && res.get(kind).equals(target))
                .forEach(res -> res.put("status", "consumed"));
    }

    /** Capacity minus parked vehicles minus active parking reservations of drivers other than driverId. */
    private int freeSpots(String stationId, String driverId) {
        int parked = where(vehicles, v -> v.get("station_id").equals(stationId)).size();
        int held = where(reservations, res -> active(res) && res.get("station_id").equals(stationId)
                && !res.get("driver_id").equals(driverId)).size();
        return (int) num(stations.get(stationId).get("capacity")) - parked - held;
    }

    /** E24 (stations with a free parking spot) and E25 (all stations). */
    private JsonObject reserveStations(boolean all) {
        return list("stations", where(stations, st -> all || freeSpots(st.get("id"), null) > 0), false, st -> pick(st, "id", "label"));
    }

    private JsonObject reserveVehicles(String stationId) {
        Map<String, String> st = find(stations, stationId);
        List<Map<String, String>> rows = st == null ? new ArrayList<>() : available(st.get("id"), "");
        return list("vehicles", rows, false, v -> pick(v, "id", "label"));
    }

    private JsonObject reservationJson(Map<String, String> res) {
        JsonObject o = pick(res, "id", "driver_id", "vehicle_id", "station_id", "start_date", "expiry_date");
        o.addProperty("vehicle_label", label(vehicles, res.get("vehicle_id")));
        o.addProperty("station_label", label(stations, res.get("station_id")));
        return o;
    }

    /**
     * E27/E28: one active reservation of each kind per driver; a repeat for the same target returns
     * it, another target is refused. kind is "station_id" (parking spot) or "vehicle_id".
     */
    private JsonObject reserve(String driverId, String kind, String target, boolean free) {
        Map<String, String> mine = first(reservations, res -> active(res) && res.get("driver_id").equals(driverId)
                && !"0".equals(res.get(kind)));
        if (mine != null) return mine.get(kind).equals(target) ? one("reservations", reservationJson(mine)) : none("reservations");
        if (!free) return none("reservations");
        long now = System.currentTimeMillis();
        Map<String, String> res = put(reservations, rec("id", newId(reservations), "driver_id", driverId,
                "vehicle_id", "0", "station_id", "0", "start_date", format(now),
                "expiry_date", format(now + RESERVATION_MINUTES * 60000L), "status", "active"));
        res.put(kind, target);
        return one("reservations", reservationJson(res));
    }

    private JsonObject reserveParking(JsonObject b) {
        Map<String, String> d = find(drivers, str(b, "driver_id")), st = find(stations, str(b, "station_id"));
        if (d == null || st == null) return none("reservations");
        return reserve(d.get("id"), "station_id", st.get("id"), freeSpots(st.get("id"), null) > 0);
    }

    private JsonObject reserveVehicle(JsonObject b) {
        Map<String, String> d = find(drivers, str(b, "driver_id")), v = find(vehicles, str(b, "vehicle_id"));
        if (d == null || v == null) return none("reservations");
        boolean free = "1".equals(v.get("status")) && key(v.get("station_id")) != null && !reservedByOther(v.get("id"), null);
        return reserve(d.get("id"), "vehicle_id", v.get("id"), free);
    }

    private JsonObject cancelReservation(String id) {
        Map<String, String> res = find(reservations, id);
        if (res == null || !active(res)) return obj("count", "0");
        res.put("status", "cancelled");
        return obj("count", "1");
    }

    /** The driver's active reservations (not cancelled, consumed or expired). */
    private JsonObject driverReservations(String driverId) {
        String d = key(driverId);
        return list("reservations", where(reservations, res -> active(res) && res.get("driver_id").equals(d)), false,
                this::reservationJson);
    }

    // ---- Card payment gateway (/viva, Basic viva_merchant:viva_apikey) ----

    private JsonObject gateway(String p, JsonObject b) {
        if (p.equals("/api/orders")) {
            long amount = num(str(b, "Amount"));
            if (amount <= 0) return obj("Success", "false", "ErrorText", "invalid amount");
            String code = String.valueOf(1000000000000000L + (random.nextLong() & Long.MAX_VALUE) % 9000000000000000L);
            orders.put(code, rec("OrderCode", code, "Amount", String.valueOf(amount), "SourceCode", str(b, "SourceCode"),
                    "status", "pending"));
            return obj("Success", "true", "OrderCode", code);
        }
        if (p.equalsIgnoreCase("/api/cards")) {
            String number = str(b, "Number").replace(" ", "");
            // Only the length of the number is looked at, and no card is checked with an issuer,
            // so any number of at least twelve characters gets a token; a real card gateway would
            // not accept every such number.
            if (number.length() < 12) return obj("Success", "false", "ErrorText", "invalid card");
            String token = hex(16);
            cards.put(token, rec("Token", token, "Last4", number.substring(number.length() - 4),
                    "ExpirationDate", str(b, "ExpirationDate"), "CardHolderName", str(b, "CardHolderName")));
            return obj("Token", token);
        }
        if (p.equalsIgnoreCase("/api/transactions")) {
            Map<String, String> order = orders.get(str(b, "OrderCode"));
            JsonObject card = json(str(b, "CreditCard"));
            if (order == null || !cards.containsKey(str(card, "Token"))) {
                return obj("Success", "false", "StatusId", "E", "ErrorText", "unknown order or card");
            }
            if ("paid".equals(order.get("status"))) return obj("Success", "false", "StatusId", "E", "ErrorText", "order already paid");
            String tx = UUID.randomUUID().toString();
            transactions.add(rec("TransactionId", tx, "OrderCode", order.get("OrderCode"), "Amount", order.get("Amount"),
                    "Token", str(card, "Token"), "Fullname", str(b, "Fullname"), "StatusId", gatewayPaid ? "F" : "E"));
            // The outcome depends on gatewayPaid alone, and the card token, amount and holder name
            // never decide it here; a real gateway's answer depends on the card and its issuer.
            if (!gatewayPaid) return obj("Success", "true", "StatusId", "E", "TransactionId", tx, "ErrorText", "declined");
            order.put("status", "paid");
            return obj("Success", "true", "StatusId", "F", "TransactionId", tx, "Amount", order.get("Amount"));
        }
        throw new HttpError(404, obj("Success", "false"));
    }

    // ---- Lock SDK merchant API (/api/merchants, form bodies, access_token) ----

    private static HttpError merchantError(int code, String message) {
        return new HttpError(code, obj("status", "error", "message", message));
    }

    private static JsonObject success(JsonObject data) {
        JsonObject o = obj("status", "success");
        o.add("data", data);
        return o;
    }

    /** The SDK's lock Data: the registration flags, plus the 8 access keys once registered. */
    private static JsonObject lockData(Map<String, String> lock) {
        JsonObject o = new JsonObject();
        boolean registered = "true".equals(lock.get("is_key_registered"));
        o.addProperty("is_key_registered", registered);
        o.addProperty("is_key_revoked", false);
        o.addProperty("lock_serial_no", lock.get("lock_serial_no"));
        for (String k : registered ? LOCK_KEYS : new String[0]) o.addProperty(k, lock.get(k));
        return o;
    }

    /** The lock if it is bonded to the merchant, else the SDK's 507 "not bonded". */
    private static Map<String, String> bonded(Map<String, String> lock) {
        if (lock == null) throw merchantError(507, "lock not bonded");
        return lock;
    }

    private JsonObject merchant(String op, Map<String, String> f) {
        if (op.equals("fetch_access_token")) {
            if (!credentials.get("merchant_api_key").equals(f.get("api_key"))
                    || !credentials.get("merchant_secret_key").equals(f.get("secret_key"))) {
                throw merchantError(401, "invalid api key");
            }
            String token = hex(16);
            accessTokens.add(token);
            return success(obj("access_token", token));
        }
        if (!accessTokens.contains(f.get("access_token"))) throw merchantError(401, "invalid access token");
        String serial = f.containsKey("lock_serial_no") ? f.get("lock_serial_no").trim() : "";
        Map<String, String> lock = locks.get(serial);
        switch (op) {
            case "fetch_lock":
                return success(lockData(bonded(lock)));
            case "bond_lock":
                if (serial.isEmpty()) throw merchantError(400, "lock_serial_no required");
                if (lock == null) {
                    lock = rec("lock_serial_no", serial, "is_key_registered", "false");
                    locks.put(serial, lock);
                }
                return success(lockData(lock));
            case "gen_master_key":   // 16-byte keys as 32 hex chars, the form LockKeys.parseKey reads
                for (String k : MASTER_KEYS) bonded(lock).put(k, hex(16));
                return success(pick(lock, MASTER_KEYS));
            case "register_new_lock_keys":
                String m1 = f.get("access_key_master"), m2 = f.get("access_key_master_2");
                bonded(lock);
                if (m1 == null || m1.isEmpty() || m2 == null || m2.isEmpty()) throw merchantError(400, "master keys required");
                lock.put("access_key_master", m1);
                lock.put("access_key_master_2", m2);
                for (String k : LOCK_KEYS) lock.put(k, hex(16));   // admin/user keys derived for the app
                lock.put("is_key_registered", "true");
                return success(lockData(lock));
            case "merchant_activities":
                Map<String, String> a = new LinkedHashMap<>(f);
                a.remove("access_token");
                a.put("created_at", now());
                activities.add(a);
                return success(lock == null ? new JsonObject() : lockData(lock));
            default:
                throw merchantError(404, "unknown call");
        }
    }
}
