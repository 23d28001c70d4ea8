package com.zenterex.yipeitong.Bean;

/**
 * Posted on EventBus by ImageUtil.saveBitmap once a captured photo is on disk; the message is the
 * file's path.
 */
public class MessageEvent {
    private final String message;

    public MessageEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
