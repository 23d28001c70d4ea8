package com.zenterex.yipeitong.webrtcVideo;

import android.graphics.Bitmap;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.Codec;
import org.jcodec.common.Format;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;

import java.io.File;
import java.io.IOException;

/**
 * Writes the recorded call frames into an H.264 MP4 file with JCodec. The frames are taken every
 * 100 ms, so the video plays at 10 frames a second.
 */
public class SequenceEncoderMp4 {
    private static final int FPS = 10;
    private final SeekableByteChannel out;
    private final SequenceEncoder encoder;

    public SequenceEncoderMp4(File file) throws IOException {
        out = NIOUtils.writableChannel(file);
        encoder = new SequenceEncoder(out, Rational.R(FPS, 1), Format.MOV, Codec.H264, null);
    }

    /** Adds the bitmap as the next frame. */
    public void encodeImage(Bitmap bitmap) throws IOException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        Picture picture = Picture.create(width, height, ColorSpace.RGB);
        byte[] rgb = picture.getPlaneData(0);
        // JCodec keeps 8-bit samples shifted by -128
        for (int i = 0, j = 0; i < argb.length; i++) {
            rgb[j++] = (byte) (((argb[i] >> 16) & 0xff) - 128);
            rgb[j++] = (byte) (((argb[i] >> 8) & 0xff) - 128);
            rgb[j++] = (byte) ((argb[i] & 0xff) - 128);
        }
        encoder.encodeNativeFrame(picture);
    }

    /** Writes the MP4 index and closes the file. */
    public void finish() throws IOException {
        try {
            encoder.finish();
        } finally {
            NIOUtils.closeQuietly(out);
        }
    }
}
