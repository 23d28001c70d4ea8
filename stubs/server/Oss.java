package server;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replacement for the system server's STS credentials and for Aliyun OSS.
 * {@code GET /upload/generator-token} on the HTTP services, with a "Bearer" header, answers fresh
 * credentials in {@code data} (accessKeyId, accessKeySecret, securityToken).
 * OSS listens on a port of its own (the OSS SDK reads response headers by their exact spelling,
 * such as "Content-Type", which HttpServer does not keep) as a bucket's own domain: the multipart
 * upload ({@code POST /<key>?uploads}, {@code PUT /<key>?partNumber=&uploadId=},
 * {@code POST /<key>?uploadId=} with the part list) takes only security tokens issued here,
 * stores the object and answers its location, {@code http://<host>/<key>}, where a GET gives it
 * back. The app uploads here once Config.OSS_ENDPOINT is "http://localhost:<port>" (the OSS SDK
 * sends no Host header to an IP address).
 */
public class Oss {
    private static final Pattern PART = Pattern.compile("<PartNumber>(\\d+)</PartNumber>");

    private final Set<String> issued = ConcurrentHashMap.newKeySet();
    /** Upload id -> its parts by number. */
    private final Map<String, TreeMap<Integer, byte[]>> uploads = new ConcurrentHashMap<>();
    /** "/key" -> the stored object. */
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final ServerSocket socket = new ServerSocket();

    /** Answers STS credentials on http and binds OSS to port. */
    Oss(HttpServer http, int port) throws IOException {
        http.createContext("/upload/generator-token", this::credentials);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress("127.0.0.1", port));
    }

    void start() {
        Thread thread = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket connection = socket.accept()) {
                    serve(connection);
                } catch (IOException e) {
                    // closed, or a broken request
                }
            }
        }, "oss");
        thread.setDaemon(true);
        thread.start();
    }

    void stop() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void credentials(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject(true);
        String bearer = exchange.getRequestHeaders().getFirst("Bearer");
        int status = bearer == null || bearer.isEmpty() ? 401 : 200;
        answer.put("code", status);
        if (status == 200) {
            JSONObject data = new JSONObject(true);
            data.put("accessKeyId", "STS." + id());
            data.put("accessKeySecret", id());
            String token = id();
            issued.add(token);
            data.put("securityToken", token);
            answer.put("data", data);
        }
        byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Answers one request on an OSS connection, then the connection closes. */
    private void serve(Socket connection) throws IOException {
        InputStream in = new BufferedInputStream(connection.getInputStream());
        String[] request = line(in).split(" ");
        Map<String, String> headers = new HashMap<>();
        for (String header = line(in); !header.isEmpty(); header = line(in)) {
            int colon = header.indexOf(':');
            headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
        }
        byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
        new DataInputStream(in).readFully(body);
        URI uri = URI.create(request[1]);
        String path = uri.getPath();
        String query = uri.getRawQuery();
        String uploadId = param(query, "uploadId");
        String partNumber = param(query, "partNumber");
        OutputStream out = connection.getOutputStream();
        if ("GET".equals(request[0])) {
            byte[] object = objects.get(path);
            if (object == null) error(out, 404, "NoSuchKey");
            else answer(out, 200, "application/octet-stream", "", object);
        } else if (!issued.contains(headers.get("x-oss-security-token"))) {
            error(out, 403, "InvalidSecurityToken");
        } else if ("POST".equals(request[0]) && query != null && query.startsWith("uploads")) {
            uploadId = id();
            uploads.put(uploadId, new TreeMap<Integer, byte[]>());
            xml(out, "<InitiateMultipartUploadResult><Key>" + path.substring(1) + "</Key><UploadId>" + uploadId
                    + "</UploadId></InitiateMultipartUploadResult>", "");
        } else if (uploadId == null || !uploads.containsKey(uploadId)) {
            error(out, 404, "NoSuchUpload");
        } else if ("PUT".equals(request[0]) && partNumber != null) {
            uploads.get(uploadId).put(Integer.valueOf(partNumber), body);
            xml(out, "", "ETag: \"" + uploadId + "-" + partNumber + "\"\r\n");
        } else if ("POST".equals(request[0])) {
            TreeMap<Integer, byte[]> parts = uploads.get(uploadId);
            ByteArrayOutputStream object = new ByteArrayOutputStream();
            Matcher listed = PART.matcher(new String(body, StandardCharsets.UTF_8));
            while (listed.find()) {
                byte[] part = parts.get(Integer.valueOf(listed.group(1)));
                if (part == null) {
                    error(out, 400, "InvalidPart");
                    return;
                }
                object.write(part);
            }
            uploads.remove(uploadId);
            objects.put(path, object.toByteArray());
            xml(out, "<CompleteMultipartUploadResult><Location>http://" + headers.get("host") + path + "</Location><Key>"
                    + path.substring(1) + "</Key><ETag>\"" + uploadId + "\"</ETag></CompleteMultipartUploadResult>", "");
        } else {
            error(out, 400, "InvalidRequest");
        }
    }

    private static void xml(OutputStream out, String xml, String headers) throws IOException {
        answer(out, 200, "application/xml", headers, xml.getBytes(StandardCharsets.UTF_8));
    }

    private static void error(OutputStream out, int status, String code) throws IOException {
        answer(out, status, "application/xml", "", ("<Error><Code>" + code + "</Code></Error>").getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(OutputStream out, int status, String type, String headers, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + " " + (status == 200 ? "OK" : "Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n" + headers + "\r\n")
                .getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }

    /** One line of the request head, without its line break. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) throw new IOException("connection closed");
            if (b != '\r') line.write(b);
        }
        return line.toString("UTF-8");
    }

    private static String id() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String param(String query, String name) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return null;
    }
}
