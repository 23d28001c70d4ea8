package com.zenterex.yipeitong.utils;

import java.util.Locale;

/**
 * System helpers of the video module.
 */
public class SystemUtils {

    /** A duration in seconds as mm:ss, or HH:mm:ss from one hour on. */
    public static String formatTime(int seconds) {
        int hours = seconds / 3600;
        int minutes = seconds % 3600 / 60;
        int rest = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, rest);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, rest);
    }
}
