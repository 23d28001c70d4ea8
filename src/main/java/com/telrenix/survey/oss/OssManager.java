/*
 * Uploads a local file to an Alibaba Cloud OSS bucket in 1 MB parts, signing each upload with
 * temporary STS credentials fetched from the app's own server. initConfig must run before any
 * upload, because both the client and the credential request read the bucket, endpoint, server
 * URL, token and Context stored there. Each multipartUpload builds a fresh OSSClient, which first
 * makes a synchronous HTTP request for new credentials. The whole upload path therefore blocks on
 * the network and must not run on the UI thread.
 */
package com.telrenix.survey.oss;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.CompleteMultipartUploadResult;
import com.alibaba.sdk.android.oss.model.MultipartUploadRequest;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * oss管理类
 */
public class OssManager {
    private OssConfig ossConfig;
    private static OssManager manager;
    Context context;

    private OssManager() {
    }

    /**
     * Creates the shared instance on the first call; later calls return the same object, carrying
     * whatever config initConfig last stored.
     */
    public static OssManager getInterface() {
        if (manager == null) {
            manager = new OssManager();
        }
        return manager;
    }

    /**
     * Replaces any earlier config, so later uploads use the new bucket, server and token.
     */
    public void initConfig(OssConfig ossConfig, Context context) {
        this.ossConfig = ossConfig;
        this.context = context;
    }

    private OSSClient getClient() {
        // getStsSecurity returns null when fetching fails, so the next line throws;
        // multipartUpload's catch then reports that as an upload failure.
        StsSecurity security = getStsSecurity();
        OSSStsTokenCredentialProvider provider = new OSSStsTokenCredentialProvider(security.getAccessKeyId(),
                security.getAccessKeySecret(), security.getSecurityToken());
        return new OSSClient(context, ossConfig.getEndpoint(), provider);
    }

    /**
     * 分块上传
     *
     * @param localFile 本地文件地址
     * @param objectKey oss上文件的地址
     * @return 上传后的位置
     */
    public String multipartUpload(String localFile, String objectKey) {
        try {
            // 创建元数据。
            ObjectMetadata meta = new ObjectMetadata();
            // 创建MultipartUploadRequest，设置上传的Bucket、ObjectKey和本地文件路径。
            MultipartUploadRequest request = new MultipartUploadRequest(ossConfig.getBucketName(),
                    objectKey, localFile, meta);
            // 设置上传的分片大小为1 MB。
            request.setPartSize(1024 * 1024L);
            // 设置上传进度回调。
            request.setProgressCallback(new OSSProgressCallback<MultipartUploadRequest>() {

                @Override
                public void onProgress(MultipartUploadRequest request, long currentSize, long totalSize) {

                }
            });
            // 分片上传。
            OSSClient client = getClient();
            // Blocks until every part has been sent and the multipart upload has been completed on
            // the server.
            CompleteMultipartUploadResult uploadResult = client.multipartUpload(request);
            Log.i("oss", "上传成功: ".concat(JSON.toJSONString(uploadResult)));
            // The location is the object's address as reported by OSS in the completion result.
            return uploadResult.getLocation();
        } catch (Exception e) {
            // Any failure, including missing credentials, surfaces as an unchecked
            // RuntimeException that keeps the original cause.
            throw new RuntimeException("上传失败", e);
        }
    }

    /**
     * 获取sts临时令牌
     *
     * @return sts临时令牌，失败时为null
     */
    public StsSecurity getStsSecurity() {
        try {
            // The server token travels in a header literally named Bearer, not in an Authorization
            // header.
            Request request = new Request.Builder()
                    .get()
                    .url(getUrl())
                    .header("Bearer", ossConfig.getToken())
                    .build();
            Log.i("oss--request", request.url().toString());
            OkHttpClient client = new OkHttpClient.Builder().build();
            // execute() runs the call synchronously on the calling thread.
            Response response = client.newCall(request).execute();
            ResponseBody body = response.body();
            String string = body.string();
            JSONObject jobj = JSON.parseObject(string);
            // The credentials sit in the data field of the response's JSON envelope and are mapped
            // onto StsSecurity by field name.
            return JSON.parseObject(jobj.getString("data"), StsSecurity.class);
        } catch (Exception e) {
            // Errors are only logged, so a caller sees nothing but the null return.
            Log.i("oss", "获取sts失败", e);
        }
        return null;
    }

    private String getUrl() {
        // Appends the path directly; for example, a server URL of api.host gives
        // api.host/upload/generator-token.
        return ossConfig.getServerUrl() + "/upload/generator-token";
    }
}
