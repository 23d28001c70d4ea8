package com.iflytek.cloud;

/**
 * Stand-in for iFlytek's cloud speech SDK (vendor code that cannot be had here): one dictation
 * result, the JSON text the recognizer sent.
 */
public class RecognizerResult {
    private final String json;

    public RecognizerResult(String json) {
        this.json = json;
    }

    public String getResultString() {
        return json;
    }
}
