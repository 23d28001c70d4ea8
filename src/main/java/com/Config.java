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
    /** Aliyun OSS endpoint of the snapshot uploads (OssModule). */
    public static String OSS_ENDPOINT = "oss-cn-hangzhou.aliyuncs.com";
}
