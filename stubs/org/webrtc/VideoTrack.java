package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the WebRTC media engine (native code that cannot run here): a video track, which
 * hands the frames of its source to its sinks while it is enabled.
 */
public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

    /** Where a capturer delivers the track's frames. */
    final VideoSink source = new VideoSink() {
        @Override
        public void onFrame(VideoFrame frame) {
            if (!enabled()) return;
            for (VideoSink sink : sinks) sink.onFrame(frame);
        }
    };

    VideoTrack(String id) {
        super(id);
    }

    public void addSink(VideoSink sink) {
        sinks.add(sink);
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }
}
