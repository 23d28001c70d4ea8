package server;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A bare signalling connection for a test: the other party, which sends frames as given and keeps
 * the frames that reach it.
 */
public class Peer extends WebSocketClient {
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    private Peer(String url) {
        super(URI.create(url));
    }

    public static Peer connect(String url) throws InterruptedException {
        Peer peer = new Peer(url);
        if (!peer.connectBlocking(5, TimeUnit.SECONDS)) throw new IllegalStateException("no connection to " + url);
        return peer;
    }

    /** The next frame that arrived, or null after 5 s. */
    public String next() throws InterruptedException {
        return received.poll(5, TimeUnit.SECONDS);
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
    }

    @Override
    public void onMessage(String text) {
        received.add(text);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    @Override
    public void onError(Exception ex) {
    }
}
