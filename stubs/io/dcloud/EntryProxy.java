package io.dcloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import io.dcloud.common.DHInterface.ICore;
import io.dcloud.common.DHInterface.IOnCreateSplashView;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.feature.internal.sdk.SDK;
import io.dcloud.feature.internal.sdk.WebApp;

/**
 * Stand-in for the DCloud H5 runtime (a host program that cannot be had here): the core a host
 * activity starts. init brings it up for the listener (onCoreReady, then onCoreInitEnd, where the
 * listener starts its app with SDK.startWebApp); the activity's lifecycle and key calls then reach
 * the apps started on it.
 */
public class EntryProxy implements ICore {
    public final ArrayList<WebApp> apps = new ArrayList<WebApp>();
    private final ICoreStatusListener listener;

    private EntryProxy(ICoreStatusListener listener) {
        this.listener = listener;
    }

    public static EntryProxy init(Activity activity, ICoreStatusListener listener) {
        EntryProxy core = new EntryProxy(listener);
        listener.onCoreReady(core);
        listener.onCoreInitEnd(core);
        return core;
    }

    /** The core is up once init returns; a splash, if given, is the app's to show. */
    public void onCreate(Activity activity, Bundle savedInstanceState, SDK.IntegratedMode mode, IOnCreateSplashView splash) {
    }

    /** Hands the event to the apps; true when one of them took it. */
    public boolean onActivityExecute(Activity activity, ISysEventListener.SysEventType type, Object args) {
        boolean taken = false;
        for (WebApp app : apps) taken |= app.onExecute(type, args);
        return taken;
    }

    public void onPause(Activity activity) {
        for (WebApp app : apps) app.onPause();
    }

    public void onResume(Activity activity) {
        for (WebApp app : apps) app.onResume();
    }

    public void onNewIntent(Activity activity, Intent intent) {
        for (WebApp app : apps) app.onNewIntent();
    }

    /** The web views take the new configuration from their activity themselves. */
    public void onConfigurationChanged(Activity activity, int orientation) {
    }

    /** Stops the apps, then the core. */
    public void onStop(Activity activity) {
        for (WebApp app : apps) app.stop();
        apps.clear();
        listener.onCoreStop();
    }
}
