package com.baidu.speech;

import android.content.Context;

/**
 * Stand-in for Baidu's speech SDK (a cloud recognizer that cannot be had here): makes an engine
 * by name ("asr").
 */
public class EventManagerFactory {
    public static EventManager create(Context context, String name) {
        return new EventManager();
    }
}
