package com.baidu.speech;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Baidu's speech SDK (a cloud recognizer that cannot be had here): the engine that
 * takes the commands asr.start, asr.stop and asr.cancel. It captures no audio and recognizes
 * nothing; it keeps the commands it was sent, and the host's side (a test) plays the recognizer
 * by reporting events to the registered listener's onEvent.
 */
public class EventManager {
    /** Every command sent to an engine, as "name params", oldest first. */
    public static final List<String> sent = Collections.synchronizedList(new ArrayList<String>());

    public void registerListener(EventListener listener) {
    }

    public void unregisterListener(EventListener listener) {
    }

    public void send(String name, String params, byte[] data, int offset, int length) {
        sent.add(name + " " + params);
    }
}
