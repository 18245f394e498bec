/*
 * Stand-in for the app's backend at http://backend.example:91/api.php? and for Google Places
 * autocomplete (https://maps.googleapis.com/maps/api/place/autocomplete/json). A small working
 * server on the JDK alone: its state lives in memory and is seeded from the files next to this
 * one (seed.txt: categories, pages, accounts; about.html; addresses.txt: places to suggest).
 *
 * Run from the repo root (as stubs/with-server.sh does; stubs/hosts points both host names at
 * 127.0.0.1):  java stubs/server/CityzenServer.java <keystore.p12> <storepass>
 * The keystore is a PKCS12 store with the alias "server" (key pass = store pass) for
 * maps.googleapis.com. HTTP (91) and HTTPS (443) bind 127.0.0.1 only.
 *
 * Protocol (as CityzenNetUtils and JsonParsingUtils use it): POST multipart/form-data to /api.php
 * with a "method" part; every reply is HTTP 200 with ASCII-only JSON
 * {"status":1|0,"message":"...","data":...}, except "categories", a bare array. Optional keys are
 * left out, never null. Dates are "yyyy-MM-dd HH:mm:ss" in GMT+7. Page sizes: home feed 5,
 * notices 15, profile lists 15, comments 15 (newest first, as every list here).
 * Registration prints "ACTIVATION CODE for <email>: <code>" and "forgot" prints the mail it would
 * send; one line per request is logged to stdout.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CityzenServer {
    static final int PAGE_FEED = 5;
    static final int PAGE_NOTICE = 15;
    static final int PAGE_PROFILE = 15;
    static final int PAGE_COMMENT = 15;
    static final int MAX_PREDICTIONS = 5;
    static final String[] ISSUE_STATUS = { "new", "open", "pending", "resolved", "closed" };
    static final String BASE = "http://backend.example:91";
    static final Path DIR = Paths.get("stubs/server");

    static class User {
        String id, email, password, name, fbId, avatar, postalCode, address, lat, lon, code;
        String status = "0";
        String userType = "user";
        Map<String, String> regIds = new HashMap<String, String>();
    }

    static class Post {
        String id, userId, description, categoryId, lat, lon, address, mediaType, thumb;
        String status = "0";
        long created;
        List<String> media = new ArrayList<String>();
        Set<String> likes = new LinkedHashSet<String>();
        List<Comment> comments = new ArrayList<Comment>();
    }

    static class Comment {
        String id, userId, postId, content, media;
        long created;
    }

    static class Notice {
        String id, toUserId, actorId, postId, msg, type, actorName, actorType;
        String viewed = "0";
        long created;
    }

    /** One form field: a string value, or a file (fileName and data set). */
    static class Part {
        String value, fileName;
        byte[] data;
    }

    static final Map<String, User> sUsers = new LinkedHashMap<String, User>();
    static final Map<String, Post> sPosts = new LinkedHashMap<String, Post>();
    static final List<Notice> sNotices = new ArrayList<Notice>();
    static final List<String[]> sCategories = new ArrayList<String[]>();
    static final List<String[]> sPages = new ArrayList<String[]>();
    static final List<String> sAddresses = new ArrayList<String>();
    static final Map<String, byte[]> sFiles = new HashMap<String, byte[]>();
    static final Map<String, Integer> sSeq = new HashMap<String, Integer>();
    static final SecureRandom sRandom = new SecureRandom();

    public static void main(String[] args) throws Exception {
        loadSeed();

        // HTTPS starts first, so once port 91 answers both servers are up
        char[] pass = args[1].toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/maps/api/place/autocomplete/json", CityzenServer::servePlaces);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 91), 0);
        http.createContext("/", CityzenServer::serveFile);
        http.createContext("/api.php", CityzenServer::serveApi);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();

        log("READY (" + sCategories.size() + " categories, " + sUsers.size() + " users, " + sAddresses.size() + " addresses)");
    }

    // ---------------------------------------------------------------- seed

    static void loadSeed() throws IOException {
        for (String line : Files.readAllLines(DIR.resolve("seed.txt"), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|", -1);
            if (f[0].equals("category")) {
                sCategories.add(new String[] { f[1], f[2] });
            } else if (f[0].equals("page")) {
                sPages.add(new String[] { f[1], f[2], f[3] });
            } else if (f[0].equals("user")) {
                User u = newUser(f[1], f[2], f[3]);
                u.userType = f[4];
                u.status = "1";
            }
        }
        for (String line : Files.readAllLines(DIR.resolve("addresses.txt"), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#")) {
                sAddresses.add(line);
            }
        }
    }

    // ---------------------------------------------------------------- HTTP

    /** Uploaded files and the about-us pages. */
    static void serveFile(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] data = null;
        if (path.startsWith("/uploads/")) {
            synchronized (CityzenServer.class) {
                data = sFiles.get(path.substring("/uploads/".length()));
            }
        }
        for (String[] page : sPages) {
            if (path.equals("/" + page[2])) {
                data = Files.readAllBytes(DIR.resolve(page[2]));
            }
        }
        log(ex.getRequestMethod() + " " + path + " -> " + (data == null ? "404" : "200 " + data.length + " bytes"));
        if (data == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.US_ASCII));
        } else {
            send(ex, 200, contentType(path), data);
        }
    }

    static void serveApi(HttpExchange ex) throws IOException {
        Matcher boundary = Pattern.compile("boundary=([^;]+)").matcher(ex.getRequestHeaders().getFirst("Content-Type"));
        boundary.find();
        Map<String, Part> p = parseMultipart(ex.getRequestBody().readAllBytes(), boundary.group(1));
        String method = str(p, "method");
        Object reply;
        synchronized (CityzenServer.class) {
            try {
                reply = dispatch(method, p);
            } catch (Fail e) {
                reply = fail(e.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = fail("Server error: " + e);
            }
        }
        String body = json(reply);
        StringBuilder line = new StringBuilder("API");
        for (Map.Entry<String, Part> e : p.entrySet()) {
            Part part = e.getValue();
            String v = part.fileName != null ? "<file " + part.fileName + ", " + part.data.length + " bytes>"
                    : e.getKey().startsWith("pass") ? "***" : part.value;
            line.append(' ').append(e.getKey()).append('=').append(shorten(v));
        }
        log(line.append(" -> ").append(shorten(body)).toString());
        send(ex, 200, "application/json", body.getBytes(StandardCharsets.US_ASCII));
    }

    /** Suggests the stored addresses holding the input (case-insensitive), at most five. */
    static void servePlaces(HttpExchange ex) throws IOException {
        String input = "";
        // Only the input parameter is read, and the API key and all other query parameters are
        // ignored. Google's autocomplete service checks the key and answers REQUEST_DENIED when it
        // is invalid.
        for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
            if (pair.startsWith("input=")) {
                input = URLDecoder.decode(pair.substring("input=".length()), StandardCharsets.UTF_8);
            }
        }
        String needle = input.trim().toLowerCase();
        List<Object> predictions = new ArrayList<Object>();
        for (String address : sAddresses) {
            // Matching is a plain case-insensitive substring test against a fixed list, unlike
            // Google's service, which predicts from its own place data.
            if (address.toLowerCase().contains(needle) && predictions.size() < MAX_PREDICTIONS) {
                // Each prediction carries only a description, while Google's predictions also
                // include fields such as place_id, terms and matched_substrings.
                predictions.add(obj("description", address));
            }
        }
        // Only OK or ZERO_RESULTS is ever returned here, whereas Google can also answer with
        // statuses such as INVALID_REQUEST or OVER_QUERY_LIMIT.
        String status = predictions.isEmpty() ? "ZERO_RESULTS" : "OK";
        log("PLACES input=" + input + " -> " + status + " [" + predictions.size() + " items]");
        send(ex, 200, "application/json", json(obj("predictions", predictions, "status", status)).getBytes(StandardCharsets.US_ASCII));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".3gp")) return "video/3gpp";
        if (n.endsWith(".html")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }

    static void log(String s) {
        SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss.SSS");
        System.out.println(f.format(new Date()) + " " + s);
        System.out.flush();
    }

    static String shorten(String s) {
        return s.length() > 100 ? s.substring(0, 100) + "..." : s;
    }

    // ---------------------------------------------------------------- request parsing

    static Map<String, Part> parseMultipart(byte[] body, String boundary) {
        Map<String, Part> parts = new LinkedHashMap<String, Part>();
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEndMark = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0) + delim.length - 2;
        // after each delimiter: "--" ends the body, otherwise CRLF, the part's headers, a blank line
        while (body[pos] != '-') {
            int headEnd = indexOf(body, headEndMark, pos);
            int next = indexOf(body, delim, headEnd + 4);
            String head = new String(body, pos, headEnd - pos, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, next);
            Part part = new Part();
            part.fileName = headerParam(head, "filename");
            if (part.fileName != null) {
                part.data = data;
            } else {
                part.value = new String(data, StandardCharsets.UTF_8);
            }
            parts.put(headerParam(head, "name"), part);
            pos = next + delim.length;
        }
        return parts;
    }

    static String headerParam(String head, String key) {
        Matcher m = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer: for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** A string part's value; null when absent. */
    static String str(Map<String, Part> p, String name) {
        Part part = p.get(name);
        return part == null ? null : part.value;
    }

    static int page(Map<String, Part> p) {
        return Integer.parseInt(str(p, "page"));
    }

    static double coord(Map<String, Part> p, String name) {
        return Double.parseDouble(str(p, name));
    }

    // ---------------------------------------------------------------- JSON

    /** A JSON object of key/value pairs; a null value leaves its key out. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                m.put((String) kv[i], kv[i + 1]);
            }
        }
        return m;
    }

    static Map<String, Object> ok(String message, Object data) {
        return obj("status", 1, "message", message, "data", data);
    }

    static Map<String, Object> fail(String message) {
        return obj("status", 0, "message", message);
    }

    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, o);
        return sb.toString();
    }

    static void writeJson(StringBuilder sb, Object o) {
        if (o instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                sb.append(sep);
                writeJson(sb, String.valueOf(e.getKey()));
                sb.append(':');
                writeJson(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (o instanceof List) {
            sb.append('[');
            String sep = "";
            for (Object item : (List<?>) o) {
                sb.append(sep);
                writeJson(sb, item);
                sep = ",";
            }
            sb.append(']');
        } else if (o instanceof Number) {
            sb.append(o);
        } else {
            sb.append('"');
            for (char c : String.valueOf(o).toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20 || c > 0x7e) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        }
    }

    static String date(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("GMT+07:00"));
        return f.format(new Date(millis));
    }

    // ---------------------------------------------------------------- state helpers

    static String nextId(String kind) {
        int id = sSeq.getOrDefault(kind, 0) + 1;
        sSeq.put(kind, id);
        return String.valueOf(id);
    }

    static User newUser(String email, String password, String name) {
        User u = new User();
        u.id = nextId("user");
        u.email = email;
        u.password = password;
        u.name = name;
        sUsers.put(u.id, u);
        return u;
    }

    static User userByEmail(String email) {
        for (User u : sUsers.values()) {
            if (u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    /** A failure reply, thrown from anywhere inside a call. */
    static class Fail extends RuntimeException {
        Fail(String message) {
            super(message);
        }
    }

    static void check(boolean condition, String message) {
        if (!condition) {
            throw new Fail(message);
        }
    }

    static User user(Map<String, Part> p) {
        User u = sUsers.get(str(p, "user_id"));
        check(u != null, "Unknown user");
        return u;
    }

    static Post post(Map<String, Part> p) {
        Post post = sPosts.get(str(p, "post_id"));
        check(post != null, "This issue no longer exists");
        return post;
    }

    /** Keeps the uploaded file in memory and answers its absolute URL. */
    static String store(Part f, String prefix) {
        int dot = f.fileName.lastIndexOf('.');
        String name = prefix + "_" + nextId("file") + (dot < 0 ? "" : f.fileName.substring(dot).toLowerCase());
        sFiles.put(name, f.data);
        return BASE + "/uploads/" + name;
    }

    /**
     * Tells the post's owner what someone else did to it. Names arrive URL-encoded (register) or
     * raw (Facebook); the message is sent URL-encoded.
     */
    static void notice(Post post, String actorId, String actorName, String actorType, String type, String text) {
        if (actorId.equals(post.userId)) {
            return;
        }
        String name = actorName;
        try {
            name = URLDecoder.decode(actorName, StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            // a raw name with a stray '%' stays as it is
        }
        Notice n = new Notice();
        n.id = nextId("notice");
        n.toUserId = post.userId;
        n.actorId = actorId;
        n.actorName = actorName;
        n.actorType = actorType;
        n.postId = post.id;
        n.type = type;
        n.msg = URLEncoder.encode(name + " " + text, StandardCharsets.UTF_8).replace("+", "%20");
        n.created = System.currentTimeMillis();
        sNotices.add(n);
    }

    /** A copy of the items, last added first. */
    static <T> List<T> newest(Collection<T> all) {
        List<T> list = new ArrayList<T>(all);
        Collections.reverse(list);
        return list;
    }

    static <T> List<T> pageOf(List<T> all, int page, int size) {
        int from = Math.min(all.size(), page * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    /** Great-circle distance in km from the point {lat, lon} to the post. */
    static double km(double[] from, Post post) {
        double lat = Double.parseDouble(post.lat);
        double dLat = Math.toRadians(lat - from[0]), dLon = Math.toRadians(Double.parseDouble(post.lon) - from[1]);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(from[0])) * Math.cos(Math.toRadians(lat)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static Map<String, Object> userData(User u) {
        return obj("id", u.id, "user_nicename", u.name, "avatar", u.avatar, "fb_id", u.fbId, "postalcode", u.postalCode,
                "address", u.address, "lat", u.lat, "lon", u.lon, "status", u.status, "user_type", u.userType);
    }

    /** A feed item, with is_like for the viewer; distance (km) is left out when from is null. */
    static Map<String, Object> feedItem(Post post, double[] from, String viewerId) {
        User owner = sUsers.get(post.userId);
        Double distance = null;
        if (from != null) {
            distance = Math.round(km(from, post) * 1000) / 1000.0;
        }
        return obj("id", post.id, "description", post.description, "category_id", post.categoryId, "user_id", post.userId,
                "lat", post.lat, "lon", post.lon, "date_created", date(post.created), "status", post.status,
                "address", post.address, "media1", post.media.get(0), "media2", post.media.size() > 1 ? post.media.get(1) : null,
                "media3", post.media.size() > 2 ? post.media.get(2) : null, "media_type", post.mediaType, "thumb", post.thumb,
                "like", post.likes.size(), "comment", post.comments.size(), "avatar", owner.avatar,
                "user_nicename", owner.name, "distance", distance, "is_like", post.likes.contains(viewerId) ? 1 : 0);
    }

    // ---------------------------------------------------------------- API

    static Object dispatch(String method, Map<String, Part> p) {
        switch (method) {
        case "register": return register(p);
        case "active": return active(p);
        case "login": return login(p);
        case "fb_login": return fbLogin(p);
        case "logout": return logout(p);
        case "forgot": return forgot(p);
        case "update_password": return updatePassword(p);
        case "update_email": return updateEmail(p);
        case "update_postalcode": return updatePostalCode(p);
        case "update_avatar": return updateAvatar(p);
        case "update_fb_avatar": return updateFbAvatar(p);
        case "update_regid": return updateRegId(p);
        case "notice": return notices(p);
        case "view_notice": return viewNotice(p);
        case "post": return newPost(p);
        case "posts": return posts(p);
        case "get_post": return getPost(p);
        case "like": return like(p, true);
        case "unlike": return like(p, false);
        case "comment": return comment(p);
        case "get_comments": return comments(p);
        case "delete": return delete(p);
        case "update_status": return updateStatus(p);
        case "categories": return categories();
        case "pages": return pages();
        default: return fail("Unknown method: " + method);
        }
    }

    // ---- users

    static Object register(Map<String, Part> p) {
        String email = str(p, "email");
        check(userByEmail(email) == null, "This email is already registered");
        String code;
        do {
            code = String.format("%06d", sRandom.nextInt(1000000));
        } while (userByCode(code) != null);
        User u = newUser(email, str(p, "password"), str(p, "name"));
        u.code = code;
        log("ACTIVATION CODE for " + u.email + ": " + u.code);
        return ok("Your account has been created. Enter the activation code sent to " + u.email, Integer.parseInt(u.id));
    }

    static User userByCode(String code) {
        for (User u : sUsers.values()) {
            if (code.equals(u.code)) {
                return u;
            }
        }
        return null;
    }

    static Object active(Map<String, Part> p) {
        User u = userByCode(str(p, "code"));
        check(u != null, "Wrong activation code");
        u.status = "1";
        u.code = null;
        return ok("Your account is now active", null);
    }

    static Object login(Map<String, Part> p) {
        User u = userByEmail(str(p, "email"));
        check(u != null && str(p, "password").equals(u.password), "Wrong email or password");
        return ok("", userData(u));
    }

    /** Finds the account by Facebook id, else by email, else makes one; it is active at once. */
    static Object fbLogin(Map<String, Part> p) {
        String fbId = str(p, "fb_id"), email = str(p, "email");
        User u = null;
        for (User other : sUsers.values()) {
            if (fbId.equals(other.fbId)) {
                u = other;
            }
        }
        if (u == null) {
            u = userByEmail(email);
        }
        if (u == null) {
            u = newUser(email, null, str(p, "name"));
        }
        // a Facebook user cannot receive an activation code, so the account is active
        u.fbId = fbId;
        u.status = "1";
        u.code = null;
        return ok("", userData(u));
    }

    static Object logout(Map<String, Part> p) {
        user(p).regIds.remove(str(p, "platform"));
        return ok("You have signed out", null);
    }

    static Object forgot(Map<String, Part> p) {
        User u = userByEmail(str(p, "email"));
        check(u != null && u.password != null, "No account uses this email");
        StringBuilder pass = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            pass.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(sRandom.nextInt(31)));
        }
        u.password = pass.toString();
        log("MAIL to " + u.email + ": your new password is " + u.password);
        return ok("A new password has been sent to your email", null);
    }

    static Object updatePassword(Map<String, Part> p) {
        check(str(p, "password") != null, "No password given");
        user(p).password = str(p, "password");
        return ok("Your password has been changed", null);
    }

    static Object updateEmail(Map<String, Part> p) {
        User u = user(p), other = userByEmail(str(p, "email"));
        check(other == null || other == u, "This email is already registered");
        u.email = str(p, "email");
        return ok("Your email has been changed", null);
    }

    static Object updatePostalCode(Map<String, Part> p) {
        User u = user(p);
        u.postalCode = str(p, "postalcode");
        u.address = str(p, "address");
        u.lat = str(p, "lat");
        u.lon = str(p, "lon");
        return ok("Your postal code has been saved", null);
    }

    static Object updateAvatar(Map<String, Part> p) {
        User u = user(p);
        check(p.get("avatar") != null, "No picture was uploaded");
        u.avatar = store(p.get("avatar"), "avatar" + u.id);
        return ok("", u.avatar); // the client shows its own success text
    }

    static Object updateFbAvatar(Map<String, Part> p) {
        user(p).avatar = str(p, "avatar");
        return ok("Your avatar has been changed", null);
    }

    static Object updateRegId(Map<String, Part> p) {
        user(p).regIds.put(str(p, "platform"), str(p, "regid"));
        return ok("", null);
    }

    static Object notices(Map<String, Part> p) {
        User u = user(p);
        List<Notice> mine = new ArrayList<Notice>();
        for (Notice n : newest(sNotices)) {
            if (n.toUserId.equals(u.id)) {
                mine.add(n);
            }
        }
        List<Object> data = new ArrayList<Object>();
        for (Notice n : pageOf(mine, page(p), PAGE_NOTICE)) {
            User actor = sUsers.get(n.actorId);
            data.add(obj("id", n.id, "user_id", n.actorId, "post_id", n.postId, "msg", n.msg, "date_created", date(n.created),
                    "avatar", actor == null ? null : actor.avatar, "user_nicename", n.actorName, "viewed", n.viewed,
                    "type", n.type, "user_type", n.actorType));
        }
        return ok("", data);
    }

    static Object viewNotice(Map<String, Part> p) {
        for (Notice n : sNotices) {
            if (n.id.equals(str(p, "notice_id"))) {
                n.viewed = "1";
                return ok("", null);
            }
        }
        return fail("Unknown notice");
    }

    // ---- posts

    /** Photos arrive as media1..media3; a movie as media1 with its thumb. */
    static Object newPost(Map<String, Part> p) {
        Post post = new Post();
        post.id = nextId("post");
        post.userId = user(p).id;
        post.description = str(p, "description");
        post.categoryId = str(p, "category_id");
        post.lat = str(p, "lat");
        post.lon = str(p, "lon");
        post.address = str(p, "address");
        post.mediaType = str(p, "media_type");
        post.created = System.currentTimeMillis();
        for (int i = 1; p.get("media" + i) != null; i++) {
            post.media.add(store(p.get("media" + i), "post" + post.id + "_" + i));
        }
        if (p.get("thumb") != null) {
            post.thumb = store(p.get("thumb"), "post" + post.id + "_thumb");
        }
        sPosts.put(post.id, post);
        return ok("Your issue has been posted", null);
    }

    /**
     * Profile lists (no lat): the user's own posts (no type), or those the user "commented" on or
     * "supported". Home feed and map: those within "distance" km of lat/lon; a contractor
     * ("constructor" = 1) sees every issue, whatever the distance.
     */
    static Object posts(Map<String, Part> p) {
        boolean profile = str(p, "lat") == null;
        String userId = str(p, profile ? "user_id" : "base_user_id"), type = str(p, "type");
        double[] from = profile ? null : new double[] { coord(p, "lat"), coord(p, "lon") };
        List<Post> list = new ArrayList<Post>();
        for (Post post : newest(sPosts.values())) {
            boolean shown;
            if (!profile) {
                shown = "1".equals(str(p, "constructor")) || km(from, post) <= coord(p, "distance");
            } else if ("commented".equals(type)) {
                shown = false;
                for (Comment c : post.comments) {
                    shown |= c.userId.equals(userId);
                }
            } else {
                shown = "supported".equals(type) ? post.likes.contains(userId) : post.userId.equals(userId);
            }
            if (shown) {
                list.add(post);
            }
        }
        List<Object> data = new ArrayList<Object>();
        for (Post post : pageOf(list, page(p), profile ? PAGE_PROFILE : PAGE_FEED)) {
            data.add(feedItem(post, from, userId));
        }
        return ok("", data);
    }

    static Object getPost(Map<String, Part> p) {
        return ok("", feedItem(post(p), new double[] { coord(p, "lat"), coord(p, "lon") }, str(p, "user_id")));
    }

    static Object like(Map<String, Part> p, boolean like) {
        User u = user(p);
        Post post = post(p);
        check(like != post.likes.contains(u.id), like ? "You already support this issue" : "You do not support this issue");
        if (!like) {
            post.likes.remove(u.id);
            return ok("You no longer support this issue", null);
        }
        post.likes.add(u.id);
        notice(post, u.id, u.name, u.userType, "like", "supports your issue");
        return ok("You support this issue", null);
    }

    static Object comment(Map<String, Part> p) {
        User u = user(p);
        Post post = post(p);
        Comment c = new Comment();
        c.id = nextId("comment");
        c.userId = u.id;
        c.postId = post.id;
        c.content = str(p, "content");
        c.created = System.currentTimeMillis();
        if (p.get("media") != null) {
            c.media = store(p.get("media"), "comment" + c.id);
        }
        post.comments.add(c);
        notice(post, u.id, u.name, u.userType, "comment", "commented on your issue");
        return ok("Your comment has been posted", obj("post_id", post.id, "id", c.id, "media", c.media));
    }

    static Object comments(Map<String, Part> p) {
        List<Object> data = new ArrayList<Object>();
        for (Comment c : pageOf(newest(post(p).comments), page(p), PAGE_COMMENT)) {
            User author = sUsers.get(c.userId);
            data.add(obj("id", c.id, "user_id", c.userId, "post_id", c.postId, "content", c.content,
                    "date_created", date(c.created), "avatar", author.avatar, "media", c.media, "user_nicename", author.name));
        }
        return ok("", data);
    }

    /** The client offers this only on the user's own posts. */
    static Object delete(Map<String, Part> p) {
        Post post = post(p);
        check(post.userId.equals(str(p, "user_id")), "Only the owner can delete this issue");
        sPosts.remove(post.id);
        sNotices.removeIf(n -> n.postId.equals(post.id));
        return ok("Your issue has been deleted", null);
    }

    static Object updateStatus(Map<String, Part> p) {
        Post post = post(p);
        post.status = str(p, "status");
        // no user id is sent, so the notice comes from the contractors as a whole (user id "0")
        notice(post, "0", "Contractor", "contractor", "status",
                "changed your issue to " + ISSUE_STATUS[Integer.parseInt(post.status)]);
        return ok("The status has been updated", null);
    }

    static Object categories() {
        List<Object> list = new ArrayList<Object>();
        for (String[] c : sCategories) {
            list.add(obj("id", c[0], "name", c[1]));
        }
        return list;
    }

    static Object pages() {
        List<Object> list = new ArrayList<Object>();
        for (String[] page : sPages) {
            list.add(obj("id", page[0], "title", page[1], "url", BASE + "/" + page[2]));
        }
        return ok("", list);
    }
}
