/*
 * Exposes OSS setup to React Native JavaScript as the native module named OssModule. config
 * combines the bucket, server URL and token passed from JavaScript with the endpoint fixed in
 * Config.OSS_ENDPOINT. It then stores the result in the shared OssManager for later uploads.
 */
package com.telrenix.survey.oss;

import com.Config;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import javax.annotation.Nonnull;

public class OssModule extends ReactContextBaseJavaModule {
    private static final String NAME = "OssModule";
    private static final String TAG = "OssModule";
    private final ReactApplicationContext context;

    public OssModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
    }

    /**
     * 配置
     *
     * @param bucket  bucket
     * @param url     系统接口地址
     * @param token   token
     * @param promise 回调
     */
    @ReactMethod
    public void config(String bucket, String url, String token, Promise promise) {
        OssConfig ossConfig = new OssConfig(bucket, url, Config.OSS_ENDPOINT, token);
        OssManager.getInterface().initConfig(ossConfig, context);
        // Resolves immediately with null; it neither validates the values nor contacts any server.
        promise.resolve(null);
    }

    @Nonnull
    @Override
    public String getName() {
        // JavaScript finds this module under this name in NativeModules.
        return NAME;
    }
}
