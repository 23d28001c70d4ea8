package com;

/**
 * Service addresses the code reads. They are plain fields so that a run can point them at another
 * machine (the replacement server in stubs/, for instance).
 */
public class Config {
    /** Call-signalling WebSocket. */
    public static String URL_WEB_APP = "wss://im.service.example/imserver/websocket";
    /** TRTC UserSig endpoint: POST userID, answers userSig and sdkAppID. */
    public static String URL_WEB_UTIL = "https://im.service.example/imserver/rest/trtc/getUserSig";
    /** Task push socket (GWebSocketContainer); JS gives the address in use through initAddress. */
    public static String URL_TASK_SOCKET = "ws://127.0.0.1:8080/socket";
    /** Whether a user is on the signalling server: GET ?userAccount=. */
    public static String URL_IS_ONLINE = "https://im.service.example/imserver/rest/dsspnetty/DsspnettyApiService/isOnline";
    /** OAuth2 token (sign-in) for the photo upload. */
    public static String URL_OAUTH_TOKEN = "https://sso-test.example/uaa/oauth/token";
    /** Upload of a call screenshot to the task. */
    public static String URL_UPLOAD_PHOTO = "https://api-test.example/ocserver/rest/onlineclaim/OCDocContentService/uploadPhoto";
    /** Head of the app's REST services (SampleApplicationLike.URL_HEAD). */
    public static String URL_HEAD = "https://api.carservice.example/xpserver";
    /** Aliyun OSS endpoint of the snapshot uploads (OssModule). */
    public static String OSS_ENDPOINT = "oss-cn-hangzhou.aliyuncs.com";
}
