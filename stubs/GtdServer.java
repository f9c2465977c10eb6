/*
 * Stand-in for the GTD web service, not the real server: the web login that sets the
 * remember_token cookie, a page listing the user's inbox, a logout, and api/widget.php
 * (action=data, action=quick_add). JDK only; everything lives in memory, per user.
 * Start: java stubs/GtdServer.java PORT USER:PASSWORD...  (serves http://127.0.0.1:PORT/gtd/)
 */
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.*;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

public class GtdServer {

    private static final String FORM = "<form method='post' action='login.html'>"
            + "<input name='user'> <input name='password' type='password'> <button>Login</button></form>";

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> tokenUsers = new ConcurrentHashMap<>();
    private final Map<String, List<String[]>> inboxes = new ConcurrentHashMap<>(); // {id, title, context}
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final SecureRandom random = new SecureRandom();

    /** Starts on 127.0.0.1 (port 0: a free one); each argument is USER:PASSWORD. */
    public static HttpServer start(int port, String... userPasswords) throws IOException {
        GtdServer gtd = new GtdServer();
        for (String up : userPasswords) {
            String[] p = up.split(":", 2);
            gtd.passwords.put(p[0], p[1]);
        }
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/gtd/", ex -> {
            try { gtd.handle(ex); } finally { ex.close(); }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer s = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("http://127.0.0.1:" + s.getAddress().getPort() + "/gtd/login.html");
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> query = params(ex.getRequestURI().getRawQuery());
        String cookie = cookieToken(ex);
        String user = cookie == null ? null : tokenUsers.get(cookie);
        switch (ex.getRequestURI().getPath()) {
            case "/gtd/api/widget.php":
                api(ex, query);
                break;
            case "/gtd/login.html":
                if (!ex.getRequestMethod().equals("POST")) {
                    send(ex, 200, "text/html", FORM);
                    break;
                }
                Map<String, String> form = params(new String(ex.getRequestBody().readAllBytes(), UTF_8));
                String name = form.getOrDefault("user", "");
                if (!form.getOrDefault("password", "").equals(passwords.get(name))) {
                    send(ex, 401, "text/html", "<p>Login fehlgeschlagen</p>" + FORM);
                    break;
                }
                byte[] bytes = new byte[24];
                random.nextBytes(bytes);
                String token = HexFormat.of().formatHex(bytes);
                tokenUsers.put(token, name);
                ex.getResponseHeaders().add("Set-Cookie", "remember_token=" + token + "; Path=/gtd/");
                redirect(ex, "index.html");
                break;
            case "/gtd/index.html":
                if (user == null) {
                    redirect(ex, "login.html");
                    break;
                }
                StringBuilder page = new StringBuilder("<h1>Inbox</h1><ul>");
                for (String[] item : inbox(user))
                    page.append("<li>").append(html(item[1])).append(" <i>").append(html(item[2])).append("</i></li>");
                send(ex, 200, "text/html", page + "</ul><a href='logout.html'>Logout</a>");
                break;
            case "/gtd/logout.html":
                if (cookie != null) tokenUsers.remove(cookie);
                ex.getResponseHeaders().add("Set-Cookie", "remember_token=; Path=/gtd/; Max-Age=0");
                redirect(ex, "login.html");
                break;
            default:
                send(ex, 404, "text/plain", "not found");
        }
    }

    private void api(HttpExchange ex, Map<String, String> query) throws IOException {
        String user = tokenUsers.get(query.getOrDefault("token", ""));
        String action = query.getOrDefault("action", "");
        if (user == null) {
            send(ex, 401, "application/json", "{\"error\": \"Ungültiges Token\"}");
        } else if (action.equals("data")) {
            List<String[]> inbox = List.copyOf(inbox(user)); // count and items from one snapshot
            StringJoiner items = new StringJoiner(", ", "[", "]");
            for (String[] item : inbox)
                items.add("{\"id\": " + item[0] + ", \"title\": " + quote(item[1])
                        + ", \"context\": " + quote(item[2]) + "}");
            send(ex, 200, "application/json",
                    "{\"inbox_count\": " + inbox.size() + ", \"inbox_items\": " + items + "}");
        } else if (!action.equals("quick_add")) {
            send(ex, 400, "application/json", "{\"error\": \"Unbekannte Aktion\"}");
        } else if (query.getOrDefault("title", "").trim().isEmpty()) {
            send(ex, 400, "application/json", "{\"error\": \"Titel fehlt\"}");
        } else {
            String id = String.valueOf(nextId.getAndIncrement());
            inbox(user).add(new String[] {id, query.get("title").trim(), query.getOrDefault("context", "")});
            send(ex, 200, "application/json", "{\"success\": true, \"id\": " + id + "}");
        }
    }

    private List<String[]> inbox(String user) {
        return inboxes.computeIfAbsent(user, u -> new CopyOnWriteArrayList<>());
    }

    private static String cookieToken(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String c : header.split(";"))
                if (c.trim().startsWith("remember_token=")) return c.trim().substring(15);
        return null;
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
            }
        return map;
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray())
            sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : c);
        return sb.append('"').toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().add("Location", location);
        ex.sendResponseHeaders(303, -1);
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        ex.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
