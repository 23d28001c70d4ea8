package server;

import com.Config;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Replacement for the HTTP services the call screens use, on the replacement server's HTTP port
 * under the paths of their com.Config addresses:
 * - isOnline (Config.URL_IS_ONLINE, ?userAccount=): {"success":true,"userAccount","online"} from the
 *   signalling registrations;
 * - UserSig (Config.URL_WEB_UTIL, form userID, Authorization header): {"userSig","sdkAppID"}, the
 *   user id signed with HMAC-SHA256 under this server's own key; 401 without Authorization, 400
 *   without userID;
 * - OAuth token (Config.URL_OAUTH_TOKEN): plain sign-in stand-in, a new bearer token for any form;
 * - uploadPhoto (Config.URL_UPLOAD_PHOTO, JSON {base64Photo:"data:..;base64,..",
 *   ocDocContent:{taskId}}): keeps the decoded image under its task and answers {"success":true},
 *   or success false for a body without task or image.
 */
class CallServices {
    /** The TRTC application id this server signs for. */
    final int sdkAppId = 1400000000;
    final byte[] key = new byte[32];
    /** Uploaded photos by task id. */
    final Map<String, List<byte[]>> photos = new ConcurrentHashMap<>();
    private final ReplacementServer server;

    CallServices(ReplacementServer server) {
        this.server = server;
        new SecureRandom().nextBytes(key);
        server.http.createContext(path(Config.URL_IS_ONLINE), this::isOnline);
        server.http.createContext(path(Config.URL_WEB_UTIL), this::userSig);
        server.http.createContext(path(Config.URL_OAUTH_TOKEN), this::token);
        server.http.createContext(path(Config.URL_UPLOAD_PHOTO), this::uploadPhoto);
    }

    private static String path(String url) {
        return URI.create(url).getPath();
    }

    private void isOnline(HttpExchange exchange) throws IOException {
        String user = form(exchange.getRequestURI().getRawQuery()).get("userAccount");
        JSONObject answer = new JSONObject(true);
        answer.put("success", true);
        answer.put("userAccount", user);
        answer.put("online", server.isOnline(user));
        send(exchange, 200, answer);
    }

    private void userSig(HttpExchange exchange) throws IOException {
        String user = form(body(exchange)).get("userID");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        JSONObject answer = new JSONObject(true);
        if (authorization == null || authorization.isEmpty()) {
            answer.put("message", "unauthorized");
            send(exchange, 401, answer);
        } else if (user == null || user.isEmpty()) {
            answer.put("message", "userID missing");
            send(exchange, 400, answer);
        } else {
            answer.put("userSig", sign(sdkAppId + ":" + user));
            answer.put("sdkAppID", String.valueOf(sdkAppId));
            send(exchange, 200, answer);
        }
    }

    String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void token(HttpExchange exchange) throws IOException {
        body(exchange);
        JSONObject answer = new JSONObject(true);
        answer.put("access_token", UUID.randomUUID().toString());
        answer.put("token_type", "bearer");
        answer.put("expires_in", 43199);
        send(exchange, 200, answer);
    }

    private void uploadPhoto(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject(true);
        String taskId = null;
        byte[] image = null;
        try {
            JSONObject upload = JSON.parseObject(body(exchange));
            JSONObject content = upload.getJSONObject("ocDocContent");
            taskId = content == null ? null : content.getString("taskId");
            String photo = upload.getString("base64Photo");
            image = Base64.getDecoder().decode(photo.substring(photo.indexOf(',') + 1));
            if (ImageIO.read(new ByteArrayInputStream(image)) == null) image = null;
        } catch (RuntimeException | IOException notAnUpload) {
            // no JSON, no photo, or no base64: refused below
        }
        if (taskId == null || image == null) {
            answer.put("success", false);
            answer.put("message", taskId == null ? "taskId missing" : "no image in base64Photo");
        } else {
            photos.computeIfAbsent(taskId, t -> new CopyOnWriteArrayList<>()).add(image);
            answer.put("success", true);
        }
        send(exchange, 200, answer);
    }

    private static String body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try (InputStream in = exchange.getRequestBody()) {
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The fields of a form body or query; empty parts (as in "a=1&&b=2") are skipped. */
    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> fields = new HashMap<>();
        if (text == null) return fields;
        for (String part : text.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private static void send(HttpExchange exchange, int status, JSONObject answer) throws IOException {
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
