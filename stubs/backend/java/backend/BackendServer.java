/*
 * Stand-in backend: a small working replacement for the company's transport server, which can't be
 * had. It runs inside the test JVM on 127.0.0.1:443 (HTTPS) for every host
 * (stubs/backend/hosts maps the app's *.example hosts here) and answers the calls the app makes, as
 * the backend's contract in the project notes describes, from its data file (stubs/backend/data.json).
 * Tests call start() once, reset() before each test, and read back what the app sent.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {

    private static final Pattern SITE_CALL = Pattern.compile("/site/([^/]+)/transportAPI/(\\w+)");
    private static final SecureRandom random = new SecureRandom();

    private static boolean started;
    private static byte[] png;
    private static JSONObject data;
    private static final Map<String, String> otps = new HashMap<>();
    private static final Map<String, String> tokens = new HashMap<>();
    private static final List<Map<String, String>> mails = new ArrayList<>();
    private static final List<JSONObject> callRequests = new ArrayList<>();

    /** Binds the server once per JVM and loads the data. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        try {
            BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
            Graphics g = image.getGraphics();
            g.setColor(new Color(0x3F51B5));
            g.fillRect(0, 0, 16, 16);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            png = out.toByteArray();

            char[] password = "changeit".toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("backend.keystore", "target/backend.p12"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);

            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            https.createContext("/", BackendServer::handle);
            https.setExecutor(Executors.newFixedThreadPool(4));
            https.start();
            reset();
            started = true;
        } catch (Exception e) {
            throw new IllegalStateException("The stand-in backend could not start", e);
        }
    }

    /** Reloads the data file and forgets OTPs, sessions, mails and call requests. */
    public static synchronized void reset() {
        try {
            String file = System.getProperty("backend.data", "stubs/backend/data.json");
            data = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), "UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException("The stand-in backend could not load its data", e);
        }
        otps.clear();
        tokens.clear();
        mails.clear();
        callRequests.clear();
    }

    /** The form fields of each mail posted to site_mailer.php, oldest first. */
    public static synchronized List<Map<String, String>> mails() {
        return new ArrayList<>(mails);
    }

    /** The JSON body of each call request posted to clickOcall.php, oldest first. */
    public static synchronized List<JSONObject> callRequests() {
        return new ArrayList<>(callRequests);
    }

    /** The trip as the server now holds it (as getTripDetails answers it), or null. */
    public static synchronized JSONObject trip(String id) {
        try {
            JSONObject trip = find(data.getJSONArray("trips"), id);
            return trip == null ? null : new JSONObject(expand(trip).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signs the user with this phone in as sendOTP and validateOTP would; returns validateOTP's answer. */
    public static synchronized JSONObject signIn(String phone) {
        try {
            JSONObject sent = sendOTP(phone);
            return sent.getBoolean("success") ? validateOTP(phone, sent.getString("otp")) : sent;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
            if (exchange.getRequestMethod().equals("GET")) {
                if (path.toLowerCase(Locale.US).matches(".*\\.(png|jpe?g|gif)")) {
                    send(exchange, 200, "image/png", png);
                } else {
                    send(exchange, 404, "application/json", "{\"success\":false,\"message\":\"Not found\"}".getBytes("UTF-8"));
                }
                return;
            }
            JSONObject answer;
            synchronized (BackendServer.class) {
                answer = answer(path, body, exchange.getRequestHeaders().getFirst("appAuth"));
            }
            int code = answer == null ? 404 : 200;
            if (answer == null) {
                answer = new JSONObject().put("success", false).put("message", "Not found");
            }
            send(exchange, code, "application/json; charset=utf-8", answer.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "application/json", "{\"success\":false,\"message\":\"Server error\"}".getBytes("UTF-8"));
        } finally {
            exchange.close();
        }
    }

    private static JSONObject answer(String path, String body, String token) throws JSONException {
        if (path.equals("/transportAPI/sendOTP")) {
            return sendOTP(form(body).get("phone"));
        }
        if (path.equals("/api_v1/site_mailer.php")) {
            mails.add(form(body));
            return ok().put("message", "Mail sent");
        }
        if (path.equals("/api_v1/clickOcall.php")) {
            callRequests.add(new JSONObject(body));
            return ok().put("message", "Call request received");
        }
        Matcher call = SITE_CALL.matcher(path);
        if (!call.matches()) {
            return null;
        }
        Map<String, String> f = form(body);
        if (!call.group(1).equals(data.getJSONObject("site").getString("_id"))) {
            return refused("Unknown site");
        }
        if (call.group(2).equals("validateOTP")) {
            return validateOTP(f.get("phone"), f.get("otp"));
        }
        JSONObject user = token == null ? null : find(data.getJSONArray("users"), tokens.get(token));
        if (user == null) {
            return new JSONObject().put("success", false).put("auth", false);
        }
        switch (call.group(2)) {
            case "getTripsList":
                return tripsList(user, "Completed".equalsIgnoreCase(f.get("status")));
            case "getTripDetails":
                return tripDetails(f.get("tripId"));
            case "updateTripStatus":
                return updateTripStatus(f);
            case "updateEmployeeTripStatus":
                return updateEmployeeTripStatus(f);
            case "getLocationwithStatus":
                return locationWithStatus(f.get("tripId"), f.get("employeeId"));
            case "getRosterList":
                return rosterList(user);
            default:
                return null;
        }
    }

    private static JSONObject sendOTP(String phone) throws JSONException {
        if (userByPhone(phone) == null) {
            return refused("This mobile number is not registered");
        }
        String otp = String.format(Locale.US, "%06d", random.nextInt(1000000));
        otps.put(phone, otp);
        return ok().put("otp", otp).put("site", data.getJSONObject("site").getString("_id"));
    }

    private static JSONObject validateOTP(String phone, String otp) throws JSONException {
        JSONObject user = userByPhone(phone);
        if (user == null || otp == null || !otp.equals(otps.get(phone))) {
            return refused("Invalid OTP");
        }
        otps.remove(phone);
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.getString("_id"));
        JSONObject answer = ok().put("token", token).put("userId", user.getString("_id"));
        for (String key : new String[] {"type", "username", "phone", "firstname", "lastname", "image", "uuid", "addrCoordinates"}) {
            answer.put(key, user.get(key));
        }
        return answer;
    }

    private static JSONObject tripsList(JSONObject user, boolean completed) throws JSONException {
        JSONArray trips = new JSONArray();
        JSONArray all = data.getJSONArray("trips");
        for (int i = 0; i < all.length(); i++) {
            JSONObject trip = all.getJSONObject(i);
            boolean mine = user.getString("type").equals("driver")
                    ? trip.getString("driver").equals(user.getString("_id"))
                    : entry(trip, user.getString("_id")) != null;
            if (mine && completed == trip.getString("status").equals("Completed")) {
                trips.put(expand(trip));
            }
        }
        return ok().put("trips", trips);
    }

    private static JSONObject tripDetails(String tripId) throws JSONException {
        JSONObject trip = find(data.getJSONArray("trips"), tripId);
        if (trip == null) {
            return refused("Trip not found");
        }
        return ok().put("data", new JSONArray().put(expand(trip)));
    }

    private static JSONObject updateTripStatus(Map<String, String> f) throws JSONException {
        JSONObject trip = find(data.getJSONArray("trips"), f.get("tripId"));
        String status = f.get("status");
        if (trip == null) {
            return refused("Trip not found");
        }
        if ("Started".equals(status)) {
            trip.put("tripstartTime", now());
        } else if ("Completed".equals(status)) {
            trip.put("tripendTime", now());
        } else {
            return refused("Unknown status");
        }
        trip.put("status", status);
        if (!isEmpty(f.get("lat")) && !isEmpty(f.get("lng"))) {
            data.getJSONObject("driverLocations").put(trip.getString("driver"),
                    new JSONObject().put("lat", f.get("lat")).put("lng", f.get("lng")));
        }
        return ok();
    }

    private static JSONObject updateEmployeeTripStatus(Map<String, String> f) throws JSONException {
        JSONObject trip = find(data.getJSONArray("trips"), f.get("tripId"));
        JSONObject entry = trip == null ? null : entry(trip, f.get("employeeId"));
        String status = f.get("status");
        if (entry == null) {
            return refused("Employee not found on this trip");
        }
        if (!"Started".equals(status) && !"No Show".equals(status) && !"Absent".equals(status)) {
            return refused("Unknown status");
        }
        if ("Started".equals(status) && !entry.optString("tripOTP").equals(f.get("otp"))) {
            return refused("Invalid OTP");
        }
        entry.put("status", status);
        if (!status.equals("Absent")) {
            entry.put("dropedOrPickedTime", now());
        }
        return ok();
    }

    private static JSONObject locationWithStatus(String tripId, String employeeId) throws JSONException {
        JSONObject trip = find(data.getJSONArray("trips"), tripId);
        JSONObject entry = trip == null ? null : entry(trip, employeeId);
        if (entry == null) {
            return refused("Employee not found on this trip");
        }
        JSONObject location = data.getJSONObject("driverLocations").getJSONObject(trip.getString("driver"));
        return ok().put("data", new JSONObject().put("driverLocation", location).put("employeeStatus", entry.getString("status")));
    }

    private static JSONObject rosterList(JSONObject user) throws JSONException {
        JSONArray rosters = new JSONArray();
        JSONArray all = data.getJSONArray("rosters");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("driver").equals(user.getString("_id"))) {
                rosters.put(expand(all.getJSONObject(i)));
            }
        }
        return ok().put("rosters", rosters);
    }

    /** A copy of a stored trip or roster with the site, roster title, driver and employees put in. */
    private static JSONObject expand(JSONObject stored) throws JSONException {
        JSONObject copy = new JSONObject(stored.toString());
        JSONArray users = data.getJSONArray("users");
        copy.put("site", data.getJSONObject("site"));
        copy.put("driver", find(users, copy.getString("driver")));
        if (copy.has("roster")) {
            copy.put("roster", new JSONObject().put("_id", copy.getString("roster"))
                    .put("title", find(data.getJSONArray("rosters"), copy.getString("roster")).getString("title")));
        }
        JSONArray employees = copy.getJSONArray("employees");
        for (int i = 0; i < employees.length(); i++) {
            employees.getJSONObject(i).put("employee", find(users, employees.getJSONObject(i).getString("employee")));
        }
        return copy;
    }

    /** The trip's employee entry whose _id, or whose employee's _id, is the given id. */
    private static JSONObject entry(JSONObject trip, String id) throws JSONException {
        JSONArray employees = trip.getJSONArray("employees");
        for (int i = 0; i < employees.length(); i++) {
            JSONObject entry = employees.getJSONObject(i);
            if (entry.getString("_id").equals(id) || entry.getString("employee").equals(id)) {
                return entry;
            }
        }
        return null;
    }

    private static JSONObject find(JSONArray items, String id) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("_id").equals(id)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject userByPhone(String phone) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("phone").equals(phone)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("success", true).put("auth", true);
    }

    private static JSONObject refused(String message) throws JSONException {
        return new JSONObject().put("success", false).put("auth", true).put("message", message);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(new Date());
    }

    private static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    /** Form fields of an x-www-form-urlencoded body (Volley ends it with '&'). */
    private static Map<String, String> form(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        try {
            for (String pair : body.split("&")) {
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    String name = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    fields.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return fields;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
