package io.dcloud.common.util;

/**
 * Stand-in for the DCloud H5 runtime (a host program that cannot be had here): its settings. The
 * status bar colour is -111111 until the host records its window's colour.
 */
public class BaseInfo {
    public static int mDeStatusBarBackground = -111111;
}
