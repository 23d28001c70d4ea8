package io.dcloud.common.util;

import android.content.Context;

/**
 * Stand-in for the DCloud H5 runtime (a host program that cannot be had here): the image loader of
 * its native features. The stand-in has no such features, so there is nothing to set up.
 */
public class ImageLoaderUtil {
    public static void initImageLoaderL(Context context) {
    }
}
