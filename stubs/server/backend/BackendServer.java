/*
 * Stand-in for the app's backend, for runs and tests on this machine.
 *
 * A small HTTP server on localhost that answers the calls the app makes, from the data folder
 * (stubs/server/data: backend.properties and files/) and from what the app sends. It keeps a
 * record of every request it receives, for tests to read.
 *
 * Start from the project root: java -cp <classes> backend.BackendServer [port]   (default 18765)
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

/**
 * Reads backend.properties when constructed, turning each user.<uid>.sign key and its phone and
 * count keys into a user and each page.<name> key ("title|text") into a page. It then serves HTTP
 * on the loopback address through an eight-thread pool. Each request has its query and its
 * url-encoded or multipart form parsed and is added to the received list, which the received()
 * methods copy, before route picks a JSON answer, a file from files/ or the temporary upload
 * folder, a generated HTML page, or a 404 by method and path. Users, device ids and the upload
 * counter are changed only while holding the server's lock. Logins answer a "uid,sign" string that
 * later calls send back as prv_sign, and stop() shuts the server and deletes the upload folder.
 */
public final class BackendServer {

    public static final int DEFAULT_PORT = 18765;
    public static final String DEFAULT_DATA_DIR = "stubs/server/data";

    private static final String JSON = "application/json; charset=utf-8";

    private static final class User {
        String uid;
        String sign;
        String phone;
        int imNums;
        int teamNums;
        int orderNums;
    }

    private final HttpServer server;
    private final ExecutorService pool;
    private final Path filesDir;
    private final Path uploadDir;
    private final Properties data;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String[]> pages = new LinkedHashMap<>();
    private final Set<Integer> devuids = new HashSet<>();
    private final Set<Integer> chluids = new HashSet<>();
    private int nextDevuid;
    private int nextChluid;
    private int uploadCount;
    private final List<Request> received = new CopyOnWriteArrayList<>();
    private volatile boolean printRequests;

    public static BackendServer start(int port) throws IOException {
        return start(port, Paths.get(DEFAULT_DATA_DIR));
    }

    public static BackendServer start(int port, Path dataDir) throws IOException {
        return new BackendServer(port, dataDir);
    }

    private BackendServer(int port, Path dataDir) throws IOException {
        data = new Properties();
        try (Reader r = new InputStreamReader(Files.newInputStream(dataDir.resolve("backend.properties")), StandardCharsets.UTF_8)) {
            data.load(r);
        }
        for (String key : data.stringPropertyNames()) {
            if (key.startsWith("user.") && key.endsWith(".sign")) {
                String uid = key.substring(5, key.length() - 5);
                User u = new User();
                u.uid = uid;
                u.sign = data.getProperty(key).trim();
                u.phone = data.getProperty("user." + uid + ".phone", "").trim();
                u.imNums = intProp("user." + uid + ".imNums");
                u.teamNums = intProp("user." + uid + ".teamNums");
                u.orderNums = intProp("user." + uid + ".orderNums");
                users.put(uid, u);
            } else if (key.startsWith("page.")) {
                String value = data.getProperty(key);
                int bar = value.indexOf('|');
                pages.put(key.substring(5), bar < 0 ? new String[] {value, ""}
                        : new String[] {value.substring(0, bar).trim(), value.substring(bar + 1).trim()});
            }
        }
        nextDevuid = intProp("device.firstDevuid");
        nextChluid = intProp("device.firstChluid");
        filesDir = dataDir.resolve("files");
        uploadDir = Files.createTempDirectory("backend-uploads-");

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(8);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
        try (Stream<Path> s = Files.walk(uploadDir)) {
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
        }
    }

    /** "http://localhost:PORT/" */
    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /** Every request received so far, in order. */
    public List<Request> received() {
        return new ArrayList<>(received);
    }

    /** The requests received for a path ("pvuv/check_device.do"; a leading "/" is ignored). */
    public List<Request> received(String path) {
        String p = path.startsWith("/") ? path.substring(1) : path;
        List<Request> out = new ArrayList<>();
        for (Request r : received) {
            if (r.path.equals(p)) {
                out.add(r);
            }
        }
        return out;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        BackendServer s = start(port);
        s.printRequests = true;
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("Backend stand-in at " + s.baseUrl() + " (data " + Paths.get(DEFAULT_DATA_DIR).toAbsolutePath() + ")");
    }

