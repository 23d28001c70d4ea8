/*
 * Starts a ReplacementServer on a free port and waits until that port accepts connections; ws
 * gives the signalling address on that port, and http gives the HTTP services one port above it.
 */
package server;

import java.net.ServerSocket;
import java.net.Socket;

/**
 * Starts the replacement server on free ports for a test, and gives its addresses.
 */
public final class RunningServer {
    public final ReplacementServer server;
    public final int port;

    private RunningServer(ReplacementServer server, int port) {
        this.server = server;
        this.port = port;
    }

    public static RunningServer start() throws Exception {
        for (int attempt = 0; ; attempt++) {
            int port;
            // Port 0 lets the system pick a free port, which is released again at once; if the
            // server's constructor then fails with an IOException, a fresh port is tried, up to
            // six tries in all.
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            ReplacementServer server;
            try {
                server = new ReplacementServer(port);
            } catch (java.io.IOException busy) {
                if (attempt < 5) continue;
                throw busy;
            }
            server.start();
            // Probes up to 100 times at 20 ms, about 2 s, and checks only this port, not port + 1.
            for (int i = 0; i < 100; i++) {
                try (Socket probe = new Socket("127.0.0.1", port)) {
                    return new RunningServer(server, port);
                } catch (java.io.IOException notYet) {
                    Thread.sleep(20);
                }
            }
            throw new IllegalStateException("replacement server did not start");
        }
    }

    /** The signalling WebSocket address. */
    public String ws() {
        return "ws://127.0.0.1:" + port + "/";
    }

    /** The base address of the HTTP services. */
    public String http() {
        return "http://127.0.0.1:" + (port + 1);
    }

    public void stop() throws InterruptedException {
        server.stop(1000);
    }
}
