package localserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's servers, which can't be had: one small HTTP server on loopback that does
 * the work of each endpoint the app calls, on data it is given and data it is sent.
 * <ul>
 * <li>GET /metadata/clientconfig?name=N: the client configuration stored under N (putConfig), 404
 * without one.</li>
 * <li>POST /jobs/...: job targets. A form post must carry a known tokenUser and tokenPass (else the
 * failure marker), then a session token that this server issued (else "EncrytedToken~t" in the
 * Content-Type), and a nodeTime that is not ahead of the server's clock (else "Server-Client Date
 * Mismatch"); it is then stored and answered "success". A JSON post (or put) must carry a known
 * login token in Authorization (401) and a JSON body (400); it is stored and answered 201 (200 for
 * PUT).</li>
 * <li>POST /v1/uploadMultipleFiles/images: multipart "files" parts from a known login token, each
 * stored under /files/, answered with their addresses in order.</li>
 * <li>PUT /container/blob: the blob store. The SharedKey signature is checked against the
 * account's key and x-ms-date must be an HTTP date (else 403); the body is stored and answered 201
 * Created.</li>
 * <li>GET anything else: a stored file (uploaded, put or preloaded with putFile), else 404.</li>
 * </ul>
 */
public class LocalServer {

    /** How far a job's nodeTime may run ahead of this server's clock. */
    static final long CLOCK_TOLERANCE_MILLIS = 5 * 60 * 1000;

    private final HttpServer server;
    private final Map<String, String> configs = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String[]> users = new ConcurrentHashMap<>();
    private final Map<String, String> sessionTokens = new ConcurrentHashMap<>();
    private final Map<String, byte[]> accountKeys = new ConcurrentHashMap<>();
    /** What the job targets accepted: the form fields, or "body" for a JSON post. */
    public final List<Map<String, String>> submissions = Collections.synchronizedList(new ArrayList<>());

    private LocalServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on the loopback port given (0: any free port). */
    public static LocalServer start(int port) throws IOException {
        return new LocalServer(port);
    }

