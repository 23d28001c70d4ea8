package com.zenterex.yipeitong.webrtcVideo;

import android.content.Context;

import org.webrtc.SurfaceViewRenderer;

/**
 * A video renderer that knows whose video it shows.
 */
public class VideoView extends SurfaceViewRenderer {
    private String userId;

    public VideoView(Context context) {
        super(context);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
