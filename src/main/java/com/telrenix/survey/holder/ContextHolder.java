package com.telrenix.survey.holder;

import android.content.Context;

/**
 * Holds one process-wide context. The last call to the setter wins, and the getter returns null
 * until it is set.
 */
public class ContextHolder {

    public static Context applicationContext;

    public static void setApplicationContext(Context applicationContext) {
        ContextHolder.applicationContext = applicationContext;
    }

    public static Context getApplicationContext() {
        return ContextHolder.applicationContext;
    }
}
