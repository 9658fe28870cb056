/*
 * Stand-in for the app's server (Global.server_url), which can't be had here. Written from what
 * the app sends and reads: POST /api/signup, POST /api/login and GET /hub. Users and the tokens it
 * issues live in memory. JDK only; run it alone with: java stubs/AppServer.java [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppServer {

    private static final Pattern JSON_PAIR = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final String JSON = "application/json; charset=utf-8";

    // the server's one dispatcher thread runs every handler, so plain maps do
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public AppServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/signup", ex -> answer(ex, 200, JSON, signup(jsonFields(ex))));
        server.createContext("/api/login", ex -> answer(ex, 200, JSON, login(jsonFields(ex))));
        server.createContext("/hub", this::hub);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        AppServer server = new AppServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("AppServer listening on http://127.0.0.1:" + server.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private String signup(Map<String, String> f) {
        String username = f.getOrDefault("username", "");
        String password = f.getOrDefault("password", "");
        if (!password.equals(f.get("password_confirmation"))) {
            return "{\"status\":\"error\",\"error\":\"Password and its confirmation differ\"}";
        }
        if (passwords.putIfAbsent(username, password) != null) {
            return "{\"status\":\"error\",\"error\":\"This user id is already taken\"}";
        }
        return "{\"status\":\"success\"}";
    }

    private String login(Map<String, String> f) {
        String username = f.getOrDefault("username", "");
        if (!passwords.containsKey(username) || !passwords.get(username).equals(f.get("password"))) {
            return "{\"error\":\"Wrong account or password\"}";
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        tokens.put(username, token);
        return "{\"token\":\"" + token + "\"}";
    }

    private void hub(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String username = q.get("username");
        String token = q.get("token");
        if (token == null || !token.equals(tokens.get(username))) {
            answer(ex, 401, "text/plain; charset=utf-8", "Not signed in");
            return;
        }
        String name = username.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        StringBuilder page = new StringBuilder("<!DOCTYPE html><html><body><p>Signed in as " + name + "</p>");
        for (String message : new String[]{"portrait", "landscape", "logout"}) {
            page.append("<button onclick=\"JSBridge.sendMessageToNative('").append(message).append("')\">")
                    .append(message).append("</button>");
        }
        page.append("<p><a href=\"fb://page\">Our page</a></p></body></html>");
        answer(ex, 200, "text/html; charset=utf-8", page.toString());
    }

    // the app sends flat JSON objects of strings
    private static Map<String, String> jsonFields(HttpExchange ex) throws IOException {
        Map<String, String> fields = new HashMap<>();
        Matcher m = JSON_PAIR.matcher(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        while (m.find()) {
            fields.put(unescape(m.group(1)), unescape(m.group(2)));
        }
        return fields;
    }

    private static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                c = s.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                    i += 4;
                } else if ("nrtbf".indexOf(c) >= 0) {
                    c = "\n\r\t\b\f".charAt("nrtbf".indexOf(c));
                }
            }
            b.append(c);
        }
        return b.toString();
    }

    private static void answer(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
