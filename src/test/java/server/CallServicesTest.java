/*
 * Tests the replacement server's HTTP services with requests shaped like the app's own: the online
 * query, the user signature form and the JSON photo upload. Each test gets a fresh server from
 * start and loses it in stop, so registrations and stored photos do not carry over. at rebuilds
 * each Config URL on the server's HTTP address, and call sends a request, checks its status and
 * parses the body as JSON.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.Config;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.Base64;

import javax.imageio.ImageIO;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The HTTP services the call screens use, asked in the forms the screens send. */
public class CallServicesTest {
    private RunningServer running;
    private final OkHttpClient client = new OkHttpClient();

    @Before
    public void start() throws Exception {
        running = RunningServer.start();
    }

    @After
    public void stop() throws Exception {
        running.stop();
    }

    /**
     * Keeps only the configured URL's path, so a URL with path /a/b becomes the HTTP base plus
     * /a/b.
     */
    private String at(String configUrl) {
        return running.http() + URI.create(configUrl).getPath();
    }

    /**
     * Asserts the status before parsing, so a wrong code fails the test even when the body is
     * valid JSON; the response is closed either way.
     */
    private JSONObject call(Request request, int status) throws Exception {
        try (Response response = client.newCall(request).execute()) {
            assertEquals(status, response.code());
            return JSON.parseObject(response.body().string());
        }
    }

    private JSONObject isOnline(String user) throws Exception {
        // WEBUtils.checkIsOnline's query, "&&" included
        return call(new Request.Builder().get().url(at(Config.URL_IS_ONLINE) + "?userAccount=" + user + "&&appId=YOUR_APP_ID").build(), 200);
    }

    @Test
    public void isOnlineFollowsTheSignallingRegistration() throws Exception {
        assertFalse(isOnline("u1").getBoolean("online"));
        Peer peer = Peer.connect(running.ws());
        peer.send("{\"type\":\"register\",\"headers\":{},\"data\":{\"userId\":\"u1\"}}");
        // Waits up to 5 s for the server's reply, so the registration is done before the next
        // query.
        peer.next();
        assertTrue(isOnline("u1").getBoolean("online"));
        assertFalse(isOnline("u2").getBoolean("online"));
        peer.closeBlocking();
        // the server marks its side closed just after it answers the close
        for (long end = System.currentTimeMillis() + 5000; isOnline("u1").getBoolean("online") && System.currentTimeMillis() < end; ) Thread.sleep(20);
        assertFalse(isOnline("u1").getBoolean("online"));
    }

    private Request userSig(String authorization, String user) {
        FormBody.Builder form = new FormBody.Builder();
        // With a null user the form carries no userID field at all, and the server answers that
        // with 400.
        if (user != null) form.add("userID", user);
        return new Request.Builder().header("Authorization", authorization).url(at(Config.URL_WEB_UTIL)).post(form.build()).build();
    }

    @Test
    public void userSigIsTheUsersIdSignedWithTheServersKey() throws Exception {
        JSONObject answer = call(userSig("token-1", "u1"), 200);
        CallServices calls = running.server.calls;
        assertEquals(String.valueOf(calls.sdkAppId), answer.getString("sdkAppID"));
        // The signed text is the app id and the user joined by a colon, so with sdkAppId 7 it is
        // 7:u1.
        assertEquals(calls.sign(calls.sdkAppId + ":u1"), answer.getString("userSig"));
        assertFalse(answer.getString("userSig").equals(call(userSig("token-1", "u2"), 200).getString("userSig")));

        // An empty Authorization header gets 401 and a missing userID gets 400; neither answer
        // carries a userSig.
        assertNull(call(userSig("", "u1"), 401).getString("userSig"));
        assertNull(call(userSig("token-1", null), 400).getString("userSig"));
    }

    private JSONObject upload(String base64Photo, String taskId) throws Exception {
        // JsonUtils.constructPicUploadJson's shape, posted as CallerFragment posts it
        JSONObject content = new JSONObject();
        content.put("taskId", taskId);
        content.put("businessId", "R-1");
        JSONObject body = new JSONObject();
        body.put("base64Photo", "data:image/png;base64," + base64Photo);
        body.put("ocDocContent", content);
        RequestBody json = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toJSONString());
        return call(new Request.Builder().url(at(Config.URL_UPLOAD_PHOTO)).header("Authorization", "bearer").post(json).build(), 200);
    }

    @Test
    public void uploadPhotoKeepsTheImageUnderItsTask() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A new 8 by 8 TYPE_INT_RGB image is all black, and its JPEG bytes are enough for a
        // decodable upload.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);

        assertTrue(upload(Base64.getEncoder().encodeToString(jpeg.toByteArray()), "T-1").getBoolean("success"));
        assertEquals(1, running.server.calls.photos.get("T-1").size());

        // A missing taskId, the literal text null and text that is not Base64 are each refused,
        // and the count under T-1 stays 1.
        assertFalse(upload(Base64.getEncoder().encodeToString(jpeg.toByteArray()), null).getBoolean("success"));
        assertFalse(upload("null", "T-1").getBoolean("success"));
        assertFalse(upload("not base64!", "T-1").getBoolean("success"));
        assertEquals(1, running.server.calls.photos.get("T-1").size());
    }
}