    // ---- requests ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod().toUpperCase();
            String path = ex.getRequestURI().getPath();
            while (path.startsWith("/")) {
                path = path.substring(1);
            }
            Map<String, String> query = new LinkedHashMap<>();
            parseUrlEncoded(ex.getRequestURI().getRawQuery(), query);

            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> form = new LinkedHashMap<>();
            List<String> fileNames = new ArrayList<>();
            List<Multipart.Part> fileParts = new ArrayList<>();
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            String boundary = Multipart.boundary(contentType);
            if (boundary != null) {
                for (Multipart.Part part : Multipart.parse(body, boundary)) {
                    if (part.filename == null) {
                        form.put(part.name, new String(part.data, StandardCharsets.UTF_8));
                    } else {
                        fileNames.add(part.filename);
                        fileParts.add(part);
                    }
                }
            } else if (contentType == null || contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
                parseUrlEncoded(new String(body, StandardCharsets.ISO_8859_1), form);
            }

            Request req = new Request(method, path, query, form, fileNames);
            received.add(req);
            if (printRequests) {
                System.out.println(req);
            }
            route(ex, req, fileParts);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", "server error".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, Request req, List<Multipart.Part> fileParts) throws IOException {
        boolean get = req.method.equals("GET");
        boolean post = req.method.equals("POST");
        String p = req.path;
        if (get && p.equals("iploc/checkWelcome")) {
            sendJson(ex, obj("showGuide", bool("config.showGuide"),
                    "welUrl", baseUrl() + "files/" + data.getProperty("config.welcomeFile")));
        } else if (get && p.equals("bind/getLoginInfoConfig")) {
            sendJson(ex, obj("status", true, "info", obj(
                    "alySecretInfo", data.getProperty("config.alySecretInfo", ""),
                    "openOneKeyLogin", bool("config.openOneKeyLogin"),
                    "wxAppId", data.getProperty("config.wxAppId", ""),
                    "openWxLogin", bool("config.openWxLogin"))));
        } else if (get && p.equals("bind/oneKeyLogin")) {
            sendJson(ex, oneKeyLogin(req));
        } else if (post && p.equals("pvuv/check_device.do")) {
            sendJson(ex, checkDevice(req));
        } else if (get && (p.equals("pvuv/syncUserLoc.do") || p.equals("pvuv/bind_push"))) {
            sendJson(ex, obj("status", true));
        } else if (get && p.equals("im/getAllLettersNo.do")) {
            User u = userBySign(req.param("prv_sign"));
            sendJson(ex, u == null ? obj("status", false)
                    : obj("imNums", u.imNums, "teamNums", u.teamNums, "orderNums", u.orderNums));
        } else if (get && p.equals("iploc/getNewVersion")) {
            int latest = intProp("version.vncode");
            int have = parseInt(req.param("vncode"));
            sendJson(ex, obj("vncode", latest,
                    "updatetype", intProp("version.updatetype"),
                    "is_update", latest > have ? 1 : 0,
                    "click_url", baseUrl() + "files/" + data.getProperty("version.apkFile"),
                    "title", data.getProperty("version.title", ""),
                    "content", data.getProperty("version.content", ""),
                    "leftBtn", data.getProperty("version.leftBtn", ""),
                    "rightBtn", data.getProperty("version.rightBtn", ""),
                    "diff_days", intProp("version.diff_days")));
        } else if (get && p.startsWith("upload/files/")) {
            sendFile(ex, uploadDir, p.substring("upload/files/".length()));
        } else if (post && p.startsWith("upload/")) {
            sendJson(ex, storeUploads(fileParts));
        } else if (get && p.startsWith("files/")) {
            sendFile(ex, filesDir, p.substring("files/".length()));
        } else if (get && pages.containsKey(p)) {
            String[] page = pages.get(p);
            String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + escapeHtml(page[0])
                    + "</title></head>\n<body><h1>" + escapeHtml(page[0]) + "</h1>\n<p>" + escapeHtml(page[1])
                    + "</p></body></html>\n";
            send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The carrier stand-in's token is the phone number. */
    private synchronized Map<String, Object> oneKeyLogin(Request req) {
        String phone = req.param("accessToken");
        phone = phone == null ? "" : phone.trim();
        User user = null;
        if ("2".equals(req.param("type")) && !phone.isEmpty()) {
            User bindTo = users.get(req.param("bindUid"));
            if (bindTo != null) {
                for (User other : users.values()) {
                    if (phone.equals(other.phone)) {
                        other.phone = "";
                    }
                }
                bindTo.phone = phone;
                user = bindTo;
            }
        }
        if (user == null && !phone.isEmpty()) {
            for (User u : users.values()) {
                if (phone.equals(u.phone)) {
                    user = u;
                }
            }
        }
        if (user == null) {
            return obj("status", false, "msg", "手机号" + phone + "尚未注册");
        }
        return obj("status", true, "prvSign", user.uid + "," + user.sign, "uid", uidValue(user.uid));
    }

    /** devuid/chluid of 0 or not issued here get new ids; known ones are kept. */
    private synchronized Map<String, Object> checkDevice(Request req) {
        if (req.form.containsKey("uid") || req.form.containsKey("url")) {
            return obj("status", true); // the follow-up report: recorded only
        }
        int devuid = parseInt(req.form.get("devuid"));
        int chluid = parseInt(req.form.get("chluid"));
        boolean isNew = false;
        if (!devuids.contains(devuid)) {
            devuid = nextDevuid++;
            devuids.add(devuid);
            isNew = true;
        }
        if (!chluids.contains(chluid)) {
            chluid = nextChluid++;
            chluids.add(chluid);
            isNew = true;
        }
        return obj("id", devuid, "chluid", chluid, "isNewAct", isNew);
    }

    private synchronized User userBySign(String prvSign) {
        if (prvSign == null) {
            return null;
        }
        int comma = prvSign.indexOf(',');
        if (comma < 0) {
            return null;
        }
        User u = users.get(prvSign.substring(0, comma).trim());
        return u != null && u.sign.equals(prvSign.substring(comma + 1).trim()) ? u : null;
    }

    private Map<String, Object> storeUploads(List<Multipart.Part> parts) throws IOException {
        List<Object> files = new ArrayList<>();
        for (Multipart.Part part : parts) {
            if (!"img[]".equals(part.name)) {
                continue;
            }
            String stored;
            synchronized (this) {
                stored = (++uploadCount) + "_" + safeName(part.filename);
            }
            Files.write(uploadDir.resolve(stored), part.data);
            files.add(obj("name", part.filename, "url", baseUrl() + "upload/files/" + stored, "size", part.data.length));
        }
        return files.isEmpty() ? obj("status", false) : obj("status", true, "files", files);
    }

    // ---- responses ----

    private void sendFile(HttpExchange ex, Path dir, String name) throws IOException {
        Path f = dir.resolve(name).normalize();
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || !f.startsWith(dir.normalize())
                || !Files.isRegularFile(f)) {
            send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, fileType(name), Files.readAllBytes(f));
    }

