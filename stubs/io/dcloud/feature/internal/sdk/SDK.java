package io.dcloud.feature.internal.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import io.dcloud.EntryProxy;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.ICore;
import io.dcloud.common.DHInterface.IOnCreateSplashView;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.IWebviewStateListener;

/**
 * Stand-in for the DCloud H5 runtime (a host program that cannot be had here): the runtime's
 * entry points. startWebApp starts a web app on the core given to initSDK; obtainAllIWebview
 * lists the web views made and not yet destroyed (AppWebview).
 */
public class SDK {
    public enum IntegratedMode { WEBAPP }

    static final ArrayList<IWebview> webviews = new ArrayList<IWebview>();
    private static EntryProxy core;

    public static ArrayList<IWebview> obtainAllIWebview() {
        synchronized (webviews) {
            return new ArrayList<IWebview>(webviews);
        }
    }

    public static void initSDK(ICore coreHandler) {
        core = (EntryProxy) coreHandler;
    }

    /** The stand-in's runtime has no native features to load. */
    public static void requestAllFeature() {
    }

    /**
     * Makes the app's web view, which loads the app's page with args as runtime.getArguments(),
     * and reports it to the listener (-1); once this has returned, reports it shown (1), closes
     * the splash and tells the app's status listener it started.
     */
    public static IApp startWebApp(Activity activity, String appPath, String args, final IWebviewStateListener listener, final IOnCreateSplashView splash) {
        if (splash != null) splash.onCreateSplash(activity);
        final WebApp app = new WebApp(activity, appPath, args);
        core.apps.add(app);
        listener.onCallBack(-1, app.webview);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onCallBack(1, app.webview);
                if (splash != null) splash.onCloseSplash();
                if (app.statusListener != null) app.statusListener.onStart();
            }
        });
        return app;
    }
}
