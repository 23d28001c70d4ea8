package com.telrenix.survey.nim.avchat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.telrenix.survey.oss.OssManager;
import com.telrenix.survey.utils.ToastUtils;
import com.netease.nim.avchatkit.AVChatKit;
import com.netease.nim.avchatkit.event.SnapshotCallback;
import com.netease.nim.avchatkit.event.TakePicturesHandler;
import com.netease.nim.avchatkit.event.VideoHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Compresses a captured snapshot and uploads it to OSS on a background thread, then reports the
 * result through TakePicturesHandler.
 */
public class PicUploadCallback implements SnapshotCallback {

    @Override
    public void doUpload(final String file) {
        Log.e("oss", "开始上传文件" + file);


        new Thread(new Runnable() {
            @Override
            public void run() {
                Long start = System.currentTimeMillis();
                try {
                    // The output sits next to the input, so "/x/a.png" becomes "/x/a_cp.jpg". A
                    // path without a dot makes substring throw, and the failure branch runs.
                    String compressedPath = file.substring(0, file.lastIndexOf(".")) + "_cp.jpg";
                    File originalFile = new File(file);
                    Long originalSize = originalFile.length();
                    File f = sizeCompress(file, compressedPath);

                    Log.e("oss", "图片压缩 原大小" + originalSize + " 压缩后大小" + f.length());

                    // The object key combines the case id and the current millis, for example
                    // "case/42/video/<millis>.jpg".
                    String fileName = System.currentTimeMillis() + ".jpg";
                    String ossFilePath = "case/" + VideoHolder.getVideoDomain().getCaseId() + "/video/" + fileName;

                    Log.e("开始上传压缩文件", "开始上传压缩文件" + f);
                    String url = OssManager.getInterface().multipartUpload(f.getPath(), ossFilePath);
                    TakePicturesHandler.emitSuccess(url);
                    ToastUtils.showToast(AVChatKit.getContext(), "上传完成");
                } catch (Exception e) {
                    Log.e("PicUploadCallback", "上传失败", e);
                    TakePicturesHandler.emitFailed();
                    ToastUtils.showToast(AVChatKit.getContext(), "网络延迟，上传失败");
                } finally {
                    Log.i("上传耗时", String.valueOf(System.currentTimeMillis() - start));
                }
            }
        }).start();
    }

    /**
     * 150 * 1024 = 153600 bytes, the target size for compressed snapshots.
     */
    private static long default_size = 150 * 1024;

    private int calQuality(File file) {
        //根据文件大小，计算压缩质量
        if (file.length() <= default_size) return 100;

        Double res = Double.valueOf(default_size / file.length() * 100);
        return res.intValue();
    }


    /**
     * Encodes once at the caller's quality (0-100). A write error is thrown as a RuntimeException.
     */
    public static File sizeCompress(String originalFile, String newFile, int quality) {
        File f = new File(newFile);
        Bitmap bitmap = BitmapFactory.decodeFile(originalFile);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);

        try (FileOutputStream fos = new FileOutputStream(f)) {
            fos.write(baos.toByteArray());
            fos.flush();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return f;
    }


    /**
     * Encodes at quality 100, then lowers quality by 5 until the JPEG fits default_size. A write
     * error is thrown as a RuntimeException, so no missing or partial file is returned.
     */
    public static File sizeCompress(String originalFile, String newFile) {
        File f = new File(newFile);
        Bitmap bitmap = BitmapFactory.decodeFile(originalFile);

        // 质量每次降低 5，直到不超过 default_size
        int quality = 100;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);

        while (baos.toByteArray().length > default_size) {
            Log.e("开始上传压缩文件", "比率:" + quality + "  " + baos.toByteArray().length);
            quality -= 5;
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }

        try (FileOutputStream fos = new FileOutputStream(f)) {
            fos.write(baos.toByteArray());
            fos.flush();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return f;
    }


}
