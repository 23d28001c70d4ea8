package com.baidu.speech;

/**
 * Stand-in for Baidu's speech SDK (a cloud recognizer that cannot be had here): what the engine
 * reports to, one call per event (asr.partial, asr.volume, asr.finish, ...) with its JSON params.
 */
public interface EventListener {
    void onEvent(String name, String params, byte[] data, int offset, int length);
}
