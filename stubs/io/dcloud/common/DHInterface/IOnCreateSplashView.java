package io.dcloud.common.DHInterface;

import android.content.Context;

/**
 * Stand-in for the DCloud H5 runtime (a host program that cannot be had here): the host's splash,
 * made when a web app starts and closed when it shows.
 */
public interface IOnCreateSplashView {
    Object onCreateSplash(Context context);

    void onCloseSplash();
}
