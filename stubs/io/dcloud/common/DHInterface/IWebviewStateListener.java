package io.dcloud.common.DHInterface;

/**
 * Stand-in for the DCloud H5 runtime (a host program that cannot be had here): hears a started
 * app's web view: -1 with the IWebview when it is made, 1 when it is to be shown.
 */
public interface IWebviewStateListener {
    Object onCallBack(int type, Object args);
}
