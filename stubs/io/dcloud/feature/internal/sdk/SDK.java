package io.dcloud.feature.internal.sdk;

import java.util.ArrayList;

import io.dcloud.common.DHInterface.IWebview;

/**
 * Stand-in for the DCloud H5 runtime (a host program that cannot be had here): the runtime's
 * entry points. obtainAllIWebview lists the web views made and not yet destroyed (AppWebview).
 */
public class SDK {
    static final ArrayList<IWebview> webviews = new ArrayList<IWebview>();

    public static ArrayList<IWebview> obtainAllIWebview() {
        synchronized (webviews) {
            return new ArrayList<IWebview>(webviews);
        }
    }
}
