package io.dcloud.feature.internal.sdk;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.common.DHInterface.IWebAppRootView;

/**
 * Stand-in for the DCloud H5 runtime (a host program that cannot be had here): a running web app,
 * one web view on the page assets/<appPath>/www/index.html, whose scripts read the start arguments
 * with runtime.getArguments(). The page hears the host's pause, resume and newintent as document
 * events; the back key goes back in its history.
 */
public class WebApp implements IApp, IWebAppRootView {
    final AppWebview webview;
    final String args;
    IAppStatusListener statusListener;

    WebApp(Context context, String appPath, String args) {
        this.args = args;
        webview = new AppWebview(context);
        webview.app = this;
        webview.getSettings().setJavaScriptEnabled(true);
        webview.addJavascriptInterface(this, "runtime");
        webview.loadUrl("file:///android_asset" + appPath + "/www/index.html");
    }

    @JavascriptInterface
    public String getArguments() {
        return args;
    }

    @Override
    public IWebAppRootView obtainWebAppRootView() {
        return this;
    }

    @Override
    public View obtainMainView() {
        return webview;
    }

    @Override
    public void setIAppStatusListener(IAppStatusListener listener) {
        statusListener = listener;
    }

    private void fire(String event) {
        webview.evalJS("document.dispatchEvent(new Event('" + event + "'))");
    }

    public void onPause() {
        fire("pause");
        webview.onPause();
    }

    public void onResume() {
        webview.onResume();
        fire("resume");
    }

    public void onNewIntent() {
        fire("newintent");
    }

    /** The back key goes back in the page's history while there is one; nothing else is taken. */
    public boolean onExecute(ISysEventListener.SysEventType type, Object args) {
        if (type != ISysEventListener.SysEventType.onKeyDown || (Integer) ((Object[]) args)[0] != KeyEvent.KEYCODE_BACK || !webview.canGoBack()) return false;
        webview.goBack();
        return true;
    }

    /** Tells the status listener, then destroys the web view (it leaves SDK.obtainAllIWebview). */
    public void stop() {
        if (statusListener != null) statusListener.onStop();
        webview.destroy();
    }
}
