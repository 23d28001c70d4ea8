package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.java_websocket.WebSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Replacement for the task push server that the surveyor app's task socket (GWebSocketContainer)
 * connects to as {@code <address>?token=<token>}, e.g. ws://127.0.0.1:8090/socket?token=t1. It
 * keeps the connected clients by token and delivers to them what is pushed to that token:
 * {@code POST http://127.0.0.1:8091/push?token=t1} with the message text as the body answers
 * 200 and the number of connections that got it, or 404 when that token has none. The last text
 * each token sent (the app's heartbeat) is kept in {@link #heard}.
 */
public class TaskPush implements HttpHandler {

    /** Task socket connection -> its token. */
    public final Map<WebSocket, String> tokens = new ConcurrentHashMap<>();

    /** Token -> the last text its client sent. */
    public final Map<String, String> heard = new ConcurrentHashMap<>();

    /** Takes the connection when its address carries a token. */
    void open(WebSocket conn, String resource) {
        String token = token(resource);
        if (token != null) tokens.put(conn, token);
    }

    void close(WebSocket conn) {
        tokens.remove(conn);
    }

    /** Takes a text from a task socket connection; tells whether it was one. */
    boolean message(WebSocket conn, String text) {
        String token = tokens.get(conn);
        if (token == null) return false;
        heard.put(token, text);
        return true;
    }

    /** Sends message to every open connection of token; answers how many got it. */
    int push(String token, String message) {
        int sent = 0;
        for (Map.Entry<WebSocket, String> e : tokens.entrySet()) {
            if (e.getValue().equals(token) && e.getKey().isOpen()) {
                e.getKey().send(message);
                sent++;
            }
        }
        return sent;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String token = token(exchange.getRequestURI().toString());
        int sent = 0;
        if ("POST".equals(exchange.getRequestMethod()) && token != null) {
            sent = push(token, new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8));
        }
        byte[] body = String.valueOf(sent).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(sent > 0 ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The token query parameter of a path such as /socket?token=t1, or null. */
    static String token(String resource) {
        String query = URI.create(resource).getRawQuery();
        if (query == null) return null;
        for (String pair : query.split("&")) {
            if (pair.startsWith("token=")) {
                try {
                    return URLDecoder.decode(pair.substring(6), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return null;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
