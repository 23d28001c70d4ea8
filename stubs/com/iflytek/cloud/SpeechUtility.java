package com.iflytek.cloud;

import android.content.Context;

/**
 * Stand-in for iFlytek's cloud speech SDK (vendor code that cannot be had here): the utility the
 * application sets up once with its app id.
 */
public class SpeechUtility {
    private static SpeechUtility utility;
    private final Context context;
    private final String params;

    private SpeechUtility(Context context, String params) {
        this.context = context;
        this.params = params;
    }

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        utility = new SpeechUtility(context.getApplicationContext(), params);
        return utility;
    }

    public static SpeechUtility getUtility() {
        return utility;
    }
}