    private static String fileType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (n.endsWith(".htm") || n.endsWith(".html")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }

    private static void sendJson(HttpExchange ex, Object value) throws IOException {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, value);
        send(ex, 200, JSON, sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    // ---- small helpers: JSON writer, parsing ----

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static void writeJson(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                writeJson(sb, String.valueOf(e.getKey()));
                sb.append(':');
                writeJson(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object item : (List<?>) v) {
                if (!first) sb.append(',');
                first = false;
                writeJson(sb, item);
            }
            sb.append(']');
        } else {
            String s = v.toString();
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (c < 0x20) {
                            sb.append(String.format("\\u%04x", (int) c));
                        } else {
                            sb.append(c);
                        }
                }
            }
            sb.append('"');
        }
    }

    private static void parseUrlEncoded(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static int parseInt(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A numeric uid is answered as a number, any other as a string. */
    private static Object uidValue(String uid) {
        try {
            return Long.parseLong(uid);
        } catch (NumberFormatException e) {
            return uid;
        }
    }

    private int intProp(String key) {
        return parseInt(data.getProperty(key));
    }

    private boolean bool(String key) {
        return Boolean.parseBoolean(data.getProperty(key, "false").trim());
    }

    private static String safeName(String filename) {
        String n = filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);
        n = n.replaceAll("[^A-Za-z0-9._-]", "_");
        return n.isEmpty() || n.startsWith(".") ? "file" + n : n;
    }

    private static String escapeHtml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
