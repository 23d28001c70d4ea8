package com.iflytek.cloud;

/**
 * Stand-in for iFlytek's cloud speech SDK (vendor code that cannot be had here): a failed
 * recognition, by error code.
 */
public class SpeechError extends Exception {
    public SpeechError(int code) {
        super("speech error " + code);
    }
}
