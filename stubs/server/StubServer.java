// Stand-in for the app's web server: not the real service; a small working replacement on loopback
// that answers the requests the app sends (ids, verify, key, resign, status, ping, log, billing,
// uploads), computes each answer from what it was sent and keeps, and records everything it received.
package server;

import com.elladex.web.ServerConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stub of the app's server: POST JSON -> JSON under /api/, multipart uploads, 404 for anything else.
 */
public class StubServer {
    /** Port of the app's base URL string resource (http://localhost:18080/). */
    public static final int DEFAULT_PORT = 18080;

    /** Every request received, in order: {path with query, body text (multipart: a summary)}. */
    public final List<String[]> received = Collections.synchronizedList(new ArrayList<String[]>());
    /** Issued unique ids: uniqueId -> {device, deviceToken}. */
    public final Map<String, String[]> issued = Collections.synchronizedMap(new LinkedHashMap<String, String[]>());
    /** Referrers stored by /api/ping: deviceToken -> referrer. */
    public final Map<String, String> referrers = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /** Error logs kept by /api/log. */
    public final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
    /** Uploads kept: accepted /api/report and /api/chat files, and every other multipart form. */
    public final List<Upload> uploads = Collections.synchronizedList(new ArrayList<Upload>());
    /** Purchases recorded by /api/sync: hash -> purchase. */
    public final Map<String, Purchase> purchases = Collections.synchronizedMap(new LinkedHashMap<String, Purchase>());
    /** The allowed URL patterns /api/status answers with. */
    public final List<String> patterns;
    /** The product lists /api/status answers with, by name ("subscriptions", "monthlyProducList", "premiumProductList"). */
    public final Map<String, List<String>> productLists = new LinkedHashMap<String, List<String>>();

    private final HttpServer server;

    /** One purchase the server knows of: product, order id and token (null when not sent), paid once verified. */
    public static final class Purchase {
        public final String productId;
        public String orderId, token;
        public boolean paid;

        Purchase(String productId) { this.productId = productId; }
    }

    /** One multipart form received: path with query, text fields, and the file part (nulls without one). */
    public static final class Upload {
        public final String path;
        public final Map<String, String> fields = new LinkedHashMap<String, String>();
        public String fileField, fileName;
        public byte[] file;

        Upload(String path) { this.path = path; }

        @Override
        public String toString() {
            return "multipart " + fields + (file == null ? "" : " file " + fileField + "=" + fileName + " (" + file.length + " bytes)");
        }
    }