    public static void main(String[] args) throws IOException {
        LocalServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Local server on " + s.url("/"));
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    public void putConfig(String name, String json) {
        configs.put(name, json);
    }

    public void putFile(String path, byte[] content) {
        files.put(path, content);
    }

    public byte[] file(String path) {
        return files.get(path);
    }

    public void addUser(String userId, String password, String loginToken) {
        users.put(userId, new String[]{password, loginToken});
    }

    public void addAccount(String account, String base64Key) {
        accountKeys.put(account, Base64.getDecoder().decode(base64Key));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            byte[] body = readAll(ex.getRequestBody());
            if (path.equals("/metadata/clientconfig")) {
                String config = configs.get(query(ex).getOrDefault("name", ""));
                reply(ex, config == null ? 404 : 200, "application/json", config == null ? "" : config);
            } else if (path.startsWith("/jobs/") && isForm(ex)) {
                formPost(ex, new String(body, StandardCharsets.UTF_8));
            } else if (path.startsWith("/jobs/")) {
                jsonPost(ex, method, body);
            } else if (path.equals("/v1/uploadMultipleFiles/images") && method.equals("POST")) {
                imageUpload(ex, body);
            } else if (method.equals("PUT")) {
                putBlob(ex, path, body);
            } else {
                byte[] content = files.get(path);
                if (content == null) {
                    reply(ex, 404, "text/plain", "");
                } else {
                    ex.sendResponseHeaders(200, content.length);
                    ex.getResponseBody().write(content);
                }
            }
        } catch (Exception e) {
            reply(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void formPost(HttpExchange ex, String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String user = form.get("tokenUser");
        String[] account = user == null ? null : users.get(user);
        if (account == null || !account[0].equals(form.get("tokenPass"))) {
            reply(ex, 200, "text/plain;FAiLUreERrOR@@@@~~~~", "");
        } else if (form.get("token") == null || !user.equals(sessionTokens.get(form.get("token")))) {
            String token = UUID.randomUUID().toString();
            sessionTokens.put(token, user);
            reply(ex, 200, "text/plain;EncrytedToken~" + token + ";charset=UTF-8", "");
        } else if (Long.parseLong(form.getOrDefault("nodeTime", "0"))
                > System.currentTimeMillis() + CLOCK_TOLERANCE_MILLIS) {
            reply(ex, 200, "Server-Client Date Mismatch", "");
        } else {
            submissions.add(form);
            reply(ex, 200, "text/plain;success;charset=UTF-8", "");
        }
    }

    private void jsonPost(HttpExchange ex, String method, byte[] body) throws IOException {
        if (!knownLoginToken(ex)) {
            reply(ex, 401, "text/plain", "");
            return;
        }
        String text = new String(body, StandardCharsets.UTF_8);
        try {
            new JSONObject(text);
        } catch (Exception notAnObject) {
            try {
                new JSONArray(text);
            } catch (Exception notJson) {
                reply(ex, 400, "text/plain", "");
                return;
            }
        }
        Map<String, String> submission = new HashMap<>();
        submission.put("body", text);
        submissions.add(submission);
        reply(ex, method.equals("PUT") ? 200 : 201, "application/json", "{}");
    }

    private void imageUpload(HttpExchange ex, byte[] body) throws Exception {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (!knownLoginToken(ex) || type == null || !type.contains("boundary=")) {
            reply(ex, type == null || !type.contains("boundary=") ? 400 : 401, "text/plain", "");
            return;
        }
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0])
                .getBytes(StandardCharsets.ISO_8859_1);
        JSONArray answer = new JSONArray();
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int partStart = start + boundary.length + 2;
            int next = indexOf(body, boundary, partStart);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            String headers = new String(body, partStart, headerEnd - partStart, StandardCharsets.ISO_8859_1);
            if (headers.contains("name=\"files\"") && headers.contains("filename=\"")) {
                String name = headers.substring(headers.indexOf("filename=\"") + 10);
                name = name.substring(0, name.indexOf('"'));
                byte[] content = new byte[next - 2 - (headerEnd + 4)];
                System.arraycopy(body, headerEnd + 4, content, 0, content.length);
                String path = "/files/" + UUID.randomUUID() + "_" + name;
                files.put(path, content);
                JSONObject feature = new JSONObject().put("Uri", url(path));
                JSONObject inner = new JSONObject().put("features", new JSONArray().put(feature));
                answer.put(new JSONObject().put("body", inner.toString()));
            }
            start = next;
        }
        reply(ex, 200, "application/json", answer.toString());
    }

    private void putBlob(HttpExchange ex, String path, byte[] body) throws Exception {
        Headers h = ex.getRequestHeaders();
        String auth = h.getFirst("Authorization");
        String account = auth == null || !auth.startsWith("SharedKey ") || !auth.contains(":")
                ? null : auth.substring(10, auth.lastIndexOf(':'));
        byte[] key = account == null ? null : accountKeys.get(account);
        // Only the date's form is checked, and only x-ms-date; Azure Blob Storage also takes a
        // Date header and refuses a request dated more than 15 minutes from its clock.
        if (key == null || !isHttpDate(h.getFirst("x-ms-date"))) {
            reply(ex, 403, "text/plain", "");
            return;
        }
        // Signs exactly these three x-ms- headers and writes 0 for an empty body; Azure signs
        // every x-ms- header sent, and current versions sign an empty length for zero.
        String signed = "PUT\n\n\n" + body.length + "\n\n\n\n\n\n\n\n\n"
                + "x-ms-blob-type:" + h.getFirst("x-ms-blob-type") + "\nx-ms-date:" + h.getFirst("x-ms-date")
                + "\nx-ms-version:" + h.getFirst("x-ms-version") + "\n/" + account + path;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
        if (!auth.substring(auth.lastIndexOf(':') + 1).equals(expected)) {
            reply(ex, 403, "text/plain", "");
            return;
        }
        files.put(path, body);
        reply(ex, 201, "text/plain", "");
    }

    private static boolean isHttpDate(String value) {
        try {
            DateTimeFormatter.RFC_1123_DATE_TIME.parse(value);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private boolean knownLoginToken(HttpExchange ex) {
        String token = ex.getRequestHeaders().getFirst("Authorization");
        for (String[] account : users.values()) {
            if (account[1].equals(token)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isForm(HttpExchange ex) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        return type != null && type.startsWith("application/x-www-form-urlencoded");
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    private static void reply(HttpExchange ex, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
