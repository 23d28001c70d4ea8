/*
 * Hands each connection event to the registered pages in the order they were added, calling them
 * directly on whichever thread invokes the method. Nothing here changes thread, so a page runs on
 * the main thread only when the caller does.
 */
package com.dordazo.websocket;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each event on to every page bound to the service, on the caller's thread.
 */
public class ResponseDelivery {
    /**
     * A copy-on-write list lets a page add or remove itself, or another page, during a fan-out:
     * the running loop keeps its snapshot and sees the change on the next event.
     */
    private final List<IWebSocketPage> pages = new CopyOnWriteArrayList<>();

    void add(IWebSocketPage page) {
        pages.add(page);
    }

    void remove(IWebSocketPage page) {
        pages.remove(page);
    }

    public void onConnected() {
        for (IWebSocketPage page : pages) page.onConnected();
    }

    public void onConnectError(Throwable cause) {
        for (IWebSocketPage page : pages) page.onConnectError(cause);
    }

    public void onDisconnected() {
        for (IWebSocketPage page : pages) page.onDisconnected();
    }

    public void onMessageResponse(Response response) {
        for (IWebSocketPage page : pages) page.onMessageResponse(response);
    }

    public void onSendMessageError(ErrorResponse error) {
        for (IWebSocketPage page : pages) page.onSendMessageError(error);
    }
}
