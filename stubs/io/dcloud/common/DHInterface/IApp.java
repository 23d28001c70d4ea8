package io.dcloud.common.DHInterface;

/**
 * Stand-in for the DCloud H5 runtime (a host program that cannot be had here): a running web app,
 * as SDK.startWebApp returns it. Its status listener hears when it is shown and stopped.
 */
public interface IApp {
    IWebAppRootView obtainWebAppRootView();

    void setIAppStatusListener(IAppStatusListener listener);

    interface IAppStatusListener {
        void onStart();

        boolean onStop();

        void onPause(IApp app, IApp other);

        String onStoped(boolean b, String s);
    }
}
