package com.telrenix.survey.oss;

/**
 * OssManager's upload settings: the bucket, the system server that issues STS credentials, the
 * OSS endpoint and the token that the server is called with.
 */
public class OssConfig {
    private String bucketName;
    private String serverUrl;
    private String endpoint;
    private String token;

    public OssConfig(String bucketName, String serverUrl, String endpoint, String token) {
        this.bucketName = bucketName;
        this.serverUrl = serverUrl;
        this.endpoint = endpoint;
        this.token = token;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getToken() {
        return token;
    }
}
