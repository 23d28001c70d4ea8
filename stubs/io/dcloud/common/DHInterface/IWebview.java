package io.dcloud.common.DHInterface;

/**
 * Stand-in for the DCloud H5 runtime (a host program that cannot be had here): one web view of
 * the running web app. evalJS runs a script in its page, from any thread; obtainApp gives the app
 * it belongs to.
 */
public interface IWebview {
    void evalJS(String js);

    IApp obtainApp();
}
