package io.dcloud.common.DHInterface;

import android.view.View;

/**
 * Stand-in for the DCloud H5 runtime (a host program that cannot be had here): the view a web app
 * shows, to be placed in the host's layout.
 */
public interface IWebAppRootView {
    View obtainMainView();
}
