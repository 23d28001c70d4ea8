package com.intsig.ccrengine;

/** Stand-in for the Intsig bank card SDK's helper (not served here): the text of an error code. */
public class CommonUtil {
    public static String commentMsg(int code) {
        switch (code) {
            case 103:
                return "超过时间限制";
            case 104:
                return "达到设备上限";
            case 203:
            case 204:
                return "网络错误";
            case 205:
                return "无法识别";
            default:
                return "其他错误";
        }
    }
}
