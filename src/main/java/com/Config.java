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
    /** Head of the app's REST services (SampleApplicationLike.URL_HEAD). */
    public static String URL_HEAD = "https://api.carservice.example/xpserver";
}
