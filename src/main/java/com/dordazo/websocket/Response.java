package com.dordazo.websocket;

/**
 * A text that arrived on the connection.
 */
public class Response {
    private String responseText;

    public String getResponseText() {
        return responseText;
    }

    public void setResponseText(String responseText) {
        this.responseText = responseText;
    }
}
