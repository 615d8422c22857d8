/*
 * Stand-in for the diagnostics registry server, which can't be had here: a small HTTP server on the
 * JDK alone, on a loopback port, serving exactly the calls that RegistryProtocol builds and parses.
 * Nothing is approved by itself: the operator types on its standard input
 *   approve CODE [note]     deny CODE [note]
 * Start: java stubs/registry/standin/RegistryServer.java [port]   (port 8765 when left out)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RegistryServer {
    static final String APP_SLUG = "wifi-guard";
    static final String APPLICATION_ID = "com.drasano.autoturnwifi";
    static final String CAPABILITY = "diagnostics:write";
    static final long REQUEST_TTL_MS = 15L * 60_000L;
    static final int MAX_REPORT_BYTES = 256 * 1024;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    private final Map<String, Request> requests = new LinkedHashMap<>();
    /** apiSecret to clientId. */
    private final Map<String, String> clients = new LinkedHashMap<>();
    /** Each report accepted by /api/v1/diagnostics, as it came. */
    public final List<String> reports = Collections.synchronizedList(new ArrayList<>());

    private static final class Request {
        final String requestId = token(12);
        final String deviceCode = token(4).toUpperCase() + "-" + token(4).toUpperCase();
        final String pollSecret = token(24);
        final long expiresAt = System.currentTimeMillis() + REQUEST_TTL_MS;
        String status = "pending";
        String note = "";
    }

    public RegistryServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
    }

    public static void main(String[] args) throws IOException {
        RegistryServer registry = new RegistryServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        registry.server.start();
        System.out.println("registry stand-in on " + registry.site());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            System.out.println(registry.command(line));
        }
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String site() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** An operator's line: approve CODE [note] or deny CODE [note]. */
    public synchronized String command(String line) {
        String[] words = line.trim().split("\\s+", 3);
        if (words.length < 2 || !(words[0].equals("approve") || words[0].equals("deny"))) {
            return "usage: approve CODE [note] | deny CODE [note]";
        }
        for (Request request : requests.values()) {
            if (!request.deviceCode.equalsIgnoreCase(words[1])) continue;
            if (!request.status.equals("pending") || expired(request)) return words[1] + " is not pending";
            request.status = words[0].equals("approve") ? "approved" : "denied";
            request.note = words.length > 2 ? words[2] : "";
            return words[1] + " " + request.status;
        }
        return "no device code " + words[1];
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        byte[] raw = exchange.getRequestBody().readAllBytes();
        String bearer = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"))
                .replaceFirst("^Bearer ", "");
        try {
            if (method.equals("POST") && path.equals("/api/register")) {
                register(exchange, (Map<?, ?>) Json.parse(new String(raw, StandardCharsets.UTF_8)));
            } else if (method.equals("GET") && path.equals("/api/register/status")) {
                String query = String.valueOf(exchange.getRequestURI().getQuery());
                Request request = authorized(query.replaceFirst("^requestId=", ""), bearer);
                if (request == null) {
                    error(exchange, 401, "unauthorized", "unknown request or poll secret");
                    return;
                }
                String status = request.status.equals("pending") && expired(request) ? "expired" : request.status;
                send(exchange, 200, "{\"status\":" + Json.quote(status) + ",\"note\":" + Json.quote(request.note) + "}");
            } else if (method.equals("POST") && path.equals("/api/register/redeem")) {
                Map<?, ?> body = (Map<?, ?>) Json.parse(new String(raw, StandardCharsets.UTF_8));
                redeem(exchange, authorized(String.valueOf(body.get("requestId")), bearer));
            } else if (method.equals("POST") && path.equals("/api/v1/diagnostics")) {
                if (!clients.containsKey(bearer)) {
                    error(exchange, 401, "unauthorized", "unknown api secret");
                } else if (raw.length > MAX_REPORT_BYTES) {
                    error(exchange, 413, "report_too_large", "report over " + MAX_REPORT_BYTES + " bytes");
                } else {
                    String text = new String(raw, StandardCharsets.UTF_8);
                    int fields = ((Map<?, ?>) ((Map<?, ?>) Json.parse(text)).get("report")).size();
                    reports.add(text);
                    System.out.println("report from " + clients.get(bearer) + ": " + text);
                    send(exchange, 202, "{\"accepted\":" + fields + "}");
                }
            } else {
                error(exchange, 404, "not_found", method + " " + path);
            }
        } catch (RuntimeException malformed) {
            error(exchange, 400, "bad_request", "body is not the expected JSON");
        }
    }

    private void register(HttpExchange exchange, Map<?, ?> body) throws IOException {
        if (!APP_SLUG.equals(body.get("appSlug"))) {
            error(exchange, 400, "unknown_app", "unknown app " + body.get("appSlug"));
            return;
        }
        if (!APPLICATION_ID.equals(body.get("applicationId"))) {
            error(exchange, 400, "application_id_mismatch", "application id " + body.get("applicationId"));
            return;
        }
        for (Object capability : (List<?>) body.get("capabilities")) {
            if (!CAPABILITY.equals(capability)) {
                error(exchange, 400, "unknown_capability", "capability " + capability);
                return;
            }
        }
        Request request = new Request();
        requests.put(request.requestId, request);
        System.out.println("device code " + request.deviceCode + " waits (installId " + body.get("installId")
                + ", version " + body.get("appVersion") + "): approve " + request.deviceCode + " [note] | deny "
                + request.deviceCode + " [note]");
        send(exchange, 201, "{\"requestId\":" + Json.quote(request.requestId)
                + ",\"deviceCode\":" + Json.quote(request.deviceCode)
                + ",\"pollSecret\":" + Json.quote(request.pollSecret)
                + ",\"expiresAt\":" + Json.quote(Instant.ofEpochMilli(request.expiresAt).toString()) + "}");
    }

    private void redeem(HttpExchange exchange, Request request) throws IOException {
        if (request == null) {
            error(exchange, 401, "unauthorized", "unknown request or poll secret");
        } else if (request.status.equals("redeemed")) {
            error(exchange, 409, "already_redeemed", "already redeemed");
        } else if (request.status.equals("denied")) {
            error(exchange, 403, "denied", request.note);
        } else if (expired(request)) {
            error(exchange, 410, "redemption_expired", "request expired");
        } else if (!request.status.equals("approved")) {
            error(exchange, 409, "not_approved", "not approved yet");
        } else {
            request.status = "redeemed";
            String clientId = "client-" + token(8);
            String apiSecret = token(32);
            clients.put(apiSecret, clientId);
            System.out.println("credential " + clientId + " issued for " + request.deviceCode);
            send(exchange, 200, "{\"clientId\":" + Json.quote(clientId) + ",\"apiSecret\":" + Json.quote(apiSecret)
                    + ",\"capabilities\":[" + Json.quote(CAPABILITY) + "]}");
        }
    }

    private Request authorized(String requestId, String pollSecret) {
        Request request = requests.get(requestId);
        return request != null && request.pollSecret.equals(pollSecret) ? request : null;
    }

    private static boolean expired(Request request) {
        return System.currentTimeMillis() >= request.expiresAt;
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        send(exchange, status, "{\"error\":{\"code\":" + Json.quote(code) + ",\"message\":" + Json.quote(message) + "}}");
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String token(int length) {
        String alphabet = "abcdefghjkmnpqrstuvwxyz23456789";
        StringBuilder out = new StringBuilder(length);
        for (int i = 0; i < length; i++) out.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return out.toString();
    }

    /** Just enough JSON for the request bodies: objects, arrays, strings, numbers, true, false, null. */
    static final class Json {
        private final String text;
        private int at;

        private Json(String text) {
            this.text = text;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.space();
            if (json.at != text.length()) throw new IllegalArgumentException("trailing text");
            return value;
        }

        static String quote(String value) {
            StringBuilder out = new StringBuilder("\"");
            for (char ch : value.toCharArray()) {
                if (ch == '"' || ch == '\\') out.append('\\').append(ch);
                else if (ch < 0x20) out.append(String.format("\\u%04x", (int) ch));
                else out.append(ch);
            }
            return out.append('"').toString();
        }

        private Object value() {
            space();
            char ch = text.charAt(at);
            if (ch == '{') {
                Map<String, Object> object = new LinkedHashMap<>();
                at++;
                space();
                if (text.charAt(at) == '}') {
                    at++;
                    return object;
                }
                do {
                    space();
                    String key = string();
                    space();
                    expect(':');
                    object.put(key, value());
                    space();
                } while (text.charAt(at++) == ',');
                if (text.charAt(at - 1) != '}') throw new IllegalArgumentException("expected }");
                return object;
            }
            if (ch == '[') {
                List<Object> array = new ArrayList<>();
                at++;
                space();
                if (text.charAt(at) == ']') {
                    at++;
                    return array;
                }
                do {
                    array.add(value());
                    space();
                } while (text.charAt(at++) == ',');
                if (text.charAt(at - 1) != ']') throw new IllegalArgumentException("expected ]");
                return array;
            }
            if (ch == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
            return Double.valueOf(text.substring(start, at));
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            for (char ch; (ch = text.charAt(at++)) != '"'; ) {
                if (ch != '\\') {
                    out.append(ch);
                    continue;
                }
                char escaped = text.charAt(at++);
                switch (escaped) {
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'u':
                        out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                        at += 4;
                        break;
                    default: out.append(escaped);
                }
            }
            return out.toString();
        }

        private void expect(char ch) {
            if (text.charAt(at++) != ch) throw new IllegalArgumentException("expected " + ch);
        }

        private void space() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }
    }
}
