package com.zenterex.yipeitong.webrtcVideo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import org.webrtc.EglBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The video views of a call: index 0 for this side, the others for far sides as they enter. In
 * the float layout the first child fills the layout and the other shown ones float over it as
 * small windows down the right edge; a far side that enters comes first.
 */
public class TRTCVideoViewLayout extends RelativeLayout {
    private static final int MAX_MEMBERS = 4;
    private final List<VideoView> videoViews = new ArrayList<>();
    private String userId;

    public TRTCVideoViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** This side's id, for its own view. */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void initView(Context context, EglBase eglBase) {
        for (int i = 0; i < MAX_MEMBERS; i++) {
            VideoView view = new VideoView(context);
            view.init(eglBase.getEglBaseContext());
            view.setVisibility(i == 0 ? VISIBLE : GONE);
            videoViews.add(view);
            addView(view);
        }
        videoViews.get(0).setUserId(userId);
        updateLayoutFloat();
    }

    public VideoView getCloudVideoViewByIndex(int index) {
        return videoViews.get(index);
    }

    /** A view for the far side userId, shown first; null when every view is taken. */
    public VideoView onMemberEnter(String userId) {
        VideoView view = find(userId);
        for (int i = 1; view == null && i < videoViews.size(); i++) {
            if (videoViews.get(i).getUserId() == null) view = videoViews.get(i);
        }
        if (view == null) return null;
        view.setUserId(userId);
        view.setVisibility(VISIBLE);
        removeView(view);
        addView(view, 0);
        updateLayoutFloat();
        return view;
    }

    /** Frees the far side's view and puts it last, so that a shown view fills the layout. */
    public void onMemberLeave(String userId) {
        VideoView view = find(userId);
        if (view == null) return;
        view.setUserId(null);
        view.setVisibility(GONE);
        if (view.getParent() == this) {
            removeView(view);
            addView(view);
        }
        updateLayoutFloat();
    }

    public void updateLayoutFloat() {
        int width = getResources().getDisplayMetrics().widthPixels / 4;
        int height = width * 4 / 3;
        int margin = width / 10;
        int floating = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp;
            if (i == 0) {
                lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            } else {
                lp = new LayoutParams(width, height);
                lp.addRule(ALIGN_PARENT_TOP);
                lp.addRule(ALIGN_PARENT_RIGHT);
                lp.topMargin = margin + floating * (height + margin);
                lp.rightMargin = margin;
                if (child.getVisibility() == VISIBLE) floating++;
            }
            child.setLayoutParams(lp);
            if (child instanceof VideoView) ((VideoView) child).setZOrderMediaOverlay(i > 0);
        }
    }

    /** Releases the views and takes them out. */
    public void close() {
        for (VideoView view : videoViews) view.release();
        removeAllViews();
    }

    private VideoView find(String userId) {
        for (VideoView view : videoViews) {
            if (userId != null && userId.equals(view.getUserId())) return view;
        }
        return null;
    }
}
