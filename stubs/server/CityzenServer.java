/*
 * Stand-in for the app's backend at http://backend.example:91/api.php? and for Google Places
 * autocomplete (https://maps.googleapis.com/maps/api/place/autocomplete/json). A small working
 * server on the JDK alone: its state lives in memory and is seeded from the files next to this
 * one (seed.txt: categories, pages, accounts; about.html; addresses.txt: places to suggest).
 *
 * Run (from the repo root; stubs/hosts points both host names at 127.0.0.1):
 *   java stubs/server/CityzenServer.java <keystore.p12> <storepass> [port-http] [port-https]
 * The keystore is a PKCS12 store with the alias "server" (key pass = store pass) for
 * maps.googleapis.com. HTTP (default 91) and HTTPS (default 443) bind 127.0.0.1 only.
 *
 * Protocol (as CityzenNetUtils and JsonParsingUtils use it): POST multipart/form-data (or a
 * urlencoded form) to /api.php with a "method" part; every reply is HTTP 200 with ASCII-only JSON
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
    static Path sDir;
    static String sBase;

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java CityzenServer.java <keystore.p12> <storepass> [port-http] [port-https]");
            System.exit(2);
        }
        int httpPort = args.length > 2 ? Integer.parseInt(args[2]) : 91;
        int httpsPort = args.length > 3 ? Integer.parseInt(args[3]) : 443;
        sBase = "http://backend.example:" + httpPort;
        Path self = Paths.get(CityzenServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        sDir = Files.isDirectory(self) ? self : self.getParent();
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
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", CityzenServer::servePlaces);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", CityzenServer::serveHttp);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();

        log("READY http://127.0.0.1:" + httpPort + "/api.php https://127.0.0.1:" + httpsPort
                + "/maps/api/place/autocomplete/json (" + sCategories.size() + " categories, " + sUsers.size()
                + " users, " + sAddresses.size() + " addresses)");
    }

    // ---------------------------------------------------------------- seed

    static void loadSeed() throws IOException {
        for (String line : Files.readAllLines(sDir.resolve("seed.txt"), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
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
        for (String line : Files.readAllLines(sDir.resolve("addresses.txt"), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                sAddresses.add(line.trim());
            }
        }
    }

    // ---------------------------------------------------------------- HTTP

    static void serveHttp(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/api.php")) {
                serveApi(ex);
                return;
            }
            byte[] data = null;
            if (path.startsWith("/uploads/")) {
                synchronized (CityzenServer.class) {
                    data = sFiles.get(path.substring("/uploads/".length()));
                }
            } else {
                for (String[] page : sPages) {
                    if (path.equals("/" + page[2])) {
                        data = Files.readAllBytes(sDir.resolve(page[2]));
                    }
                }
            }
            log(ex.getRequestMethod() + " " + path + " -> " + (data == null ? "404" : "200 " + data.length + " bytes"));
            if (data == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.US_ASCII));
            } else {
                send(ex, 200, contentType(path), data);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "error".getBytes(StandardCharsets.US_ASCII));
        }
    }

    static void serveApi(HttpExchange ex) throws IOException {
        Map<String, Part> p = readParts(ex);
        String method = str(p, "method");
        Object reply;
        synchronized (CityzenServer.class) {
            try {
                reply = dispatch(method == null ? "" : method, p);
            } catch (Fail e) {
                reply = fail(e.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = fail("Server error: " + e);
            }
        }
        StringBuilder line = new StringBuilder("API ").append(method);
        for (Map.Entry<String, Part> e : p.entrySet()) {
            if (e.getKey().equals("method")) {
                continue;
            }
            Part part = e.getValue();
            String v = part.fileName != null ? "<file " + part.fileName + ", " + part.data.length + " bytes>"
                    : e.getKey().startsWith("pass") ? "***" : part.value;
            line.append(' ').append(e.getKey()).append('=').append(v.length() > 60 ? v.substring(0, 60) + "..." : v);
        }
        if (reply instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) reply;
            line.append(" -> ").append(m.get("status")).append(" \"").append(m.get("message")).append('"');
            if (m.get("data") instanceof List) {
                line.append(" [").append(((List<?>) m.get("data")).size()).append(" items]");
            }
        } else {
            line.append(" -> [").append(((List<?>) reply).size()).append(" items]");
        }
        log(line.toString());
        send(ex, 200, "application/json", json(reply).getBytes(StandardCharsets.US_ASCII));
    }

    static void servePlaces(HttpExchange ex) throws IOException {
        Map<String, Part> p = new LinkedHashMap<String, Part>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        String path = ex.getRequestURI().getPath();
        if (!path.equals("/maps/api/place/autocomplete/json")) {
            log("PLACES " + path + " -> 404");
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        String input = str(p, "input");
        List<Object> predictions = new ArrayList<Object>();
        String status = "INVALID_REQUEST";
        if (input != null && !input.trim().isEmpty()) {
            String needle = input.trim().toLowerCase();
            for (String address : sAddresses) {
                if (address.toLowerCase().contains(needle) && predictions.size() < MAX_PREDICTIONS) {
                    predictions.add(obj("description", address, "place_id", "place" + (sAddresses.indexOf(address) + 1)));
                }
            }
            status = predictions.isEmpty() ? "ZERO_RESULTS" : "OK";
        }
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
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".3gp")) return "video/3gpp";
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }

    static void log(String s) {
        SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss.SSS");
        System.out.println(f.format(new Date()) + " " + s);
        System.out.flush();
    }

    // ---------------------------------------------------------------- request parsing

    static Map<String, Part> readParts(HttpExchange ex) throws IOException {
        Map<String, Part> parts = new LinkedHashMap<String, Part>();
        parseForm(ex.getRequestURI().getRawQuery(), parts);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher m = type == null ? null : Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(type);
        if (m != null && type.toLowerCase().startsWith("multipart/") && m.find()) {
            parseMultipart(body, m.group(1), parts);
        } else {
            parseForm(new String(body, StandardCharsets.ISO_8859_1), parts);
        }
        return parts;
    }

    static void parseForm(String form, Map<String, Part> parts) {
        if (form == null) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            Part part = new Part();
            part.value = URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), StandardCharsets.UTF_8);
            parts.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8), part);
        }
    }

    static void parseMultipart(byte[] body, String boundary, Map<String, Part> parts) {
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEndMark = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
        if (pos < 0) {
            return;
        }
        pos += delim.length - 2;
        // after each delimiter: "--" ends the body, otherwise CRLF, the part's headers, a blank line
        while (pos + 2 <= body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int headEnd = indexOf(body, headEndMark, pos);
            int next = headEnd < 0 ? -1 : indexOf(body, delim, headEnd + 4);
            if (next < 0) {
                break;
            }
            String head = new String(body, pos, headEnd - pos, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, next);
            String name = headerParam(head, "name");
            if (name != null) {
                Part part = new Part();
                part.fileName = headerParam(head, "filename");
                if (part.fileName != null) {
                    part.data = data;
                } else {
                    part.value = new String(data, StandardCharsets.UTF_8);
                }
                parts.put(name, part);
            }
            pos = next + delim.length;
        }
    }

    static String headerParam(String head, String key) {
        Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer: for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static String str(Map<String, Part> p, String name) {
        Part part = p.get(name);
        return part == null || part.fileName != null ? null : part.value;
    }

    static Part file(Map<String, Part> p, String name) {
        Part part = p.get(name);
        return part == null || part.fileName == null ? null : part;
    }

    static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    static int page(Map<String, Part> p) {
        try {
            return Math.max(0, Integer.parseInt(str(p, "page").trim()));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static Double number(String s) {
        try {
            return Double.valueOf(s.trim());
        } catch (RuntimeException e) {
            return null;
        }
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

    /** An id or flag part, trimmed; "" when absent. */
    static String arg(Map<String, Part> p, String name) {
        return str(p, name) == null ? "" : str(p, name).trim();
    }

    static double coord(Map<String, Part> p, String name) {
        Double d = number(str(p, name));
        check(d != null, "Unknown location");
        return d;
    }

    static User user(Map<String, Part> p, String name) {
        User u = sUsers.get(arg(p, name));
        check(u != null, "Unknown user");
        return u;
    }

    static Post post(Map<String, Part> p) {
        Post post = sPosts.get(arg(p, "post_id"));
        check(post != null, "This issue no longer exists");
        return post;
    }

    /** Keeps the uploaded file in memory and answers its absolute URL. */
    static String store(Part f, String prefix) {
        String ext = "";
        int dot = f.fileName.lastIndexOf('.');
        if (dot >= 0 && f.fileName.substring(dot + 1).matches("[A-Za-z0-9]{1,5}")) {
            ext = f.fileName.substring(dot).toLowerCase();
        }
        String name = prefix + "_" + nextId("file") + ext;
        sFiles.put(name, f.data);
        return sBase + "/uploads/" + name;
    }

    static void saveRegId(User u, Map<String, Part> p) {
        if (!arg(p, "regid").isEmpty()) {
            u.regIds.put(arg(p, "platform"), arg(p, "regid"));
        }
    }

    /** Names arrive URL-encoded (register) or raw (Facebook); the message is sent URL-encoded. */
    static String encodedMessage(String actorName, String text) {
        String name = actorName;
        try {
            name = URLDecoder.decode(actorName, StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            // a raw name with a stray '%' stays as it is
        }
        return URLEncoder.encode(name + " " + text, StandardCharsets.UTF_8).replace("+", "%20");
    }

    static void notice(Post post, String actorId, String actorName, String actorType, String type, String msg) {
        Notice n = new Notice();
        n.id = nextId("notice");
        n.toUserId = post.userId;
        n.actorId = actorId;
        n.actorName = actorName;
        n.actorType = actorType;
        n.postId = post.id;
        n.type = type;
        n.msg = msg;
        n.created = System.currentTimeMillis();
        sNotices.add(n);
    }

    static <T> List<T> pageOf(List<T> all, int page, int size) {
        int from = Math.min(all.size(), page * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static Map<String, Object> userData(User u) {
        return obj("id", u.id, "user_nicename", u.name, "avatar", u.avatar, "fb_id", u.fbId, "postalcode", u.postalCode,
                "address", u.address, "lat", u.lat, "lon", u.lon, "status", u.status, "user_type", u.userType);
    }

    /** A feed item; distance is left out when from is null, is_like when viewerId is null. */
    static Map<String, Object> feedItem(Post post, double[] from, String viewerId) {
        User owner = sUsers.get(post.userId);
        Double distance = null;
        if (from != null) {
            distance = Math.round(km(from[0], from[1], number(post.lat), number(post.lon)) * 1000) / 1000.0;
        }
        return obj("id", post.id, "description", post.description, "category_id", post.categoryId, "user_id", post.userId,
                "lat", post.lat, "lon", post.lon, "date_created", date(post.created), "status", post.status,
                "address", post.address, "media1", post.media.get(0), "media2", post.media.size() > 1 ? post.media.get(1) : null,
                "media3", post.media.size() > 2 ? post.media.get(2) : null, "media_type", post.mediaType, "thumb", post.thumb,
                "like", post.likes.size(), "comment", post.comments.size(), "avatar", owner.avatar,
                "user_nicename", owner.name, "distance", distance,
                "is_like", viewerId == null ? null : post.likes.contains(viewerId) ? 1 : 0);
    }

    /** Posts, newest first. */
    static List<Post> newestPosts() {
        List<Post> list = new ArrayList<Post>(sPosts.values());
        list.sort((a, b) -> Long.compare(b.created, a.created) != 0 ? Long.compare(b.created, a.created)
                : Integer.parseInt(b.id) - Integer.parseInt(a.id));
        return list;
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
        String email = arg(p, "email"), password = str(p, "password"), name = str(p, "name");
        check(!email.isEmpty() && !empty(password) && !empty(name), "Please enter your email, name and password");
        check(password.equals(str(p, "passconf")), "The passwords do not match");
        check(userByEmail(email) == null, "This email is already registered");
        User u = newUser(email, password, name);
        String code;
        do {
            code = String.format("%06d", sRandom.nextInt(1000000));
        } while (userByCode(code) != null);
        u.code = code;
        saveRegId(u, p);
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
        User u = userByCode(arg(p, "code"));
        check(u != null, "Wrong activation code");
        u.status = "1";
        u.code = null;
        return ok("Your account is now active", null);
    }

    static Object login(Map<String, Part> p) {
        User u = userByEmail(arg(p, "email"));
        check(u != null && u.password != null && u.password.equals(str(p, "password")), "Wrong email or password");
        saveRegId(u, p);
        return ok("", userData(u));
    }

    static Object fbLogin(Map<String, Part> p) {
        String fbId = arg(p, "fb_id"), email = arg(p, "email"), name = str(p, "name");
        check(!fbId.isEmpty(), "Facebook sign-in failed");
        User u = null;
        for (User other : sUsers.values()) {
            if (fbId.equals(other.fbId)) {
                u = other;
            }
        }
        if (u == null && !email.isEmpty()) {
            u = userByEmail(email);
        }
        if (u == null) {
            u = newUser(email.isEmpty() ? "fb_" + fbId + "@mail.example" : email, null, empty(name) ? fbId : name);
        }
        // a Facebook user cannot receive an activation code, so the account is active
        u.fbId = fbId;
        u.status = "1";
        u.code = null;
        saveRegId(u, p);
        return ok("", userData(u));
    }

    static Object logout(Map<String, Part> p) {
        user(p, "user_id").regIds.remove(arg(p, "platform"));
        return ok("You have signed out", null);
    }

    static Object forgot(Map<String, Part> p) {
        User u = userByEmail(arg(p, "email"));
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
        User u = user(p, "user_id");
        // updateFBId sends this method with fb_id and no password: not a password change
        check(!empty(str(p, "password")), "Please enter a new password");
        u.password = str(p, "password");
        return ok("Your password has been changed", null);
    }

    static Object updateEmail(Map<String, Part> p) {
        User u = user(p, "user_id");
        String email = arg(p, "email");
        check(!email.isEmpty(), "Please enter an email");
        check(userByEmail(email) == null || userByEmail(email) == u, "This email is already registered");
        u.email = email;
        return ok("Your email has been changed", null);
    }

    static Object updatePostalCode(Map<String, Part> p) {
        User u = user(p, "user_id");
        coord(p, "lat");
        coord(p, "lon");
        u.postalCode = str(p, "postalcode");
        u.address = str(p, "address");
        u.lat = arg(p, "lat");
        u.lon = arg(p, "lon");
        return ok("Your postal code has been saved", null);
    }

    static Object updateAvatar(Map<String, Part> p) {
        User u = user(p, "user_id");
        Part f = file(p, "avatar");
        check(f != null && f.data.length > 0, "No picture was uploaded");
        u.avatar = store(f, "avatar" + u.id);
        return ok("", u.avatar); // the client shows its own success text
    }

    static Object updateFbAvatar(Map<String, Part> p) {
        User u = user(p, "user_id");
        check(!arg(p, "avatar").isEmpty(), "No avatar given");
        u.avatar = arg(p, "avatar");
        return ok("Your avatar has been changed", null);
    }

    static Object updateRegId(Map<String, Part> p) {
        saveRegId(user(p, "user_id"), p);
        return ok("", null);
    }

    static Object notices(Map<String, Part> p) {
        User u = user(p, "user_id");
        List<Notice> mine = new ArrayList<Notice>();
        for (int i = sNotices.size() - 1; i >= 0; i--) {
            if (sNotices.get(i).toUserId.equals(u.id)) {
                mine.add(sNotices.get(i));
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
            if (n.id.equals(arg(p, "notice_id"))) {
                n.viewed = "1";
                return ok("", null);
            }
        }
        return fail("Unknown notice");
    }

    // ---- posts

    static Object newPost(Map<String, Part> p) {
        User u = user(p, "user_id");
        coord(p, "lat");
        coord(p, "lon");
        boolean known = false;
        for (String[] c : sCategories) {
            known |= c[0].equals(arg(p, "category_id"));
        }
        check(known, "Please choose a category");
        boolean movie = "movie".equalsIgnoreCase(arg(p, "media_type"));
        check(file(p, "media1") != null, movie ? "Please add a video" : "Please add a photo");
        check(!movie || file(p, "thumb") != null, "The video has no thumbnail");
        Post post = new Post();
        post.id = nextId("post");
        post.userId = u.id;
        post.description = str(p, "description") == null ? "" : str(p, "description");
        post.categoryId = arg(p, "category_id");
        post.lat = arg(p, "lat");
        post.lon = arg(p, "lon");
        post.address = str(p, "address");
        post.mediaType = movie ? "movie" : "image";
        post.created = System.currentTimeMillis();
        for (int i = 1; i <= (movie ? 1 : 3); i++) {
            if (file(p, "media" + i) != null) {
                post.media.add(store(file(p, "media" + i), "post" + post.id + "_" + i));
            }
        }
        if (movie) {
            post.thumb = store(file(p, "thumb"), "post" + post.id + "_thumb");
        }
        sPosts.put(post.id, post);
        return ok("Your issue has been posted", null);
    }

    static Object posts(Map<String, Part> p) {
        List<Object> data = new ArrayList<Object>();
        if (str(p, "lat") == null && str(p, "base_user_id") == null) {
            // profile lists: own posts (no type), or those the user "commented" on / "supported"
            String userId = arg(p, "user_id"), type = arg(p, "type");
            List<Post> list = new ArrayList<Post>();
            for (Post post : newestPosts()) {
                boolean commented = false;
                for (Comment c : post.comments) {
                    commented |= c.userId.equals(userId);
                }
                if (type.equals("commented") ? commented : type.equals("supported") ? post.likes.contains(userId)
                        : post.userId.equals(userId)) {
                    list.add(post);
                }
            }
            for (Post post : pageOf(list, page(p), PAGE_PROFILE)) {
                data.add(feedItem(post, null, userId));
            }
            return ok("", data);
        }
        // home feed and map: within "distance" km (default 3) of lat/lon; a contractor
        // ("constructor" = 1) sees every issue, whatever the distance
        double lat = coord(p, "lat"), lon = coord(p, "lon");
        Double radius = number(str(p, "distance"));
        boolean contractor = arg(p, "constructor").equals("1");
        List<Post> list = new ArrayList<Post>();
        for (Post post : newestPosts()) {
            if (contractor || km(lat, lon, number(post.lat), number(post.lon)) <= (radius == null ? 3 : radius)) {
                list.add(post);
            }
        }
        for (Post post : pageOf(list, page(p), PAGE_FEED)) {
            data.add(feedItem(post, new double[] { lat, lon }, arg(p, "base_user_id")));
        }
        return ok("", data);
    }

    static Object getPost(Map<String, Part> p) {
        Post post = post(p);
        Double lat = number(str(p, "lat")), lon = number(str(p, "lon"));
        return ok("", feedItem(post, new double[] { lat == null ? 0 : lat, lon == null ? 0 : lon }, arg(p, "user_id")));
    }

    static Object like(Map<String, Part> p, boolean like) {
        User u = user(p, "user_id");
        Post post = post(p);
        check(like != post.likes.contains(u.id), like ? "You already support this issue" : "You do not support this issue");
        if (!like) {
            post.likes.remove(u.id);
            return ok("You no longer support this issue", null);
        }
        post.likes.add(u.id);
        if (!u.id.equals(post.userId)) {
            notice(post, u.id, u.name, u.userType, "like", encodedMessage(u.name, "supports your issue"));
        }
        return ok("You support this issue", null);
    }

    static Object comment(Map<String, Part> p) {
        User u = user(p, "user_id");
        Post post = post(p);
        Part f = file(p, "media");
        check(!empty(str(p, "content")) || f != null, "Please write a comment");
        Comment c = new Comment();
        c.id = nextId("comment");
        c.userId = u.id;
        c.postId = post.id;
        c.content = str(p, "content") == null ? "" : str(p, "content");
        c.created = System.currentTimeMillis();
        if (f != null && f.data.length > 0) {
            c.media = store(f, "comment" + c.id);
        }
        post.comments.add(c);
        if (!u.id.equals(post.userId)) {
            notice(post, u.id, u.name, u.userType, "comment", encodedMessage(u.name, "commented on your issue"));
        }
        return ok("Your comment has been posted", obj("post_id", post.id, "id", c.id, "media", c.media));
    }

    /** Comments of a post, newest first, PAGE_COMMENT (15) a page. */
    static Object comments(Map<String, Part> p) {
        List<Comment> newest = new ArrayList<Comment>(post(p).comments);
        Collections.reverse(newest);
        List<Object> data = new ArrayList<Object>();
        for (Comment c : pageOf(newest, page(p), PAGE_COMMENT)) {
            User author = sUsers.get(c.userId);
            data.add(obj("id", c.id, "user_id", c.userId, "post_id", c.postId, "content", c.content,
                    "date_created", date(c.created), "avatar", author.avatar, "media", c.media, "user_nicename", author.name));
        }
        return ok("", data);
    }

    static Object delete(Map<String, Part> p) {
        Post post = post(p);
        check(post.userId.equals(arg(p, "user_id")), "Only the author can delete this issue");
        sPosts.remove(post.id);
        sNotices.removeIf(n -> n.postId.equals(post.id));
        return ok("Your issue has been deleted", null);
    }

    static Object updateStatus(Map<String, Part> p) {
        Post post = post(p);
        String status = arg(p, "status");
        check(status.matches("[0-4]"), "Unknown status");
        post.status = status;
        // no user id is sent, so the notice comes from the contractors as a whole (user id "0")
        notice(post, "0", "Contractor", "contractor", "status",
                encodedMessage("Contractor", "changed your issue to " + ISSUE_STATUS[Integer.parseInt(status)]));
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
            list.add(obj("id", page[0], "title", page[1], "url", sBase + "/" + page[2]));
        }
        return ok("", list);
    }
}
