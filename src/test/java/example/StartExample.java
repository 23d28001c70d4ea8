/*
 * Runs the app's start path against a local RunningServer and prints what happens instead of
 * asserting it. It points the Config addresses at the server and lists the services the
 * application started. It then builds the native modules from MainApplication's packages on a
 * JsSide context that queues the events sent to JS, and opens the home screen with TASK. The
 * requested web screen is built next, it signs in on the signalling socket, and its result is fed
 * back through the context before teardown.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.Config;
import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.telrenix.survey.JsSide;
import com.telrenix.survey.MainApplication;
import com.telrenix.survey.yingda.YingDaModule;
import com.zenterex.yipeitong.SDK_WebApp;
import com.zenterex.yipeitong.utils.WEBUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import io.dcloud.feature.internal.sdk.WebApp;
import server.RunningServer;

/**
 * The README's start command: the app as it starts, with the replacement server and the JS side
 * played. mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    public static final String TASK = "{\"username\":\"surveyor1\",\"password\":\"pw\",\"aarType\":\"2\",\"data\":{"
            + "\"registNo\":\"R2024001\",\"taskId\":\"T77\",\"licenseNo\":\"京A12345\",\"damageAddress\":\"长安街1号\","
            + "\"acciLongitude\":\"116.40\",\"acciLatitude\":\"39.90\",\"registId\":\"RG9\",\"lossId\":\"L5\",\"taskType\":\"2\"}}";

    @Test
    public void run() throws Exception {
        RunningServer running = RunningServer.start();
        Config.URL_WEB_APP = running.ws();
        Config.URL_TASK_SOCKET = running.ws() + "socket";
        for (String field : new String[]{"URL_WEB_UTIL", "URL_IS_ONLINE", "URL_OAUTH_TOKEN", "URL_UPLOAD_PHOTO"}) {
            String url = ReflectionHelpers.getStaticField(Config.class, field);
            ReflectionHelpers.setStaticField(Config.class, field, running.http() + URI.create(url).getPath());
        }
        Config.OSS_ENDPOINT = "http://127.0.0.1:" + (running.port + 2);

        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        List<String> started = new ArrayList<>();
        // Each getNextStartedService call removes one recorded start, so the loop drains them all
        // and stops at the first null.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) started.add(i.getComponent().getShortClassName());
        System.out.println("started at start-up: " + started);

        // the JS side: MainApplication's packages on a React context that records the events JS gets
        LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
        ReactApplicationContext js = JsSide.context(events);
        List<ReactPackage> packages = ReflectionHelpers.callInstanceMethod(app.getReactNativeHost(), "getPackages");
        YingDaModule yingDa = null;
        List<NativeModule> modules = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (ReactPackage p : packages) {
            if (p instanceof TurboReactPackage) { // React Native's own: the bridge makes them when JS asks
                names.addAll(((TurboReactPackage) p).getReactModuleInfoProvider().getReactModuleInfos().keySet());
                continue;
            }
            for (NativeModule m : p.createNativeModules(js)) {
                modules.add(m);
                names.add(m.getName());
                if (m instanceof YingDaModule) yingDa = (YingDaModule) m;
            }
        }
        System.out.println("native modules: " + names);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Resumes the context with this host, and the next activity started for a result is then
        // read from the host's shadow.
        js.onHostResume(host);
        yingDa.openHome(TASK);

        IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        // The web screen is built from the very intent that was requested, and its request code is
        // used again for the result at the end.
        SDK_WebApp web = Robolectric.buildActivity(SDK_WebApp.class, request.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = (WebView) web.rootView.getChildAt(0);
        System.out.println("web app handed: " + ((WebApp) shadowOf(page).getJavascriptInterface("runtime")).getArguments());

        // the web app signs in on the signalling socket
        WEBUtils.Login("surveyor1", "org1", "token-1");
        // Polls up to 250 times at 20 ms, about 5 s, and stops once a user id is set; if none
        // comes, the run goes on and prints an empty id.
        for (int i = 0; i < 250 && WEBUtils.strUserId.isEmpty(); i++) Thread.sleep(20);
        // Runs the script posted to the main looper in the meantime, so it is evaluated before the
        // last one is printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("registration: " + shadowOf(page).getLastEvaluatedJavascript() + ", socket id "
                + WEBUtils.strUserId + ", online: " + running.server.isOnline(WEBUtils.strUserId));

        // the web app is done: back to the RN side
        web.closeTheView("ydggBack", "1");
        // Hands the web screen's result code and intent back to the context under the original
        // request code, in the form Android delivers a result to its host.
        js.onActivityResult(host, request.requestCode, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        System.out.println("events JS received: " + events);
        // Teardown closes the socket first, then lets each module release its resources, and stops
        // the server last.
        WEBUtils.disconnect();
        for (NativeModule m : modules) m.onCatalystInstanceDestroy();
        running.stop();
    }
}
