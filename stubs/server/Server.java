// Stand-in for every web server the app calls, on one HTTPS port of this machine (dispatch by the Host header):
//   content.example          the raw-file host of the catalog JSON files and the images and script zips they name:
//                            the files in stubs/content/, under the same URL paths
//   chat-db.example          the Firebase Realtime Database, in memory: REST on <path>.json (GET, PUT, POST with push
//                            keys, PATCH, DELETE; orderBy="$key"&limitToLast=N) and server-sent events (put, patch,
//                            keep-alive) for Accept: text/event-stream.
//   functions.example        the upload cloud function (POST /upload_file) and the files it stored (/files/<id>/<name>)
//   tenor.googleapis.com     the Tenor v2 GIF API (/v2/featured, /v2/search?q=) over the GIFs in stubs/gifs/
//   cdn.jsdelivr.net         the emoji image CDN (Twemoji): stubs/emoji.png for any emoji file (code points).png
// Run from the project root: java stubs/server/Server.java [port]   (port 443 by default; stubs/start-server.sh does it)
// Its key store is stubs/server.p12 (password changeit); clients trust stubs/truststore.jks and resolve the names
// with stubs/hosts. Plain JDK 17, no dependencies.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

@SuppressWarnings("unchecked")
public class Server {
    static final Path STUBS = Path.of(System.getProperty("stubs.dir", "stubs")).toAbsolutePath().normalize();
    static final String JSON = "application/json; charset=utf-8";

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(STUBS.resolve("server.p12"))) { keys.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool()); // event streams hold their thread
        server.createContext("/", Server::handle);
        server.start();
        System.out.println("stand-in listening on port " + port);
    }

    static void handle(HttpExchange ex) {
        String host = Objects.toString(ex.getRequestHeaders().getFirst("Host"), "").replaceFirst(":\\d+$", "");
        System.out.println(ex.getRequestMethod() + " " + host + ex.getRequestURI());
        try {
            switch (host) {
                case "content.example" -> content(ex);
                case "chat-db.example" -> database(ex);
                case "functions.example" -> functions(ex);
                case "tenor.googleapis.com" -> tenor(ex);
                case "cdn.jsdelivr.net" -> emoji(ex);
                default -> send(ex, 404, "text/plain", "unknown host " + host);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try { send(ex, 500, "text/plain", String.valueOf(e)); } catch (Exception ignored) { } // already answering
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head) ex.getResponseBody().write(body);
    }

    static void sendFile(HttpExchange ex, Path dir, String urlPath) throws IOException {
        Path file = dir.resolve(urlPath.replaceFirst("^/+", "")).normalize();
        if (!List.of("GET", "HEAD").contains(ex.getRequestMethod())) send(ex, 405, "text/plain", "405: Method Not Allowed");
        else if (!file.startsWith(dir) || !Files.isRegularFile(file)) send(ex, 404, "text/plain", "404: Not Found");
        else send(ex, 200, mime(file.getFileName().toString()), Files.readAllBytes(file));
    }

    static String mime(String name) {
        return switch (name.substring(name.lastIndexOf('.') + 1)) {
            case "json" -> JSON;
            case "png" -> "image/png";
            case "gif" -> "image/gif";
            case "zip" -> "application/zip";
            default -> "text/html; charset=utf-8"; // the pages without an extension
        };
    }

    static Map<String, String> query(URI uri) {
        Map<String, String> q = new HashMap<>();
        if (uri.getRawQuery() != null) for (String kv : uri.getRawQuery().split("&")) {
            int eq = kv.indexOf('=');
            q.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), UTF_8), eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), UTF_8));
        }
        return q;
    }

    // ---- content.example ----------------------------------------------------------------------------------------

    static void content(HttpExchange ex) throws IOException {
        sendFile(ex, STUBS.resolve("content"), ex.getRequestURI().getPath());
    }

    // ---- realtime database ----------------------------------------------------------------------------------------
    // One tree. Stored form: key-ordered maps (arrays become maps keyed "0", "1", ...), no nulls, no empty maps; null
    // stands for an absent value.

    static final Object LOCK = new Object();
    static Object root;
    static final List<Watch> watches = new CopyOnWriteArrayList<>();

    /** An open event stream on a path, with its limitToLast (or null); events wait in the queue for its thread. */
    record Watch(List<String> path, Integer limit, BlockingQueue<String> events) {
        void event(String type, String path, Object data) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("path", path);
            m.put("data", data);
            events.add("event: " + type + "\ndata: " + Json.write(m) + "\n\n");
        }
    }

    static void database(HttpExchange ex) throws IOException {
        String p = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        if (!p.endsWith(".json")) { send(ex, 404, JSON, error("Not found: paths end in .json")); return; }
        List<String> path = new ArrayList<>();
        for (String s : p.substring(0, p.length() - 5).split("/")) if (!s.isEmpty()) path.add(s);
        Map<String, String> q = query(ex.getRequestURI());
        String orderBy = q.get("orderBy");
        // Firebase also orders by "$value", "$priority" or a child key; here any orderBy but
        // "$key" gets a 400.
        if (orderBy != null && !orderBy.equals("\"$key\"")) { send(ex, 400, JSON, error("this stand-in orders by \"$key\" only")); return; }
        // Only limitToLast is read. limitToFirst, startAt, endAt and equalTo are ignored, and
        // without orderBy they draw no 400 as they do on Firebase. shallow and print are ignored
        // too, so print=silent still gets the full body, not Firebase's 204. No auth parameter or
        // security rule is checked.
        if (q.containsKey("limitToLast") && orderBy == null) {
            send(ex, 400, JSON, error("orderBy must be defined when other query parameters are defined")); return;
        }
        Integer limit = q.containsKey("limitToLast") ? Integer.valueOf(q.get("limitToLast")) : null;
        if (method.equals("GET") && Objects.toString(ex.getRequestHeaders().getFirst("Accept"), "").contains("text/event-stream")) {
            stream(ex, new Watch(path, limit, new LinkedBlockingQueue<>()));
            return;
        }
        Object body = null;
        if (List.of("PUT", "POST", "PATCH").contains(method)) {
            try { body = Json.parse(new String(ex.getRequestBody().readAllBytes(), UTF_8)); }
            catch (RuntimeException e) { send(ex, 400, JSON, error("Invalid data; couldn't parse JSON object, array, or value.")); return; }
            if (method.equals("PATCH") && !(body instanceof Map)) { send(ex, 400, JSON, error("Invalid data; PATCH takes an object.")); return; }
        }
        String out;
        synchronized (LOCK) {
            switch (method) {
                case "GET" -> out = Json.write(limited(get(path), limit));
                case "PUT" -> { write(path, false, body); out = Json.write(body); }
                case "PATCH" -> { write(path, true, body); out = Json.write(body); }
                case "DELETE" -> { write(path, false, null); out = "null"; }
                case "POST" -> {
                    String key = pushKey();
                    path.add(key);
                    write(path, false, body);
                    out = Json.write(Map.of("name", key));
                }
                default -> out = null;
            }
        }
        if (out == null) send(ex, 405, JSON, error("Method not allowed"));
        else send(ex, 200, JSON, out);
    }

    static String error(String message) { return Json.write(Map.of("error", message)); }

    static Object get(List<String> path) {
        Object node = root;
        for (String k : path) node = node instanceof Map<?, ?> m ? m.get(k) : null;
        return node;
    }

    /** The value at path with `value` put there; empty maps left behind are dropped. */
    static Object set(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        if (!(node instanceof Map) && value == null) return node; // nothing to delete below a leaf
        Map<String, Object> m = node instanceof Map ? (Map<String, Object>) node : new TreeMap<>(Server::compareKeys);
        Object child = set(m.get(path.get(i)), path, i + 1, value);
        if (child == null) m.remove(path.get(i)); else m.put(path.get(i), child);
        return m.isEmpty() ? null : m;
    }

    /** A fresh stored-form copy of a parsed or stored value. */
    static Object norm(Object v) {
        Map<String, Object> m = new TreeMap<>(Server::compareKeys);
        if (v instanceof List<?> l) {
            for (int i = 0; i < l.size(); i++) { Object c = norm(l.get(i)); if (c != null) m.put(String.valueOf(i), c); }
        } else if (v instanceof Map<?, ?> src) {
            src.forEach((k, x) -> { Object c = norm(x); if (c != null) m.put((String) k, c); });
        } else {
            return v;
        }
        return m.isEmpty() ? null : m;
    }

    /** Firebase's "$key" order: keys that are 32-bit integers first, by value, then the others as strings. */
    static int compareKeys(String a, String b) {
        Long x = intKey(a), y = intKey(b);
        if (x != null && y != null) return Long.compare(x, y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    }

    static Long intKey(String k) {
        if (!k.matches("-?(0|[1-9]\\d{0,9})")) return null;
        long n = Long.parseLong(k);
        return n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE ? n : null;
    }

    static Object limited(Object v, Integer limit) {
        if (limit == null || !(v instanceof TreeMap<?, ?> m)) return v;
        TreeMap<String, Object> last = new TreeMap<>(Server::compareKeys);
        for (var e : ((TreeMap<String, Object>) m).descendingMap().entrySet()) {
            if (last.size() >= limit) break;
            last.put(e.getKey(), e.getValue());
        }
        return last.isEmpty() ? null : last;
    }

    static Object view(Watch w) { return limited(get(w.path), w.limit); }

    static boolean isPrefix(List<String> a, List<String> b) { return a.size() <= b.size() && a.equals(b.subList(0, a.size())); }

    /** A put (data at path) or a patch (data's entries at path + key, keys may hold '/'); tells the watchers. */
    static void write(List<String> path, boolean patch, Object data) {
        synchronized (LOCK) {
            Map<Watch, Object> before = new HashMap<>();
            for (Watch w : watches) if (isPrefix(w.path, path) || isPrefix(path, w.path)) before.put(w, norm(view(w)));
            Object stored;
            if (patch) {
                Map<String, Object> children = new LinkedHashMap<>();
                ((Map<String, Object>) data).forEach((k, v) -> {
                    List<String> p = new ArrayList<>(path);
                    for (String s : k.split("/")) if (!s.isEmpty()) p.add(s);
                    Object value = norm(v);
                    children.put(k, value);
                    root = set(root, p, 0, value);
                });
                stored = children;
            } else {
                // Server values such as {".sv":"timestamp"} are stored as written, where Firebase
                // puts its own time in their place.
                stored = norm(data);
                root = set(root, path, 0, stored);
            }
            before.forEach((w, old) -> notify(w, old, path, patch, stored));
        }
    }

    static void notify(Watch w, Object old, List<String> path, boolean patch, Object data) {
        Object now = view(w);
        int depth = w.path.size();
        if (!isPrefix(w.path, path)) { // the change is above the watched path
            if (!Json.write(old).equals(Json.write(now))) w.event("put", "/", now);
        } else if (w.limit == null) { // at or below it: the change itself
            w.event(patch ? "patch" : "put", "/" + String.join("/", path.subList(depth, path.size())), data);
        } else if (path.size() == depth && !patch) {
            w.event("put", "/", now);
        } else { // a limited query: the children that left, came in, or changed
            Set<String> touched = new HashSet<>();
            if (path.size() > depth) touched.add(path.get(depth));
            else for (String k : ((Map<String, Object>) data).keySet()) touched.add(k.replaceFirst("^/+", "").split("/")[0]);
            Map<String, Object> o = old instanceof Map ? (Map<String, Object>) old : Map.of();
            Map<String, Object> n = now instanceof Map ? (Map<String, Object>) now : Map.of();
            for (String k : o.keySet()) if (!n.containsKey(k)) w.event("put", "/" + k, null);
            for (String k : n.keySet()) if (!o.containsKey(k) || touched.contains(k)) w.event("put", "/" + k, n.get(k));
        }
    }

    static void stream(HttpExchange ex, Watch w) throws IOException {
        synchronized (LOCK) {
            // Only put, patch and keep-alive events are ever sent here; Firebase's cancel and
            // auth_revoked events never come, since no rule or token is checked.
            w.event("put", "/", view(w));
            watches.add(w);
        }
        try {
            ex.getResponseHeaders().set("Content-Type", "text/event-stream");
            ex.getResponseHeaders().set("Cache-Control", "no-cache");
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            while (true) {
                String event = w.events.poll(25, TimeUnit.SECONDS);
                out.write((event != null ? event : "event: keep-alive\ndata: null\n\n").getBytes(UTF_8));
                out.flush();
            }
        } catch (IOException | InterruptedException e) { // the client has gone
        } finally {
            watches.remove(w);
        }
    }

    // Firebase push keys: 8 characters of milliseconds, then 12 random ones, counted up within the same millisecond.
    static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    static final int[] pushTail = new int[12];
    static final Random random = new SecureRandom();
    static long lastPush;

    static String pushKey() {
        long now = System.currentTimeMillis();
        if (now != lastPush) {
            for (int i = 0; i < 12; i++) pushTail[i] = random.nextInt(64);
            lastPush = now;
        } else {
            int i = 11;
            while (i >= 0 && pushTail[i] == 63) pushTail[i--] = 0;
            if (i >= 0) pushTail[i]++;
        }
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--, now /= 64) key[i] = PUSH_CHARS.charAt((int) (now % 64));
        for (int i = 0; i < 12; i++) key[8 + i] = PUSH_CHARS.charAt(pushTail[i]);
        return new String(key);
    }

    // ---- functions.example ----------------------------------------------------------------------------------------

    record StoredFile(String mime, byte[] bytes) {}
    static final Map<String, StoredFile> files = new ConcurrentHashMap<>(); // "<id>/<encoded name>"

    static void functions(HttpExchange ex) throws IOException {
        String p = ex.getRequestURI().getRawPath(), method = ex.getRequestMethod();
        if (p.equals("/upload_file")) {
            String name = ex.getRequestHeaders().getFirst("X-Filename"), mime = ex.getRequestHeaders().getFirst("X-Mime");
            if (!method.equals("POST")) send(ex, 405, JSON, error("POST only"));
            else if (name == null || name.isBlank() || name.contains("/")) send(ex, 400, JSON, error("X-Filename missing"));
            else {
                String id = UUID.randomUUID().toString().replace("-", "") + "/" + name; // the name comes URL-encoded
                files.put(id, new StoredFile(mime == null || mime.isBlank() ? "application/octet-stream" : mime, ex.getRequestBody().readAllBytes()));
                send(ex, 200, JSON, Json.write(Map.of("url", "https://functions.example/files/" + id)));
            }
            return;
        }
        StoredFile f = p.startsWith("/files/") ? files.get(p.substring(7)) : null;
        if (f == null || !List.of("GET", "HEAD").contains(method)) send(ex, 404, "text/plain", "404: Not Found");
        else send(ex, 200, f.mime, f.bytes);
    }

    // ---- tenor.googleapis.com ---------------------------------------------------------------------------------------

    static void tenor(HttpExchange ex) throws IOException {
        String p = ex.getRequestURI().getPath();
        Path dir = STUBS.resolve("gifs");
        if (p.startsWith("/gifs/")) { sendFile(ex, dir, p.substring(6)); return; }
        if (!p.equals("/v2/featured") && !p.equals("/v2/search")) { send(ex, 404, JSON, error("Not found")); return; }
        Map<String, String> q = query(ex.getRequestURI());
        // Tenor's key and pos parameters are ignored: a request without a key is served, the
        // results are the GIF files whose names contain the term, in name order, not Tenor's
        // ranking, and next is always empty, so there is never a second page.
        String term = p.equals("/v2/search") ? q.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT) : "";
        int limit = Integer.parseInt(q.getOrDefault("limit", "20"));
        List<Object> results = new ArrayList<>();
        List<String> names;
        try (var list = Files.list(dir)) { names = list.map(f -> f.getFileName().toString()).filter(n -> n.endsWith(".gif")).sorted().toList(); }
        for (String n : names) {
            String id = n.substring(0, n.length() - 4), url = "https://tenor.googleapis.com/gifs/" + n;
            if (results.size() < limit && id.toLowerCase(Locale.ROOT).contains(term))
                results.add(Map.of("id", id, "content_description", id,
                        "media_formats", Map.of("gif", Map.of("url", url), "tinygif", Map.of("url", url))));
        }
        send(ex, 200, JSON, Json.write(Map.of("results", results, "next", "")));
    }

    // ---- cdn.jsdelivr.net -------------------------------------------------------------------------------------------

    static void emoji(HttpExchange ex) throws IOException {
        // Every emoji file name gives the same picture, even for code points the CDN has no image
        // for and would answer with 404; the folders before the file name are not checked.
        if (ex.getRequestURI().getPath().matches("/.+/[0-9a-f]+(-[0-9a-f]+)*\\.png")) sendFile(ex, STUBS, "emoji.png");
        else send(ex, 404, "text/plain", "404: Not Found");
    }

    // ---- JSON: maps, lists, strings, numbers (Long or Double), booleans, null ------------------------------------------

    static final class Json {
        static final Pattern NUMBER = Pattern.compile("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?");
        final String s;
        int i;

        Json(String s) { this.s = s; }

        static Object parse(String s) {
            Json j = new Json(s);
            Object v = j.value();
            if (j.skip() != s.length()) throw j.fail();
            return v;
        }

        int skip() {
            while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++;
            return i;
        }

        RuntimeException fail() { return new IllegalArgumentException("bad JSON at " + i); }

        boolean eat(char c) {
            if (skip() < s.length() && s.charAt(i) == c) { i++; return true; }
            return false;
        }

        Object value() {
            if (eat('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do {
                    String k = string();
                    if (!eat(':')) throw fail();
                    m.put(k, value());
                } while (eat(','));
                if (!eat('}')) throw fail();
                return m;
            }
            if (eat('[')) {
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do l.add(value()); while (eat(','));
                if (!eat(']')) throw fail();
                return l;
            }
            if (skip() < s.length() && s.charAt(i) == '"') return string();
            for (String word : List.of("true", "false", "null")) {
                if (s.startsWith(word, i)) { i += word.length(); return word.equals("null") ? null : word.equals("true"); }
            }
            Matcher m = NUMBER.matcher(s).region(i, s.length());
            if (!m.lookingAt()) throw fail();
            i = m.end();
            return m.group().matches("-?\\d{1,18}") ? (Object) Long.valueOf(m.group()) : (Object) Double.valueOf(m.group());
        }

        String string() {
            if (skip() >= s.length() || s.charAt(i++) != '"') throw fail();
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                b.append(switch (e) {
                    case 'n' -> '\n';
                    case 't' -> '\t';
                    case 'r' -> '\r';
                    case 'b' -> '\b';
                    case 'f' -> '\f';
                    case 'u' -> { i += 4; yield (char) Integer.parseInt(s.substring(i - 4, i), 16); }
                    default -> e;
                });
            }
            return b.toString();
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(v, b);
            return b.toString();
        }

        static void write(Object v, StringBuilder b) {
            if (v instanceof Map<?, ?> m && arrayLike(m)) { // as Firebase shows objects keyed 0..n, mostly filled
                Object[] a = new Object[m.keySet().stream().mapToInt(k -> Integer.parseInt((String) k)).max().orElse(-1) + 1];
                m.forEach((k, x) -> a[Integer.parseInt((String) k)] = x);
                write(Arrays.asList(a), b);
            } else if (v instanceof Map<?, ?> m) {
                b.append('{');
                String sep = "";
                for (var e : m.entrySet()) {
                    b.append(sep);
                    sep = ",";
                    quote(e.getKey().toString(), b);
                    b.append(':');
                    write(e.getValue(), b);
                }
                b.append('}');
            } else if (v instanceof List<?> l) {
                b.append('[');
                for (int k = 0; k < l.size(); k++) { if (k > 0) b.append(','); write(l.get(k), b); }
                b.append(']');
            } else if (v instanceof String s) {
                quote(s, b);
            } else if (v instanceof Double d && d == Math.rint(d) && Math.abs(d) < 1e15) {
                b.append(d.longValue());
            } else {
                b.append(v); // other numbers, booleans, null
            }
        }

        static boolean arrayLike(Map<?, ?> m) {
            long max = -1;
            for (Object k : m.keySet()) {
                if (!k.toString().matches("0|[1-9]\\d{0,8}")) return false;
                max = Math.max(max, Long.parseLong(k.toString()));
            }
            return !m.isEmpty() && 2L * m.size() > max + 1;
        }

        static void quote(String s, StringBuilder b) {
            b.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}
