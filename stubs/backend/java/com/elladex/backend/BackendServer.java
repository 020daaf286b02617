/*
 * BackendServer: a stand-in for the venue's JSON web service (EllaDexService.svc/json/2012/09),
 * for tests and local runs. It answers the methods the app calls (WebAPI, WebServiceHandler) from
 * its own state, loaded from data.json and changed by the requests: sessions, users, points,
 * redemptions, guestlist requests. Image URLs named in the data are served as solid-colour PNGs.
 * It binds 127.0.0.1 only; the app reaches it as its proxy (-Dhttp.proxyHost/-Dhttp.proxyPort and
 * -Dhttps.proxyHost/-Dhttps.proxyPort, one port): plain requests go to an HttpServer, and an https
 * call's CONNECT is tunnelled to an HttpsServer with the same method handler. Its TLS key pair is
 * made at start by the JDK's keytool, self-signed for the service's hosts; a client must trust
 * certificate() to reach it.
 *
 * Answers are HTTP 200 {"d": payload}; faults are HTTP 400 (500 for a server error) with
 * {"Code": n, "Message": "..."}, codes as in the app's enums/WebFaultCode. A method named in the
 * state's "ErrorPages" answers HTTP 503 with that HTML page instead, as a failing gateway would.
 */
package com.elladex.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {
    public static final String API = "/EllaDexService.svc/json/2012/09/";
    public static final String HOST = "http://wcf.venuehost.example";

    static final String[] GENDER = {"UNKNOWN", "MALE", "FEMALE"};
    static final String[] CONSENT = {"IMPLIED", "EXPLICIT", "DENIED"};
    static final int RUNNING = 2, DELETED = 4, EXPIRED = 3;
    static final Pattern REL_DATE = Pattern.compile("now((?:[+-]\\d+[dhm])*)");
    static final Pattern REL_TERM = Pattern.compile("([+-]\\d+)([dhm])");
    static final Pattern ISO_DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}(T\\d{2}:\\d{2}(:\\d{2})?Z?)?");
    static final Pattern JSON_DATE = Pattern.compile("/Date\\((-?\\d+)");

    /** Thrown by a method to answer with a fault. */
    static class Fault extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        Fault(int code, String message) { super(message); this.code = code; }
    }

    private static final String KEY_PASSWORD = "backend";
    private static KeyStore keys;                                         // made once per run

    private final ServerSocket proxy;                                     // the port the app's proxy settings name
    private final HttpServer server;                                      // plain http requests
    private final HttpsServer tls;                                        // https calls, through a CONNECT tunnel
    private final File dataFile;
    private JSONObject data;                                              // the live state
    private final Map<String, Long> sessions = new HashMap<>();           // sk -> expiry (ms)
    private final Map<String, Integer> tokens = new HashMap<>();          // tk -> user id
    private final Map<String, List<JSONObject>> seen = new HashMap<>();   // method -> request bodies
    private final Set<String> cleartext = new HashSet<>();                // methods called over plain http
    private final Map<String, int[]> images = new HashMap<>();            // image path -> {w, h}
    private int nextId;

    private BackendServer(int port, File dataFile) throws IOException {
        this.dataFile = dataFile;
        reset();
        SSLContext context;
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys(), KEY_PASSWORD.toCharArray());
            context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        proxy = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(API, this::handleApi);
        server.createContext("/images/", this::handleImage);
        server.createContext("/pages/", this::handlePage);
        server.start();
        tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(context));
        tls.createContext(API, this::handleApi);
        tls.start();
        daemon(this::accept);
    }

    /** Binds 127.0.0.1:port (0 picks a free port) and loads the data file. */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port, new File(System.getProperty("backend.data", "stubs/backend/data.json")));
    }

    public void stop() {
        try { proxy.close(); } catch (IOException ignored) { }
        server.stop(0);
        tls.stop(0);
    }

    public int port() { return proxy.getLocalPort(); }

    /** The stand-in's self-signed certificate, for the service's hosts. */
    public X509Certificate certificate() throws GeneralSecurityException { return (X509Certificate) keys.getCertificate("backend"); }

    /** Reloads the state from the data file. Sessions and sign-in tokens stay valid. */
    public synchronized void reset() {
        try {
            data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
            images.clear();
            prepare(data, null);
            seen.clear();
            cleartext.clear();
            nextId = 1000;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot load " + dataFile + ": " + e, e);
        }
    }

    /** The request bodies seen for a method (e.g. "AddCheckin") since the last reset. */
    public synchronized List<JSONObject> requests(String method) {
        return new ArrayList<>(seen.getOrDefault(method, new ArrayList<>()));
    }

    /** Whether a method was called since the last reset, each time over TLS. */
    public synchronized boolean cameOverTls(String method) {
        return seen.containsKey(method) && !cleartext.contains(method);
    }

    /** The live state (same shape as data.json); tests may read or change it. */
    public synchronized JSONObject data() { return data; }

    /** A user's points balance, or -1 for an unknown email. */
    public synchronized int points(String email) throws JSONException {
        JSONObject u = find("Users", "Email", email);
        return u == null ? -1 : pointsOf(u).getInt("Balance");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("backend.port", 8089);
        BackendServer s = start(port);
        System.out.println("BackendServer on 127.0.0.1:" + s.port() + " (" + s.dataFile + ")");
    }

    // ---- the proxy port and TLS ----

    /** Takes the connections on the proxy port: a CONNECT is tunnelled to the TLS server, the rest go to the plain one. */
    private void accept() {
        while (true) {
            Socket client;
            try { client = proxy.accept(); } catch (IOException e) { return; }   // closed by stop()
            daemon(() -> route(client));
        }
    }

    private void route(Socket client) {
        try {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();                     // up to the first blank line
            while (head.length() < 4 || !head.substring(head.length() - 4).equals("\r\n\r\n")) {
                int c = in.read();
                if (c < 0) throw new EOFException();
                head.append((char) c);
            }
            boolean connect = head.toString().startsWith("CONNECT ");
            InetSocketAddress target = (connect ? tls : server).getAddress();
            Socket to = new Socket(target.getAddress(), target.getPort());
            if (connect) client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            else to.getOutputStream().write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            daemon(() -> copy(client, to));
            copy(to, client);
        } catch (IOException e) {
            try { client.close(); } catch (IOException ignored) { }
        }
    }

    /** Copies from one socket to the other until either ends, then closes both. */
    private static void copy(Socket from, Socket to) {
        try { from.getInputStream().transferTo(to.getOutputStream()); } catch (IOException ignored) { }
        try { from.close(); to.close(); } catch (IOException ignored) { }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "BackendServer");
        t.setDaemon(true);
        t.start();
    }

    /** The TLS key pair: made once by the JDK's keytool (an argument list) into a temporary key store. */
    private static synchronized KeyStore keys() throws IOException, GeneralSecurityException {
        if (keys != null) return keys;
        File file = File.createTempFile("backend", ".p12");
        try {
            file.delete();
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", KEY_PASSWORD,
                    "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                    "-dname", "CN=wcf.venuehost.example",
                    "-ext", "SAN=dns:wcf.venuehost.example,dns:wcf.service.example,dns:wcf.venue-service.example,"
                            + "dns:wcf.service-host.example")
                    .redirectErrorStream(true).start();
            String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + output);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) { ks.load(in, KEY_PASSWORD.toCharArray()); }
            return keys = ks;
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            file.delete();
        }
    }

    // ---- HTTP ----

    private void handleApi(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = path.substring(path.lastIndexOf('/') + 1);
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        String errorPage;
        synchronized (this) { JSONObject pages = data.optJSONObject("ErrorPages"); errorPage = pages == null ? null : pages.optString(method, null); }
        if (errorPage != null) { send(ex, 503, "text/html; charset=utf-8", errorPage.getBytes(StandardCharsets.UTF_8)); return; }
        int status = 200;
        String reply;
        synchronized (this) {
            try {
                try {
                    JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                    seen.computeIfAbsent(method, k -> new ArrayList<>()).add(body);
                    if (!(ex instanceof HttpsExchange)) cleartext.add(method);
                    reply = new JSONObject().put("d", call(method, body)).toString();
                } catch (Fault f) {
                    status = f.code < 0 ? 500 : 400;
                    reply = new JSONObject().put("Code", f.code).put("Message", f.getMessage()).toString();
                } catch (Exception e) {
                    status = 500;
                    reply = new JSONObject().put("Code", -1).put("Message", String.valueOf(e)).toString();
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        send(ex, status, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    private void handleImage(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int[] size;
        synchronized (this) { size = images.get(path); }
        if (size == null) { send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8)); return; }
        send(ex, 200, "image/png", png(size[0], size[1], path.hashCode() & 0xFFFFFF));
    }

    private void handlePage(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String page;
        synchronized (this) { page = data.optJSONObject("Pages") == null ? null : data.optJSONObject("Pages").optString(path.substring("/pages/".length()), null); }
        if (page == null) { send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8)); return; }
        send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    // ---- methods ----

    private Object call(String method, JSONObject b) throws Exception {
        if (!method.equals("DeviceHandshake") && b.has("sk")) {
            Long expires = sessions.get(b.optString("sk"));
            if (expires == null || expires < now()) throw new Fault(99, "Invalid session");
        }
        JSONObject user = null;
        if (b.has("tk") && !b.optString("tk").isEmpty()) {
            Integer id = tokens.get(b.optString("tk"));
            user = id == null ? null : find("Users", "Id", id);
            if (user == null) throw new Fault(94, "Invalid authentication token");
        }
        switch (method) {
            case "DeviceHandshake": return handshake(b);
            case "GetMetadata": return new JSONObject().put("Sections", sections(null)).put("Settings", out(data.getJSONArray("Settings")));
            case "GetSections": return sections(user);
            case "GetVenues": return out(data.getJSONArray("Venues"));
            case "GetSectionContentBySectionId": {
                JSONObject c = find("SectionContents", "SId", b.optInt("sectionId"));
                if (c == null) throw new Fault(404, "No content for section " + b.optInt("sectionId"));
                return out(c);
            }
            case "GetAdvertisements": return out(data.getJSONArray("Adverts"));
            case "GetEvents": return events(b);
            case "GetGalleries": return galleries(b);
            case "GetPhotosByGalleryId": return out(filter("Photos", "_GalleryId", b.optInt("galleryId")));
            case "GetGuestlists": return guestlists(b);
            case "AddGuestlistRequest": return addGuestlistRequest(b);
            case "PersonRegister": return register(b);
            case "PersonLogin": {
                JSONObject u = find("Users", "Email", str(b, "Email", "email"));
                if (u == null || !passwordMatches(u, str(b, "Password", "password"))) throw new Fault(503, "Wrong email or password");
                return gsonUser(u);
            }
            case "FacebookLogin": {
                JSONObject u = fbUser(str(b, "facebookId", "FacebookId"));
                if (u == null) throw new Fault(503, "Unknown Facebook user");
                return gsonUser(u);
            }
            case "ForgotPassword": {
                JSONObject u = find("Users", "Email", str(b, "Email", "email"));
                if (u != null) u.put("_PasswordResetRequested", date(now()));
                return u != null;
            }
            case "ValidateUser": return validateUser(b);
            case "AddUser": return addUser(b);
            case "GetUser": return out(need(user));
            case "UpdateUser": return updateUser(need(user), b);
            case "RegisterRemoteNotificationsDeviceToken":
                return result(record("Activity", new JSONObject().put("Method", method).put("DeviceToken", b.optString("deviceToken"))));
            case "GetLoyaltyActions": return out(data.getJSONArray("LoyaltyActions"));
            case "GetLoyaltyVouchers": {
                JSONArray a = new JSONArray();
                for (JSONObject v : list("LoyaltyVouchers")) if (v.optInt("Status") != DELETED) a.put(out(v));
                return a;
            }
            case "GetLoyaltyUserPoints": return pointsOf(need(user));
            case "AddCheckin": return loyalty(method, 1, need(user), b);
            case "AddAppShare": return loyalty(method, 2, need(user), b);
            case "AddPhoto": return loyalty(method, 4, need(user), b);
            case "AddPurchase": return loyalty(method, 5, need(user), b);
            case "AddLoyaltyUserRedemption": return redeem(need(user), b);
            default: throw new Fault(404, "Unknown method " + method);
        }
    }

    private JSONObject handshake(JSONObject b) throws JSONException {
        String sk = UUID.randomUUID().toString();
        long expires = now() + data.optLong("SessionHours", 24) * 3600000L;
        sessions.put(sk, expires);
        JSONObject app = data.getJSONObject("App");
        String installed = b.optString("installedVersion", "0");
        int update = compareVersions(installed, app.optString("MinimumVersion", "0")) < 0 ? 1
                : compareVersions(installed, app.optString("LatestVersion", "0")) < 0 ? 2 : 0;
        JSONObject info = new JSONObject().put("UpdateRequired", update)
                .put("LatestVersion", app.optString("LatestVersion")).put("MinimumVersion", app.optString("MinimumVersion"))
                .put("UpdateUrl", app.optString("UpdateUrl")).put("Message", app.optString("Message"));
        return new JSONObject().put("SK", sk).put("Expires", date(expires)).put("AppInfo", info)
                .put("Message", data.optString("HandshakeMessage", ""));
    }

    /** All sections; the members-only ones only for a signed-in user. */
    private JSONArray sections(JSONObject user) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject s : list("Sections")) if (user != null || !s.optBoolean("_MembersOnly")) a.put(out(s));
        return a;
    }

    private JSONArray events(JSONObject b) throws JSONException {
        long from = ms(b.optString("startDate", "/Date(0)/")), to = ms(b.optString("endDate", "/Date(" + Long.MAX_VALUE + ")/"));
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject e : list("Events")) if (ms(e.getString("Date")) >= from && ms(e.getString("Date")) <= to) all.add(e);
        all.sort((x, y) -> Long.compare(ms(x.optString("Date")), ms(y.optString("Date"))));
        return page(all, b);
    }

    private JSONArray galleries(JSONObject b) throws JSONException {
        List<JSONObject> all = list("Galleries");
        all.sort((x, y) -> Long.compare(ms(y.optString("Date")), ms(x.optString("Date"))));
        for (JSONObject g : all) g.put("PhotoCount", filter("Photos", "_GalleryId", g.getInt("Id")).length()).put("GalleryCount", all.size());
        return page(all, b);
    }

    private JSONArray guestlists(JSONObject b) throws JSONException {
        long from = ms(b.optString("startDate", "/Date(0)/")), to = ms(b.optString("endDate", "/Date(" + Long.MAX_VALUE + ")/"));
        JSONArray a = new JSONArray();
        for (JSONObject g : list("Guestlists")) if (ms(g.getString("Date")) >= from && ms(g.getString("Date")) <= to) a.put(out(g));
        return a;
    }

    private JSONObject addGuestlistRequest(JSONObject b) throws Exception {
        JSONObject g = find("Guestlists", "Id", b.optInt("guestlistId"));
        if (g == null || g.optInt("Status") != 1 || now() < ms(g.getString("OpenDate")) || now() > ms(g.getString("CloseDate")))
            throw new Fault(1001, "The guestlist is closed");
        JSONObject r = new JSONObject().put("GuestlistId", g.getInt("Id"));
        for (String k : new String[] {"firstname", "lastname", "dob", "gender", "email", "mobileNo", "guestRequestCount", "comment"}) r.put(k, b.opt(k));
        return result(record("GuestlistRequests", r));
    }

    private JSONObject register(JSONObject b) throws Exception {
        String email = str(b, "Email", "email");
        if (email.isEmpty()) throw new Fault(400, "Email is required");
        if (find("Users", "Email", email) != null) throw new Fault(501, "Email already registered");
        JSONObject u = newUser(email, str(b, "Firstname", "firstName"), str(b, "LastName", "lastName"), null, "", 0, 0);
        u.put("_PasswordHash", str(b, "Password", "password")).put("_FBId", str(b, "facebookId", "FacebookId"));
        return gsonUser(u);
    }

    private JSONObject validateUser(JSONObject b) throws Exception {
        String id = b.optString("providerUserId", "");
        JSONObject u;
        if (b.optInt("userAccountProvider") == 1) {
            u = fbUser(id);
            if (u != null) u.put("_FBToken", b.optString("providerToken", ""));
        } else {
            u = find("Users", "Email", id);
            if (u != null && !passwordMatches(u, b.optString("providerToken", ""))) u = null;
        }
        if (u == null) throw new Fault(503, "Unknown user");
        return new JSONObject().put("Token", token(u));
    }

    private JSONObject addUser(JSONObject b) throws Exception {
        String fbId = b.optInt("userAccountProvider") == 1 ? b.optString("providerUserId", "") : "";
        String email = b.optString("email", "");
        if (!fbId.isEmpty() && fbUser(fbId) != null) throw new Fault(502, "Account already registered");
        if (!email.isEmpty() && find("Users", "Email", email) != null) throw new Fault(501, "Email already registered");
        if (data.optBoolean("AddUserRefused")) return new JSONObject().put("Result", false).put("Id", "0");   // the service declines, without a fault
        JSONObject u = newUser(email, b.optString("firstname", ""), b.optString("lastname", ""), b.opt("dob"),
                b.optString("mobileNo", ""), b.optInt("gender"), consent(b.opt("marketingConsent"), 0));
        u.put("_PasswordHash", b.optString("password", "")).put("_FBId", fbId).put("_FBToken", b.optString("providerToken", ""));
        return result(u.getInt("Id"));
    }

    private JSONObject updateUser(JSONObject u, JSONObject b) throws Exception {
        String email = b.optString("email", u.getString("Email"));
        JSONObject other = find("Users", "Email", email);
        if (other != null && other != u) throw new Fault(501, "Email already registered");
        int consent = consent(b.opt("marketingConsent"), u.getInt("MrkConsent"));
        u.put("Email", email).put("FName", b.optString("firstname", u.getString("FName"))).put("LName", b.optString("lastname", u.getString("LName")))
                .put("DoB", b.has("dob") ? b.get("dob") : u.get("DoB")).put("Ph", b.optString("mobileNo", u.getString("Ph")))
                .put("Gen", b.optInt("gender", u.getInt("Gen"))).put("MrkConsent", consent);
        return result(u.getInt("Id"));
    }

    /** Check-in, app share, photo and purchase: records the action and earns its points within its rules. */
    private JSONObject loyalty(String method, int type, JSONObject user, JSONObject b) throws Exception {
        JSONObject venue = b.optInt("placeAccountProvider", 1) == 1 ? find("Venues", "FBPlaceId", b.optString("providerPlaceId"))
                : find("Venues", "Id", b.optInt("providerPlaceId", -1));
        if (type == 5 && (venue == null || !venue.optString("_PurchaseCode").equalsIgnoreCase(b.optString("validationCode", "").trim())))
            return loyaltyResult(false, 0, 2004, null);
        JSONObject act = new JSONObject().put("Method", method).put("_UserId", user.getInt("Id"));
        for (Iterator<String> k = b.keys(); k.hasNext(); ) {
            String key = k.next();
            if (!key.equals("sk") && !key.equals("tk")) act.put(key, key.equals("image") ? (Object) b.optString(key).length() : b.get(key));
        }
        int id = record("Activity", act);
        JSONObject a = null;
        for (JSONObject x : list("LoyaltyActions")) if (x.optInt("Type") == type) a = x;
        if (a == null || a.optInt("Status") != RUNNING) return loyaltyResult(true, id, 2001, null);
        if (a.optInt("Prox") > 0 && type != 2 && (venue == null || distance(venue, b) > a.optInt("Prox")))
            return loyaltyResult(true, id, 2003, null);
        if (a.optInt("LimO") > 0 && count("Ledger", user, "ActionId", a.getInt("Id"), a.optInt("LimT"), null) >= a.optInt("LimO"))
            return loyaltyResult(true, id, 2002, null);
        boolean pending = a.optBoolean("_PendingApproval");
        record("Ledger", new JSONObject().put("_UserId", user.getInt("Id")).put("ActionId", a.getInt("Id")).put("ActivityId", id)
                .put("Points", a.getInt("Points")).put("Pending", pending));
        JSONObject msg = new JSONObject().put("Status", pending ? 0 : 1).put("Points", a.getInt("Points"))
                .put("Tag", method.substring(3)).put("To", JSONObject.NULL);
        return loyaltyResult(true, id, 0, msg);
    }

    private Object redeem(JSONObject user, JSONObject b) throws Exception {
        JSONObject v = find("LoyaltyVouchers", "Id", b.optInt("loyaltyVoucherId"));
        int qty = Math.max(1, b.optInt("quantity", 1));
        long now = now();
        if (v == null) throw new Fault(2015, "Unknown voucher");
        if (v.optInt("Status") != RUNNING && v.optInt("Status") != EXPIRED || now < ms(v.getString("StartDate")))
            throw new Fault(2015, "The voucher is not active yet");
        if (v.optInt("Status") == EXPIRED || !v.isNull("EndDate") && now > ms(v.getString("EndDate")) || !inTimeframe(v.getJSONArray("TF"), now))
            throw new Fault(2016, "The voucher cannot be redeemed now");
        if (v.optInt("LimO") > 0 && count("Redemptions", user, "LVId", v.getInt("Id"), v.optInt("LimT"), "Qty") + qty > v.optInt("LimO"))
            throw new Fault(2017, "Redemption limit reached");
        int cost = v.getInt("Points") * qty;
        if (pointsOf(user).getInt("Balance") < cost) throw new Fault(2018, "Not enough points");
        JSONObject r = new JSONObject().put("_UserId", user.getInt("Id")).put("LVId", v.getInt("Id")).put("Status", 1).put("Qty", qty)
                .put("Points", cost).put("Code", String.format("R%06d", nextId));
        record("Redemptions", r);
        return out(r);
    }

    // ---- state helpers ----

    private JSONObject pointsOf(JSONObject u) throws JSONException {
        int earned = u.optInt("_Earned"), redeemed = u.optInt("_Redeemed"), pending = 0;
        for (JSONObject l : list("Ledger")) {
            if (l.getInt("_UserId") != u.getInt("Id")) continue;
            if (l.optBoolean("Pending")) pending += l.getInt("Points"); else earned += l.getInt("Points");
        }
        for (JSONObject r : list("Redemptions")) if (r.getInt("_UserId") == u.getInt("Id")) redeemed += r.getInt("Points");
        return new JSONObject().put("Earned", earned).put("Redeemed", redeemed).put("Balance", earned - redeemed).put("Pending", pending);
    }

    /** How many of the user's entries in array (by key == id) fall within the last limT seconds (0: ever). */
    private int count(String array, JSONObject user, String key, int id, int limT, String qtyKey) throws JSONException {
        int n = 0;
        for (JSONObject e : list(array)) {
            if (e.getInt("_UserId") == user.getInt("Id") && e.optInt(key) == id && (limT == 0 || ms(e.getString("Date")) > now() - limT * 1000L))
                n += qtyKey == null ? 1 : e.getInt(qtyKey);
        }
        return n;
    }

    /** Appends o to the array with a new Id and the current Date; returns the Id. */
    private int record(String array, JSONObject o) throws JSONException {
        int id = nextId++;
        o.put("Id", id).put("Date", date(now()));
        if (!data.has(array)) data.put(array, new JSONArray());
        data.getJSONArray(array).put(o);
        return id;
    }

    private JSONObject newUser(String email, String first, String last, Object dob, String phone, int gender, int consent) throws JSONException {
        JSONObject u = new JSONObject().put("Email", email).put("FName", first).put("LName", last)
                .put("DoB", dob == null ? JSONObject.NULL : dob).put("Ph", phone).put("Gen", gender).put("MrkConsent", consent);
        record("Users", u);
        u.remove("Date");
        return u;
    }

    private String token(JSONObject u) throws JSONException {
        String tk = UUID.randomUUID().toString();
        tokens.put(tk, u.getInt("Id"));
        return tk;
    }

    /** A User as HttpFactory's Gson reads it: the field names of entities/User, enums by name, with a new token. */
    private JSONObject gsonUser(JSONObject u) throws JSONException {
        return new JSONObject().put("UserId", u.getInt("Id")).put("Email", u.getString("Email"))
                .put("Firstname", u.getString("FName")).put("LastName", u.getString("LName")).put("DoB", u.get("DoB"))
                .put("MobileNo", u.getString("Ph")).put("gender", GENDER[u.getInt("Gen")])
                .put("MarketingConsent", CONSENT[u.getInt("MrkConsent")]).put("accessToken", token(u));
    }

    private JSONObject fbUser(String fbId) throws JSONException {
        return fbId == null || fbId.isEmpty() ? null : find("Users", "_FBId", fbId);
    }

    private boolean passwordMatches(JSONObject u, String given) {
        String hash = u.has("_Password") ? sha256(u.optString("_Password")) : u.optString("_PasswordHash");
        return !hash.isEmpty() && hash.equalsIgnoreCase(given);
    }

    private static JSONObject need(JSONObject user) throws Fault {
        if (user == null) throw new Fault(503, "Sign in required");
        return user;
    }

    private JSONObject find(String array, String key, Object value) throws JSONException {
        if (value == null || String.valueOf(value).isEmpty()) return null;
        for (JSONObject o : list(array)) {
            Object v = o.opt(key);
            if (v != null && (String.valueOf(v).equalsIgnoreCase(String.valueOf(value)))) return o;
        }
        return null;
    }

    private JSONArray filter(String array, String key, Object value) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject o : list(array)) if (String.valueOf(o.opt(key)).equals(String.valueOf(value))) a.put(o);
        return a;
    }

    private List<JSONObject> list(String array) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        JSONArray a = data.optJSONArray(array);
        for (int i = 0; a != null && i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    private JSONArray page(List<JSONObject> all, JSONObject b) throws JSONException {
        int start = Math.max(0, b.optInt("startIndex", 0)), max = b.optInt("maxRecords", Integer.MAX_VALUE);
        JSONArray a = new JSONArray();
        for (int i = start; i < all.size() && a.length() < max; i++) a.put(out(all.get(i)));
        return a;
    }

    /** A copy without the server's own keys (those starting with _). */
    private static Object out(Object o) throws JSONException {
        if (o instanceof JSONArray) {
            JSONArray a = new JSONArray();
            for (int i = 0; i < ((JSONArray) o).length(); i++) a.put(out(((JSONArray) o).get(i)));
            return a;
        }
        if (!(o instanceof JSONObject)) return o;
        JSONObject c = new JSONObject();
        for (Iterator<String> k = ((JSONObject) o).keys(); k.hasNext(); ) {
            String key = k.next();
            if (!key.startsWith("_")) c.put(key, out(((JSONObject) o).get(key)));
        }
        return c;
    }

    private static JSONObject result(int id) throws JSONException {
        return new JSONObject().put("Result", true).put("Id", String.valueOf(id));
    }

    private static JSONObject loyaltyResult(boolean ok, int id, int code, JSONObject msg) throws JSONException {
        JSONArray msgs = new JSONArray();
        if (msg != null) msgs.put(msg);
        return new JSONObject().put("Result", ok).put("Id", id).put("LCode", code).put("LMsgs", msgs);
    }

    /** Turns relative and ISO dates into /Date(ms)/ and notes the image URLs with their sizes. */
    private void prepare(Object o, JSONObject parent) throws JSONException {
        if (o instanceof JSONArray) {
            JSONArray a = (JSONArray) o;
            for (int i = 0; i < a.length(); i++) {
                if (a.get(i) instanceof String) a.put(i, convertDate(a.getString(i)));
                prepare(a.get(i), null);
            }
        } else if (o instanceof JSONObject) {
            JSONObject j = (JSONObject) o;
            for (Iterator<String> k = j.keys(); k.hasNext(); ) {
                String key = k.next();
                Object v = j.get(key);
                if (v instanceof String && !key.equals("About")) {
                    j.put(key, convertDate((String) v));
                    if (((String) v).startsWith(HOST + "/images/")) noteImage(j, key, ((String) v).substring(HOST.length()));
                } else prepare(v, j);
            }
        }
    }

    private void noteImage(JSONObject owner, String key, String path) throws JSONException {
        String[][] sizeKeys = {{"ITh", "IThW", "IThH"}, {"IF", "IFW", "IFH"}, {"IPh", "Width", "Height"}};
        int w = 64, h = 64;
        JSONObject sizes = data.optJSONObject("ImageSizes");
        JSONArray given = sizes == null ? null : sizes.optJSONArray(path.substring(path.lastIndexOf('/') + 1));
        if (given != null) { w = given.getInt(0); h = given.getInt(1); }
        for (String[] s : sizeKeys) if (s[0].equals(key) && owner.has(s[1])) { w = owner.getInt(s[1]); h = owner.getInt(s[2]); }
        images.put(path.contains("?") ? path.substring(0, path.indexOf('?')) : path, new int[] {Math.min(Math.max(w, 1), 2048), Math.min(Math.max(h, 1), 2048)});
    }

    private static Object convertDate(String s) {
        Matcher m = REL_DATE.matcher(s);
        if (m.matches()) {
            long t = now();
            Matcher term = REL_TERM.matcher(m.group(1));
            while (term.find()) {
                long n = Long.parseLong(term.group(1));
                t += n * (term.group(2).equals("d") ? 86400000L : term.group(2).equals("h") ? 3600000L : 60000L);
            }
            return date(t);
        }
        if (ISO_DATE.matcher(s).matches()) {
            String iso = s.length() == 10 ? s + "T00:00:00Z" : s.endsWith("Z") ? s : s + "Z";
            if (iso.length() == 17) iso = iso.replace("Z", ":00Z");
            return date(java.time.Instant.parse(iso).toEpochMilli());
        }
        return s;
    }

    static String date(long ms) { return "/Date(" + ms + ")/"; }

    static long ms(String jsonDate) {
        Matcher m = JSON_DATE.matcher(jsonDate == null ? "" : jsonDate);
        return m.find() ? Long.parseLong(m.group(1)) : 0;
    }

    /** Wall-clock time; Instant, not System.currentTimeMillis, which Robolectric redirects to its own clock. */
    static long now() { return java.time.Instant.now().toEpochMilli(); }

    /** Inside one of the weekly timeframes (Day 0 = Sunday, Time and Len in seconds, UTC); none means always. */
    private static boolean inTimeframe(JSONArray tf, long now) throws JSONException {
        if (tf.length() == 0) return true;
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(now);
        long s = (c.get(Calendar.DAY_OF_WEEK) - 1) * 86400L + c.get(Calendar.HOUR_OF_DAY) * 3600L + c.get(Calendar.MINUTE) * 60L + c.get(Calendar.SECOND);
        for (int i = 0; i < tf.length(); i++) {
            JSONObject t = tf.getJSONObject(i);
            if (Math.floorMod(s - (t.getInt("Day") * 86400L + t.getInt("Time")), 604800L) < t.getInt("Len")) return true;
        }
        return false;
    }

    /** Metres between the venue ("Loc" WKT "POINT (lng lat)") and the request's latitude/longitude. */
    private static double distance(JSONObject venue, JSONObject b) {
        String[] p = venue.optString("Loc").replaceAll("[^0-9.\\- ]", " ").trim().split("\\s+");
        double lat1 = Math.toRadians(Double.parseDouble(p[1])), lat2 = Math.toRadians(b.optDouble("latitude", 0));
        double dLat = lat2 - lat1, dLng = Math.toRadians(b.optDouble("longitude", 0) - Double.parseDouble(p[0]));
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static String str(JSONObject b, String key, String other) {
        return b.has(key) ? b.optString(key, "") : b.optString(other, "");
    }

    /** Marketing consent as an ordinal, like every enum the app sends; anything else is a bad request. */
    private static int consent(Object v, int otherwise) throws Fault {
        if (v instanceof Number) return ((Number) v).intValue();
        if (v != null) throw new Fault(400, "marketingConsent must be a number");
        return otherwise;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? num(x[i]) : 0, q = i < y.length ? num(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int num(String s) {
        try { return Integer.parseInt(s.replaceAll("\\D", "")); } catch (NumberFormatException e) { return 0; }
    }

    static String sha256(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", x));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A w x h PNG of one colour. */
    static byte[] png(int w, int h, int rgb) throws IOException {
        byte[] row = new byte[1 + w * 3];
        for (int x = 0; x < w; x++) {
            row[1 + 3 * x] = (byte) (rgb >> 16);
            row[2 + 3 * x] = (byte) (rgb >> 8);
            row[3 + 3 * x] = (byte) rgb;
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < h; y++) z.write(row);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        new DataOutputStream(ihdr).writeInt(w);
        new DataOutputStream(ihdr).writeInt(h);
        ihdr.write(new byte[] {8, 2, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.writeInt(body.length);
        d.write(t);
        d.write(body);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        d.writeInt((int) crc.getValue());
    }
}
