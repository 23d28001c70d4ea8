package example;

import com.dalsanor.webrtclib.ws.IRegistHelper;
import com.dalsanor.webrtclib.ws.JsonUtils;
import com.dalsanor.webrtclib.ws.WebSocketClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The README's start example: registers a signalling client, made as SDK_WebApp makes it, on the
 * replacement server and prints what came back.
 * mvn -q test -Dtest=StartExample -Durl=ws://127.0.0.1:8090/ -Duser=u42
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        String url = System.getProperty("url", "ws://127.0.0.1:8090/");
        final String user = System.getProperty("user", "u42");
        final CountDownLatch connected = new CountDownLatch(1);
        final CountDownLatch registered = new CountDownLatch(1);
        WebSocketClient client = new WebSocketClient(url, "videoSignaling", RuntimeEnvironment.getApplication());
        client.strType = "TRTC";
        client.setWebSocketListener((websocket, headers) -> connected.countDown());
        client.setiRegistHelper(new IRegistHelper() {
            @Override
            public void onRegisterSuccess(String userAccount, String success) {
                System.out.println("onRegisterSuccess(" + userAccount + ", " + success + ")");
                registered.countDown();
            }

            @Override
            public void onInvite(String senderId, String receiverId, String roomName) {
            }

            @Override
            public void onReConnect() {
            }
        });
        client.connect();
        System.out.println("connected: " + connected.await(5, TimeUnit.SECONDS));
        client.sendText(JsonUtils.register(user, "org1"));
        System.out.println("registered: " + registered.await(5, TimeUnit.SECONDS));
        client.disconnect();
    }
}
