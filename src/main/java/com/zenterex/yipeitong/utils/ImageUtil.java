package com.zenterex.yipeitong.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Environment;
import android.util.Log;

import com.zenterex.yipeitong.Bean.MessageEvent;
import com.zenterex.yipeitong.webrtcVideo.BitmapUtil;

import org.greenrobot.eventbus.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Decoding and saving of the photos the camera screens and OCR modules keep. Relative folders are
 * under "<external storage>/dssp/".
 */
public class ImageUtil {
    private static final String TAG = "ImageUtil";
    /** compressImage lowers the JPEG quality until the bytes fit in this size. */
    private static final int MAX_COMPRESSED_BYTES = 100 * 1024;

    private static String root() {
        return Environment.getExternalStorageDirectory() + "/dssp/";
    }

    /** The image at path scaled down to fit in width x height, keeping its shape; null if it can't be decoded. */
    public static Bitmap getImageThumbnail(String path, int width, int height) {
        Bitmap bitmap = BitmapUtil.decodeSampledBitmapFromFile(path, width, height);
        if (bitmap == null) {
            return null;
        }
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        if (scale >= 1) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /** A captured photo, turned by rotation degrees, saved and announced as a MessageEvent. */
    public static void saveBitmap(Bitmap bitmap, int rotation) {
        saveBitmap(bitmap, rotation, null);
    }

    /**
     * As saveBitmap(Bitmap,int), with the lines written over the bottom left of the photo (null
     * lines are left out). The file is "dssp/temp/camera.jpg", outside the task folders whose
     * photos are counted, and the next shot replaces it: the screens subscribe on the main thread,
     * where the camera's callbacks run, so they have saved their own copies before post returns.
     */
    public static void saveBitmap(Bitmap bitmap, int rotation, String[] lines) {
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        if (lines != null) {
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.RED);
            paint.setTextSize(Math.max(12, bitmap.getWidth() / 30));
            float lineHeight = paint.getTextSize() * 1.3f;
            float y = bitmap.getHeight() - lineHeight * lines.length;
            for (String line : lines) {
                y += lineHeight;
                if (line != null) {
                    canvas.drawText(line, paint.getTextSize() / 2, y - paint.getTextSize() / 3, paint);
                }
            }
        }
        String path = write(bitmap, "temp", "camera", 100);
        if (path != null) {
            EventBus.getDefault().post(new MessageEvent(path));
        }
    }

    /** Saves the bitmap as "dssp/folder/number.jpg"; nothing for a null bitmap. */
    public static void saveContinuityCameraBitmap(Bitmap bitmap, String folder, int number) {
        write(bitmap, folder, String.valueOf(number), 90);
    }

    /** Saves the bitmap as "dssp/folder/name.jpg"; nothing for a null bitmap. */
    public static void saveOcrBitmap(Bitmap bitmap, String folder, String name, boolean isAlum) {
        write(bitmap, folder, name, 90);
    }

    /** Writes JPEG bytes (from compressImage) as "dssp/folder/name.jpg"; nothing for null. */
    public static void saveOcrBitmap(byte[] jpeg, String folder, String name, boolean isAlum) {
        if (jpeg != null) {
            write(jpeg, folder, name);
        }
    }

    /** The bitmap as JPEG bytes of at most MAX_COMPRESSED_BYTES where quality 10 allows; null for null. */
    public static byte[] compressImage(Bitmap image) {
        if (image == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        image.compress(Bitmap.CompressFormat.JPEG, quality, out);
        while (out.size() > MAX_COMPRESSED_BYTES && quality > 10) {
            out.reset();
            quality -= 10;
            image.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return out.toByteArray();
    }

    private static String write(Bitmap bitmap, String folder, String name, int quality) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return write(out.toByteArray(), folder, name);
    }

    private static String write(byte[] jpeg, String folder, String name) {
        File dir = new File(root() + folder);
        dir.mkdirs();
        File file = new File(dir, name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg);
            return file.getPath();
        } catch (IOException e) {
            Log.e(TAG, "saving " + file + " failed", e);
            return null;
        }
    }
}