    /**
     * Creates the server on loopback at port (0: any free one) answering status with these patterns;
     * an argument "name=id,id" for one of the product lists' names gives that list instead.
     */
    public StubServer(int port, String... allowedPatterns) throws IOException {
        ServerConfig.loadKeys();
        List<String> given = new ArrayList<String>();
        for (String a : allowedPatterns) {
            String name = a.substring(0, Math.max(a.indexOf('='), 0));
            if (Arrays.asList("subscriptions", "monthlyProducList", "premiumProductList").contains(name)) {
                productLists.put(name, Arrays.asList(a.substring(name.length() + 1).split(",")));
            } else {
                given.add(a);
            }
        }
        patterns = Collections.unmodifiableList(given);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } finally {
                ex.close();
            }
        });
    }

    /** Starts answering. */
    public void start() { server.start(); }

    /** Stops at once. */
    public void stop() { server.stop(0); }

    /** The port it listens on. */
    public int port() { return server.getAddress().getPort(); }

    /** Runs the server: args[0] the port (default 18080), the rest the allowed URL patterns and product lists. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StubServer s = new StubServer(port, args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[0]);
        s.start();
        System.out.println("StubServer listening on http://localhost:" + s.port() + "/");
    }

    /** Reads one request, records it, prints it and sends the answer. */
    private void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String uri = ex.getRequestURI().toString(), path = ex.getRequestURI().getPath();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        boolean post = "POST".equals(ex.getRequestMethod()), form = type.toLowerCase().startsWith("multipart/form-data");
        Upload u = form ? parseMultipart(uri, type, body) : null;
        String text = form ? u.toString() : new String(body, StandardCharsets.UTF_8);
        int code = 200;
        Object answer = null;
        synchronized (this) {
            received.add(new String[]{uri, text});
            if (post && form && (path.equals("/api/report") || path.equals("/api/chat"))) {
                code = upload(u);
                answer = code == 400 ? obj("response", code) : obj("response", code, "size", u.file.length);
            } else if (post && form) {
                uploads.add(u);
                answer = formPage(u);
            } else if (post) {
                answer = answer(path, parseObject(text));
            }
        }
        code = answer == null ? 404 : code;
        String reply = answer == null ? "" : answer instanceof String ? (String) answer : Json.write(answer);
        System.out.println(ex.getRequestMethod() + " " + uri + " " + text + " -> " + code + " " + reply);
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (answer instanceof String ? "text/html" : "application/json") + "; charset=UTF-8");
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        if (out.length > 0) ex.getResponseBody().write(out);
    }

    /** The JSON answer of a JSON request to path, or null for an unknown path. */
    private Object answer(String path, Map<?, ?> m) {
        String device = str(m, "device"), token = str(m, "deviceToken"), id = str(m, "uniqueId");
        String hash = str(m, "hash"), product = str(m, "product_id");
        Purchase p = hash == null ? null : purchases.get(hash);
        switch (path) {
            case "/api/unique":
                if (device == null) return obj("response", 1);
                for (Map.Entry<String, String[]> e : issued.entrySet()) {
                    if (e.getValue()[0].equals(device) && e.getValue()[1].equals(String.valueOf(token))) {
                        return obj("uniqueId", e.getKey());
                    }
                }
                id = UUID.nameUUIDFromBytes((device + "\n" + token + "\n" + issued.size()).getBytes(StandardCharsets.UTF_8))
                        .toString().replace("-", "").substring(0, 16);
                issued.put(id, new String[]{device, String.valueOf(token)});
                return obj("uniqueId", id);
            case "/api/verify":
                return obj("response", id != null && issued.containsKey(id) && issued.get(id)[0].equals(device) ? 0 : 1);
            case "/api/key":
                return obj("response", 1);
            case "/api/resign":
                for (String[] d : issued.values()) {
                    if (d[0].equals(device)) return obj("isResigned", true);
                }
                return obj("isResigned", false);
            case "/api/status":
                boolean known = id != null && issued.containsKey(id);
                Map<String, Object> status = obj("response", known ? 0 : 1, "patterns", known ? patterns : new ArrayList<Object>());
                if (known) status.putAll(productLists);
                return status;
            case "/api/ping":
                for (String[] d : issued.values()) {
                    if (token != null && d[1].equals(token)) {
                        referrers.put(token, str(m, "referrer"));
                        return obj("response", 0);
                    }
                }
                return obj("response", 1);
            case "/api/log":
                String log = str(m, "log");
                if (log == null) return obj("response", 1);
                logs.add(log);
                return obj("response", 0);
            case "/api/sync":
                if (hash == null || product == null) return obj("ERR", 20);
                if (p == null || !p.productId.equals(product)) purchases.put(hash, p = new Purchase(product));
                if (str(m, "order_id") != null) p.orderId = str(m, "order_id");
                return obj("status", 0);
            case "/api/purchase":
                if (p == null || !p.productId.equals(product)) return obj("ERR", 50);
                Map<?, ?> r = decodeReceipt(m.get("receipt"));
                Object data = r.get("purchase_data");
                if (!(data instanceof String) || !((String) data).contains(product)
                        || !r.containsKey("signature") || !r.containsKey("timestamp")) {
                    return obj("ERR", 30);
                }
                Map<?, ?> d = parseObject((String) data);
                p.paid = true;
                p.token = str(d, "token") != null ? str(d, "token") : str(d, "purchaseToken");
                return obj("status", 0);
            case "/api/query":
                return p == null ? obj("ERR", 20) : obj("status", p.paid ? 0 : 1);
            case "/api/membership":
                if (!(m.get("receipt") instanceof List)) return obj("ERR", 20);
                Map<String, Object> states = new LinkedHashMap<String, Object>();
                boolean all = true;
                for (Object o : (List<?>) m.get("receipt")) {
                    Map<?, ?> rec = decodeReceipt(o);
                    String state = !(rec.get("purchase_data") instanceof String) ? "e"
                            : knownToken((String) rec.get("purchase_data")) ? "0" : "1";
                    all &= state.equals("0");
                    states.put(String.valueOf(states.size()), state);
                }
                return obj("status", all ? "0" : Json.write(states));
            default:
                return null;
        }
    }

    /** Keeps an accepted image upload; answers 201, 413 (over MAX_FILE_SIZE) or 400 (no file). */
    private int upload(Upload u) {
        if (u.file == null) return 400;
        try {
            if (u.fields.containsKey("MAX_FILE_SIZE") && u.file.length > Long.parseLong(u.fields.get("MAX_FILE_SIZE").trim())) {
                return 413;
            }
        } catch (NumberFormatException e) {
            // no usable limit
        }
        uploads.add(u);
        return 201;
    }

    /** The HTML page listing a received form. */
    private static String formPage(Upload u) {
        StringBuilder b = new StringBuilder("<html><body><h1>Received</h1><ul>");
        for (Map.Entry<String, String> e : u.fields.entrySet()) {
            b.append("<li>").append(html(e.getKey())).append(": ").append(html(e.getValue())).append("</li>");
        }
        if (u.file != null) {
            b.append("<li>file ").append(html(u.fileField)).append(": ").append(html(u.fileName))
                    .append(" (").append(u.file.length).append(" bytes)</li>");
        }
        return b.append("</ul></body></html>").toString();
    }

    /** Whether a purchase verified as paid carries this token. */
    private boolean knownToken(String token) {
        for (Purchase p : purchases.values()) {
            if (p.paid && token.equals(p.token)) return true;
        }
        return false;
    }

    /** The JSON object in a Base64 AES receipt; empty when it does not decode. */
    private static Map<?, ?> decodeReceipt(Object receipt) {
        try {
            return parseObject(new String(cipher(Cipher.DECRYPT_MODE).doFinal(
                    Base64.getMimeDecoder().decode(String.valueOf(receipt))), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new LinkedHashMap<String, Object>();
        }
    }

    /** The JSON object in text; empty when text is no JSON object. */
    private static Map<?, ?> parseObject(String text) {
        try {
            Object o = Json.parse(text);
            if (o instanceof Map) return (Map<?, ?>) o;
        } catch (RuntimeException e) {
            // not JSON: read as an empty object
        }
        return new LinkedHashMap<String, Object>();
    }

    /** Base64 (no line breaks) of the AES encryption of text with ServerConfig's key: a receipt, as the app writes it. */
    public static String encrypt(String text) throws Exception {
        ServerConfig.loadKeys();
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** AES/CBC/PKCS5Padding with ServerConfig.salt (key) and ServerConfig.iv. */
    private static Cipher cipher(int mode) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(ServerConfig.salt, "AES"), new IvParameterSpec(ServerConfig.iv));
        return c;
    }

    /** Parses a multipart/form-data body: text fields and one file part. */
    private static Upload parseMultipart(String path, String type, byte[] body) {
        Upload u = new Upload(path);
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!b.find()) return u;
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + b.group(1)))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h), data = part.substring(h + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            String name = attr(head, "name"), file = attr(head, "filename");
            if (name == null) continue;
            if (file != null && !file.isEmpty()) {
                u.fileField = utf8(name);
                u.fileName = utf8(file);
                u.file = data.getBytes(StandardCharsets.ISO_8859_1);
            } else if (file == null) {
                u.fields.put(utf8(name), utf8(data));
            }
        }
        return u;
    }

    /** A quoted attribute (backslash escapes undone) of a part's Content-Disposition header, or null. */
    private static String attr(String head, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(head);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    /** Text read as ISO-8859-1 bytes, decoded as UTF-8. */
    private static String utf8(String latin1) {
        return new String(latin1.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A non-empty string value (numbers as text), or null. */
    private static String str(Map<?, ?> m, String key) {
        Object v = m.get(key);
        return v == null || String.valueOf(v).isEmpty() ? null : String.valueOf(v);
    }

    /** An ordered JSON object of key/value pairs. */
    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Minimal JSON: objects (LinkedHashMap), arrays (ArrayList), strings, numbers (Long/Double), booleans, null. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        /** Parses one JSON value; throws a RuntimeException on malformed text. */
        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.skip(' ');
            if (j.i != text.length()) throw new IllegalArgumentException("text after JSON value");
            return v;
        }

        /** Writes a value of the kinds parse gives (any Map, Collection, String, Number, Boolean, null). */
        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            if (v instanceof String) {
                for (char c : ((String) v).toCharArray()) {
                    b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                }
                return "\"" + b + "\"";
            } else if (v instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    b.append(b.length() == 0 ? "" : ",").append(write(String.valueOf(e.getKey()))).append(':').append(write(e.getValue()));
                }
                return "{" + b + "}";
            } else if (v instanceof Collection) {
                for (Object o : (Collection<?>) v) b.append(b.length() == 0 ? "" : ",").append(write(o));
                return "[" + b + "]";
            }
            return String.valueOf(v);
        }

        /** Skips white space, then c if it is next. */
        private boolean skip(char c) {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            return i < s.length() && s.charAt(i) == c && ++i > 0;
        }

        private void expect(char c) {
            if (!skip(c)) throw new IllegalArgumentException("expected " + c + " at " + i);
        }

        private Object value() {
            if (skip('{')) {
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                if (skip('}')) return m;
                do {
                    String k = string();
                    expect(':');
                    m.put(k, value());
                } while (skip(','));
                expect('}');
                return m;
            } else if (skip('[')) {
                List<Object> l = new ArrayList<Object>();
                if (skip(']')) return l;
                do l.add(value()); while (skip(','));
                expect(']');
                return l;
            } else if (i < s.length() && s.charAt(i) == '"') {
                return string();
            }
            for (Object[] w : new Object[][]{{"true", Boolean.TRUE}, {"false", Boolean.FALSE}, {"null", null}}) {
                if (s.startsWith((String) w[0], i) && (i += ((String) w[0]).length()) > 0) return w[1];
            }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(st, i);
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : Double.valueOf(n);
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                char e = c == '\\' ? s.charAt(i++) : 0;
                if (e == 'u' && (i += 4) > 0) b.append((char) Integer.parseInt(s.substring(i - 4, i), 16));
                else if (e != 0) b.append("bfnrt".indexOf(e) < 0 ? e : "\b\f\n\r\t".charAt("bfnrt".indexOf(e)));
                else b.append(c);
            }
            return b.toString();
        }
    }
}
