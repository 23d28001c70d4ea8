package com.zenterex.yipeitong.webrtcVideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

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
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/** The call recording's helpers: frames into an MP4, clearing the frame folder, the time shown. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Bitmap frame(int color) {
        int[] pixels = new int[32 * 48];
        Arrays.fill(pixels, color);
        return Bitmap.createBitmap(pixels, 32, 48, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void framesBecomeAnMp4InTheirOrderAndColours() throws Exception {
        File mp4 = new File(tmp.getRoot(), "call.mp4");
        SequenceEncoderMp4 encoder = new SequenceEncoderMp4(mp4);
        encoder.encodeImage(frame(Color.RED));
        encoder.encodeImage(frame(Color.BLUE));
        encoder.encodeImage(frame(Color.BLUE));
        encoder.finish();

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
        Picture rgb = Picture.create(yuv.getWidth(), yuv.getHeight(), ColorSpace.RGB);
        ColorUtil.getTransform(yuv.getColor(), ColorSpace.RGB).transform(yuv, rgb);
        int at = (yuv.getHeight() / 2 * yuv.getWidth() + yuv.getWidth() / 2) * 3;
        byte[] data = rgb.getPlaneData(0);
        return Color.rgb(data[at] > 0 ? 255 : 0, data[at + 1] > 0 ? 255 : 0, data[at + 2] > 0 ? 255 : 0);
    }

    @Test
    public void clearingTheFramesKeepsTheFolders() throws Exception {
        File shots = tmp.newFolder("shotTest");
        new File(shots, "1.jpg").createNewFile();
        new File(shots, "2.jpg").createNewFile();
        File inner = new File(shots, "inner");
        inner.mkdir();

        assertTrue(FileUtils.deleteFileNotDir(shots.getAbsolutePath()));
        assertEquals(Arrays.asList("inner"), Arrays.asList(shots.list()));
        assertFalse(FileUtils.deleteFileNotDir(new File(shots, "absent").getAbsolutePath()));
    }

    @Test
    public void recordingTimeShowsHoursOnlyFromOneHour() {
        assertEquals("00:00", SystemUtils.formatTime(0));
        assertEquals("59:59", SystemUtils.formatTime(3599));
        assertEquals("01:00:05", SystemUtils.formatTime(3605));
    }
}
