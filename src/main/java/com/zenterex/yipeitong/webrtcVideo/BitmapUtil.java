/*
 * Static helpers for loading an image file at reduced size. A bounds-only decode reads the
 * dimensions without allocating pixels, calculateInSampleSize turns those dimensions and the
 * requested size into a sampling factor, and decodeSampledBitmapFromFile runs these two passes in
 * that order.
 */
package com.zenterex.yipeitong.webrtcVideo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * @FileName: BitmapUtil.java
 */
public class BitmapUtil {
    /**
     * 获得图片的宽和高，并不把图片加载到内存中
     * <p>
     * 获取压缩图片信息
     *
     * @param pathName
     */
    public static void checkArgs(String pathName) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);
        int height = options.outHeight;
        int width = options.outWidth;
        String imageType = options.outMimeType;
    }

    /**
     * 计算采样值
     *
     * @param options
     * @param reqWidth
     * @param reqHeight
     * @return
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // An image that already fits within both requested bounds keeps a factor of 1, that is,
        // full resolution.
        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            // The smaller rounded ratio wins. For example, 4000x3000 against 1000x1000 gives a
            // height ratio of 3 and a width ratio of 4, so 3. Because Math.round can round up, a
            // side may end up below the request: 1500/1000 rounds to 2, giving 750.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * 解析bitmap
     *
     * @param pathName
     * @param reqWidth
     * @param reqHeight
     * @return
     */
    public static Bitmap decodeSampledBitmapFromFile(String pathName, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // In this first pass decodeFile only fills outWidth, outHeight and outMimeType; it returns
        // no bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Must be reset so the second decode returns pixels, now downsampled by inSampleSize.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(pathName, options);
    }
}
