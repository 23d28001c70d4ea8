/*
 * Tests the call recording and its helpers. SequenceEncoderMp4 writes bitmaps into an MP4, which
 * is read back with jcodec to check the frame count, the size and the colours. The three call
 * screens are driven by reflection through start, onFrame and stop. First the dsVideo path is
 * blocked, so each screen must fail; then the path is freed, so each screen's video must hold five
 * frames in order. FileUtils.deleteFileNotDir and SystemUtils.formatTime are checked on their own.
 * The screen test swaps the shared SDK_WebApp.webSocket and restores it at the end.
 */
package com.zenterex.yipeitong.webrtcVideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.dalsanor.webrtclib.ws.WebSocketClient;
import com.zenterex.yipeitong.SDK_WebApp;
import com.zenterex.yipeitong.trtcTencentVideo.TRTCCalledActivity;
import com.zenterex.yipeitong.utils.FileUtils;
import com.zenterex.yipeitong.utils.SystemUtils;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.scale.ColorUtil;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The call recording: the call screens' frames into an MP4, its helpers, the time shown. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a one-colour 32×48 ARGB bitmap. The array holds 1536 pixels laid out in 48 rows of
     * 32.
     */
    private static Bitmap frame(int color) {
        int[] pixels = new int[32 * 48];
        Arrays.fill(pixels, color);
        return Bitmap.createBitmap(pixels, 32, 48, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void framesBecomeAnMp4InTheirOrderAndColours() throws Exception {
        File mp4 = new File(tmp.getRoot(), "call.mp4");
        SequenceEncoderMp4 encoder = new SequenceEncoderMp4(mp4);
        // Three frames are encoded, the last two identical, so a count of 3 shows that repeated
        // images each stay a frame.
        encoder.encodeImage(frame(Color.RED));
        encoder.encodeImage(frame(Color.BLUE));
        encoder.encodeImage(frame(Color.BLUE));
        encoder.finish();

        // The first channel reads only the track metadata through the demuxer; a fresh channel
        // lets FrameGrab decode from the first frame.
        try (SeekableByteChannel in = NIOUtils.readableChannel(mp4)) {
            DemuxerTrack video = MP4Demuxer.createMP4Demuxer(in).getVideoTracks().get(0);
            assertEquals(3, video.getMeta().getTotalFrames());
            assertEquals(32, video.getMeta().getVideoCodecMeta().getSize().getWidth());
            assertEquals(48, video.getMeta().getVideoCodecMeta().getSize().getHeight());
        }
        try (SeekableByteChannel in = NIOUtils.readableChannel(mp4)) {
            FrameGrab grab = FrameGrab.createFrameGrab(in);
            assertEquals("red first", Color.RED, centre(grab.getNativeFrame()));
            assertEquals("then blue", Color.BLUE, centre(grab.getNativeFrame()));
        }
    }

    /** The colour at the centre of a decoded frame, each channel rounded to 0 or 255. */
    private static int centre(Picture yuv) {
        // The decoded picture is in the codec's colour space, so it is converted to packed RGB
        // before a pixel is read.
        Picture rgb = Picture.create(yuv.getWidth(), yuv.getHeight(), ColorSpace.RGB);
        ColorUtil.getTransform(yuv.getColor(), ColorSpace.RGB).transform(yuv, rgb);
        // Byte offset of the middle pixel in the single RGB plane, at 3 bytes per pixel. For 32×48
        // it is (24·32 + 16)·3 = 2352.
        int at = (yuv.getHeight() / 2 * yuv.getWidth() + yuv.getWidth() / 2) * 3;
        byte[] data = rgb.getPlaneData(0);
        // Each channel byte is compared with zero, so the lossy decode of a pure colour rounds
        // back to the exact Color constant.
        return Color.rgb(data[at] > 0 ? 255 : 0, data[at + 1] > 0 ? 255 : 0, data[at + 2] > 0 ? 255 : 0);
    }

    /** Waits for the condition, running the UI thread meanwhile. */
    private static void until(Callable<Boolean> condition) throws Exception {
        // Polls up to 500 times with 20 ms sleeps, about 10 s, idling the main looper each round
        // so work posted to the UI thread runs. The final assert fails if the condition never
        // held.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theCallScreensRecordTheirFramesInTheOrderTaken() throws Exception {
        // The shared socket is kept aside and replaced by a client for a local port-1 address
        // while the screens run, then put back.
        WebSocketClient socket = SDK_WebApp.webSocket;
        SDK_WebApp.webSocket = new WebSocketClient("ws://127.0.0.1:1/", "videoSignaling", RuntimeEnvironment.getApplication());
        List<Activity> screens = new ArrayList<>();
        // Each screen gets a peerId extra and is fully set up, then driven by reflection through
        // the same private start, onFrame and stop.
        for (Class<? extends Activity> type : Arrays.asList(CallerActivity.class, CalledActivity.class, TRTCCalledActivity.class)) {
            screens.add(Robolectric.buildActivity(type, new Intent().putExtra("peerId", "alice")).setup().get());
        }
        // The test reads videos from dsVideo and expects the held frames in shotTest to be gone
        // once a recording ends.
        File videos = new File(Environment.getExternalStorageDirectory(), "dsVideo");
        File shots = new File(Environment.getExternalStorageDirectory(), "shotTest");
        // no video file can be made: the screen says so and takes no frames
        assertTrue(videos.createNewFile());
        // With a plain file named dsVideo in place, each screen must show the failure toast, keep
        // shotTest empty and hide lintLL.
        for (Activity screen : screens) {
            // Reset so the same toast from the previous screen cannot satisfy this screen's wait.
            ShadowToast.reset();
            ReflectionHelpers.callInstanceMethod(screen, "start");
            ReflectionHelpers.callInstanceMethod(screen, "onFrame", ClassParameter.from(Bitmap.class, frame(Color.RED)));
            ReflectionHelpers.callInstanceMethod(screen, "stop");
            Thread.sleep(200);
            until(() -> "视频录制失败".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(0, shots.list().length);
            assertEquals(View.GONE, ((View) ReflectionHelpers.getField(screen, "lintLL")).getVisibility());
        }

        // Removing the file frees the path, so the second round can write videos.
        assertTrue(videos.delete());
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK};
        for (Activity screen : screens) {
            ReflectionHelpers.callInstanceMethod(screen, "start");
            for (int color : colors) {
                Bitmap frame = frame(color);
                ReflectionHelpers.callInstanceMethod(screen, "onFrame", ClassParameter.from(Bitmap.class, frame));
                // The next frame is sent only after the screen has recycled this one, so frames go
                // in one at a time.
                until(frame::isRecycled);
                Thread.sleep(2);
            }
            ReflectionHelpers.callInstanceMethod(screen, "stop");
            // Stopping counts as finished once shotTest is empty again.
            until(() -> shots.list().length == 0);
            File[] made = videos.listFiles();
            // Earlier screens' videos stay in dsVideo, so the last file by name is taken as this
            // screen's.
            Arrays.sort(made);
            try (SeekableByteChannel in = NIOUtils.readableChannel(made[made.length - 1])) {
                FrameGrab grab = FrameGrab.createFrameGrab(in);
                for (int color : colors) {
                    // All five colours must come back in the order sent; the screen's class name
                    // labels a failure.
                    assertEquals(screen.getClass().getSimpleName(), color, centre(grab.getNativeFrame()));
                }
            }
        }
        SDK_WebApp.webSocket = socket;
    }

    @Test
    public void clearingTheFramesKeepsTheFolders() throws Exception {
        File shots = tmp.newFolder("shotTest");
        new File(shots, "1.jpg").createNewFile();
        new File(shots, "2.jpg").createNewFile();
        File inner = new File(shots, "inner");
        inner.mkdir();

        // Deleting clears the files but keeps the subfolder and returns true. A path that does not
        // exist returns false.
        assertTrue(FileUtils.deleteFileNotDir(shots.getAbsolutePath()));
        assertEquals(Arrays.asList("inner"), Arrays.asList(shots.list()));
        assertFalse(FileUtils.deleteFileNotDir(new File(shots, "absent").getAbsolutePath()));
    }

    @Test
    public void recordingTimeShowsHoursOnlyFromOneHour() {
        // Input is in seconds. 3599 is 59 min 59 s, giving "59:59"; 3605 is 1 h 0 min 5 s, giving
        // "01:00:05". Hours appear only from 3600.
        assertEquals("00:00", SystemUtils.formatTime(0));
        assertEquals("59:59", SystemUtils.formatTime(3599));
        assertEquals("01:00:05", SystemUtils.formatTime(3605));
    }
}
