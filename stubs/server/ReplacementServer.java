package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Replacement for the services the app talks to, for runs on this machine. The call-signalling
 * WebSocket (Config.URL_WEB_APP): a connection is tied to the data.userId of its "register";
 * "create" is answered on the same connection; offer, answer, agree, join, leave, notice, MsgType
 * and MsgGroupType are relayed unchanged to the connection registered as headers.receiverName; an
 * offer to a user who is not registered is answered with agree success:false "对方不在线";
 * "ping" is ignored.
 * The HTTP services listen on the next port (port + 1).
 * Connections whose address carries ?token= are the task push socket's (TaskPush).
 * Start: java server.ReplacementServer [port]
 */
public class ReplacementServer extends WebSocketServer {

    /** Registered user id -> its signalling connection. */
    final Map<String, WebSocket> users = new ConcurrentHashMap<>();

    /** The HTTP services, on port + 1. */
    final HttpServer http;

    /** The task push socket and its push endpoint, /push on http. */
    public final TaskPush tasks = new TaskPush();
    /** isOnline, UserSig, OAuth token and uploadPhoto on the HTTP port. */
    final CallServices calls;

    /** STS credentials on http, OSS on port + 2. */
    final Oss oss;

    public ReplacementServer(int port) throws IOException {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port + 1), 0);
        http.createContext("/push", tasks);
        calls = new CallServices(this);
        oss = new Oss(http, port + 2);
    }

    @Override
    public void start() {
        http.start();
        oss.start();
        super.start();
    }

    @Override
    public void stop(int timeout) throws InterruptedException {
        http.stop(0);
        oss.stop();
        super.stop(timeout);
    }

    /** Whether userId has a live signalling registration. */
    public boolean isOnline(String userId) {
        WebSocket conn = userId == null ? null : users.get(userId);
        return conn != null && conn.isOpen();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        tasks.open(conn, handshake.getResourceDescriptor());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        users.values().remove(conn);
        tasks.close(conn);
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        if (tasks.message(conn, text)) return;
        JSONObject frame;
        try {
            frame = JSON.parseObject(text);
        } catch (Exception e) {
            return;
        }
        if (frame == null || frame.getString("type") == null) return;
        String type = frame.getString("type");
        JSONObject headers = JSON.parseObject(frame.getString("headers"));
        JSONObject data = JSON.parseObject(frame.getString("data"));
        switch (type) {
            case "register": {
                String userId = data == null ? null : data.getString("userId");
                if (userId == null) return;
                users.put(userId, conn);
                JSONObject reply = new JSONObject(true);
                reply.put("type", "register");
                reply.put("headers", new JSONObject());
                JSONObject d = new JSONObject(true);
                d.put("userAccount", userId);
                d.put("success", true);
                reply.put("data", d);
                conn.send(reply.toJSONString());
                break;
            }
            case "create":
                conn.send(text);
                break;
            case "offer":
            case "answer":
            case "agree":
            case "join":
            case "leave":
            case "notice":
            case "MsgType":
            case "MsgGroupType": {
                String receiver = headers == null ? null : headers.getString("receiverName");
                if (isOnline(receiver)) {
                    users.get(receiver).send(text);
                } else if ("offer".equals(type)) {
                    JSONObject h = new JSONObject(true);
                    h.put("sendName", receiver);
                    h.put("receiverName", headers == null ? null : headers.getString("sendName"));
                    JSONObject d = new JSONObject(true);
                    d.put("success", false);
                    d.put("message", "对方不在线");
                    JSONObject reply = new JSONObject(true);
                    reply.put("type", "agree");
                    reply.put("headers", h);
                    reply.put("data", d);
                    conn.send(reply.toJSONString());
                }
                break;
            }
            default:
                // ping and anything unknown: nothing to do
                break;
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
        System.out.println("replacement server: signalling ws://127.0.0.1:" + getPort() + "/, http://127.0.0.1:" + http.getAddress().getPort() + "/");
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        new ReplacementServer(port).start();
    }
}
