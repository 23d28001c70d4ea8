package io.dcloud.feature.internal.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IWebview;

/**
 * Stand-in for the DCloud H5 runtime (a host program that cannot be had here): a web view of the
 * web app. SDK lists it from its making until destroy(); evalJS runs the script on it on the main
 * thread; obtainApp gives the app it shows (SDK.startWebApp's).
 */
public class AppWebview extends WebView implements IWebview {
    IApp app;

    public AppWebview(Context context) {
        super(context);
        synchronized (SDK.webviews) {
            SDK.webviews.add(this);
        }
    }

    @Override
    public void evalJS(final String js) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(js, null);
            }
        });
    }

    @Override
    public IApp obtainApp() {
        return app;
    }

    @Override
    public void destroy() {
        synchronized (SDK.webviews) {
            SDK.webviews.remove(this);
        }
        super.destroy();
    }
}
