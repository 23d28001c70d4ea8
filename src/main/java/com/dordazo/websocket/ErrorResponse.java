package com.dordazo.websocket;

/**
 * A failure on the connection, e.g. code 1: a text could not be sent on the socket; code 11: a
 * text that arrived could not be parsed.
 */
public class ErrorResponse {
    private int errorCode;
    private Throwable cause;
    /** The text that was to be sent, for a send failure. */
    private String requestText;
    /** The text that arrived, for a message that failed. */
    private String responseText;
    private String description;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public Throwable getCause() {
        return cause;
    }

    public void setCause(Throwable cause) {
        this.cause = cause;
    }

    public String getRequestText() {
        return requestText;
    }

    public void setRequestText(String requestText) {
        this.requestText = requestText;
    }

    public String getResponseText() {
        return responseText;
    }

    public void setResponseText(String responseText) {
        this.responseText = responseText;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
