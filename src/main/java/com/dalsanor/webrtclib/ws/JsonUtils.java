/*
 * Builds the JSON text messages a client sends over a signaling socket: registration, calls,
 * rooms, WebRTC session exchange, chat and image upload. Every signaling message is a fastjson
 * object with three keys. "type" names the message, "headers" carries routing fields such as
 * sendName, receiverName and a fixed appId, and "data" carries the payload. Each method is static
 * and builds fresh objects on every call, so nothing is shared between calls and they may run in
 * any order. Builders wrapped in try/catch return an empty string on failure, while the IM,
 * heartbeat and upload builders let exceptions reach the caller.
 */
package com.dalsanor.webrtclib.ws;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.webrtc.IceCandidate;

public class JsonUtils {
    /**
     * Log tag for the builders that print the finished message with Log.e before returning it.
     */
    private static final String TAG = "JsonUtils";

    /**
     * 注册
     */
    public static String register(String userId, String orgId) {
        // The empty headers object is still sent so the envelope keeps all three keys, and client
        // is the fixed value "app". If anything inside throws, the stack trace is printed and ""
        // is returned, so callers should treat an empty result as a failed build rather than send
        // it.
        try {
            JSONObject headers = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("userId", userId);
            data.put("orgId", orgId);
            data.put("appId", "your_app_id");
            data.put("client", "app");
            JSONObject json = new JSONObject();
            json.put("type", "register");
            json.put("headers", headers);
            json.put("data", data);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * 登录
     */
    public static String login(String userId) {
        // Same envelope as register, but data carries only userId and appId, with no orgId or
        // client field.
        try {
            JSONObject headers = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("userId", userId);
            data.put("appId", "your_app_id");
            JSONObject json = new JSONObject();
            json.put("type", "login");
            json.put("headers", headers);
            json.put("data", data);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * 呼叫
     */
    public static String sendCall(String sendName, String receiverName) {
        // Unlike sendOffer, this puts "offer" in the top-level type and carries no SDP. Its data
        // holds only an empty message object, so it signals a call request rather than a session
        // description.
        try {
            JSONObject headers = new JSONObject();
            headers.put("sendName", sendName);
            headers.put("receiverName", receiverName);
            headers.put("appId", "your_app_id");

            JSONObject message = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("message", message);

            JSONObject json = new JSONObject();
            json.put("type", "offer");
            json.put("headers", headers);
            json.put("data", data);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 接受
     */
    public static String sendAccept(String sendName, String receiverName) {
        // Reply to sendCall: top-level type "answer" with data.success set to true and an empty
        // message object, again with no SDP.
        try {
            JSONObject headers = new JSONObject();
            headers.put("sendName", sendName);
            headers.put("receiverName", receiverName);
            headers.put("appId", "your_app_id");

            JSONObject message = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("success", true);
            data.put("message", message);

            JSONObject json = new JSONObject();
            json.put("type", "answer");
            json.put("headers", headers);
            json.put("data", data);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 拒绝
     */
    public static String sendRefuse(String sendName, String receiverName) {
        // A refusal travels as a "notice" whose data.message is the literal "refuse". Receivers
        // tell notices apart by this message string, as with "cancel", "invite", "handup" and
        // "remove-candidates" below.
        try {
            JSONObject headers = new JSONObject();
            headers.put("sendName", sendName);
            headers.put("receiverName", receiverName);
            headers.put("appId", "your_app_id");

            JSONObject data = new JSONObject();
            data.put("message", "refuse");
            JSONObject json = new JSONObject();
            json.put("type", "notice");
            json.put("headers", headers);
            json.put("data", data);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 取消
     */
    public static String sendCancle(String channelType, String sendName, String receiverName, String licenseNo) {
        // Same notice shape as sendRefuse with message "cancel", plus licenseNo and channelType
        // passed through unchanged.
        try {
            JSONObject headers = new JSONObject();
            headers.put("sendName", sendName);
            headers.put("receiverName", receiverName);
            headers.put("appId", "your_app_id");

            JSONObject data = new JSONObject();
            data.put("message", "cancel");
            data.put("licenseNo", licenseNo);
            data.put("channelType", channelType);
            JSONObject json = new JSONObject();
            json.put("type", "notice");
            json.put("headers", headers);
            json.put("data", data);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * 发送offer
     */
    public static String sendOffer(String sendName, String receiverName, JSONObject sdp) {
        // The sdp argument must hold an "sdp" key, and only that string is read from it. If sdp is
        // null, getString throws, the catch prints it and the method returns "". The top-level
        // type is "notice" and the description sits in data.offer, so receivers find which kind of
        // description it is in data.type.
        try {
            JSONObject headers = new JSONObject();
            headers.put("sendName", sendName);
            headers.put("receiverName", receiverName);
            headers.put("appId", "your_app_id");

            JSONObject offer = new JSONObject();
            offer.put("type", "offer");
            offer.put("sdp", sdp.getString("sdp"));

            JSONObject data = new JSONObject();
            data.put("type", "offer");
            data.put("offer", offer);

            JSONObject json = new JSONObject();
            json.put("type", "notice");
            json.put("headers", headers);
            json.put("data", data);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 发送answer
     */
    public static String sendAnswer(String sendName, String receiverName, JSONObject sdp) {
        // Mirrors sendOffer with the same null handling: the description goes under data.answer
        // and data.type is "answer".
        try {
            JSONObject headers = new JSONObject();
            headers.put("sendName", sendName);
            headers.put("receiverName", receiverName);
            headers.put("appId", "your_app_id");

            JSONObject answer = new JSONObject();
            answer.put("type", "answer");
            answer.put("sdp", sdp.getString("sdp"));

            JSONObject data = new JSONObject();
            data.put("type", "answer");
            data.put("answer", answer);

            JSONObject json = new JSONObject();
            json.put("type", "notice");
            json.put("headers", headers);
            json.put("data", data);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * 发送candidate
     */
    public static String sendCandidate(String sendName, String receiverName, JSONObject candidate) {
        // Only the "candidate" string is read from the argument. A null argument ends in the catch
        // and an empty string.
        try {
            JSONObject headers = new JSONObject();
            headers.put("sendName", sendName);
            headers.put("receiverName", receiverName);
            headers.put("appId", "your_app_id");

            JSONObject cand = new JSONObject();

            cand.put("candidate", candidate.getString("candidate"));
            // sdpMid and sdpMLineIndex are written as the string "0" on every call, whatever the
            // argument holds. Every candidate this method sends therefore carries mid "0" and
            // m-line index "0" as text, not numbers.
            cand.put("sdpMid", "0");
            cand.put("sdpMLineIndex", "0");

            JSONObject data = new JSONObject();
            data.put("type", "candidate");
            data.put("candidate", cand);

            JSONObject json = new JSONObject();
            json.put("type", "notice");
            json.put("headers", headers);
            json.put("data", data);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 创建房间
     */
    public static String sendCreateRoom(String sendName, String roomName) {
        // Creating a room addresses no receiver: headers hold only sendName and appId, and the
        // room name is nested one level down in data.roomData.
        try {
            JSONObject headers = new JSONObject();
            headers.put("sendName", sendName);
            headers.put("appId", "your_app_id");

            JSONObject data = new JSONObject();
            JSONObject roomData = new JSONObject();
            roomData.put("roomName", roomName);
            data.put("roomData", roomData);

            JSONObject json = new JSONObject();
            json.put("type", "create");
            json.put("headers", headers);
            json.put("data", data);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 加入房间
     */
    public static String sendJoinRoom(String sendName, String roomName) {
        // Joining also has no receiverName, but here roomName sits directly in data rather than
        // inside roomData as in sendCreateRoom.
        try {
            JSONObject headers = new JSONObject();
            headers.put("sendName", sendName);
            headers.put("appId", "your_app_id");

            JSONObject data = new JSONObject();
            data.put("roomName", roomName);

            JSONObject json = new JSONObject();
            json.put("type", "join");
            json.put("headers", headers);
            json.put("data", data);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 加入房间
     */
    public static String sendJoinRoom(String sendName, String roomName, String receiverName, boolean success) {
        // This overload answers a join request rather than making one. Its type is "agree", it
        // adds a receiverName, and success carries the caller's decision, e.g. false turns the
        // joiner away.
        try {
            JSONObject headers = new JSONObject();
            headers.put("sendName", sendName);
            headers.put("appId", "your_app_id");
            headers.put("receiverName", receiverName);

            JSONObject data = new JSONObject();
            data.put("roomName", roomName);
            data.put("success", success);

            JSONObject json = new JSONObject();
            json.put("type", "agree");
            json.put("headers", headers);
            json.put("data", data);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 同意加入房间
     */
    public static String sendAgreeJoin(String sendName, String receiverName, String roomName, List<String> memberList) {
        // memberList is serialized with JSON.toJSONString before being put, so roomData.memberList
        // is a string holding JSON text and receivers must parse it a second time. For example, a
        // list of a and b arrives as the string ["a","b"] rather than as an array. memberMax is
        // fixed at 4 and the sender is named as roomMaster.
        try {
            JSONObject headers = new JSONObject();
            headers.put("receiverName", receiverName);
            headers.put("appId", "your_app_id");
            headers.put("sendName", sendName);

            JSONObject data = new JSONObject();
            JSONObject roomData = new JSONObject();
            roomData.put("roomName", roomName);
            roomData.put("memberList", JSON.toJSONString(memberList));
            roomData.put("memberMax", 4);
            roomData.put("roomMaster", sendName);

            data.put("roomData", roomData);
            data.put("success", true);

            JSONObject json = new JSONObject();
            json.put("type", "agree");
            json.put("headers", headers);
            json.put("data", data);
            // Logs the whole message, member list included, at error level on every successful
            // build.
            Log.e(TAG, json.toString());
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 邀请消息
     */
    public static String sendInvaite(String channelType, String sendName, String receiverName, String roomName, String registNo, String licenseNo, List<String> memberList) {
        // Sends a room invitation with top-level type "offer", like sendCall, but carrying full
        // roomData: the same stringified memberList, memberMax 4, the sender as roomMaster and
        // roomType "live-mutual". It also forwards registNo, licenseNo and channelType unchanged,
        // adds client "app" and a fixed organization name, and sets success to true.
        try {
            JSONObject headers = new JSONObject();
            headers.put("receiverName", receiverName);
            headers.put("appId", "your_app_id");
            headers.put("sendName", sendName);

            JSONObject data = new JSONObject();
            JSONObject roomData = new JSONObject();
            roomData.put("roomName", roomName);
            roomData.put("memberList", JSON.toJSONString(memberList));
            roomData.put("memberMax", 4);
            roomData.put("roomMaster", sendName);
            roomData.put("roomType", "live-mutual");

            data.put("roomData", roomData);
            data.put("success", true);
            data.put("client", "app");
            data.put("registNo", registNo);
            data.put("licenseNo", licenseNo);
            data.put("channelType", channelType);
            data.put("name", "示例机构");


            JSONObject json = new JSONObject();
            json.put("type", "offer");
            json.put("headers", headers);
            json.put("data", data);
            // Logs the full invitation at error level before returning it, as sendAgreeJoin does.
            Log.e(TAG, json.toString());
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 拒绝加入房间
     */
    public static String sendRefuseJoin(String sendName, String receiverName) {
        // A refusal to a join request uses type "agree" with success false and a fixed message
        // text. Here roomName is a constant rather than taken from a parameter.
        try {
            JSONObject headers = new JSONObject();
            headers.put("sendName", sendName);
            headers.put("receiverName", receiverName);
            headers.put("appId", "your_app_id");

            JSONObject data = new JSONObject();

            data.put("roomName", "123");
            data.put("success", false);
            data.put("message", "拒绝加入房间");
            JSONObject json = new JSONObject();
            json.put("type", "agree");
            json.put("headers", headers);
            json.put("data", data);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * 邀请加入房间
     */
    public static String sendInvite(String sendName, String receiverName, String roomName) {
        // An invite notice carries only the message "invite" and the room name. Unlike
        // sendInvaite, it sends no member list or room details.
        try {
            JSONObject headers = new JSONObject();
            headers.put("sendName", sendName);
            headers.put("receiverName", receiverName);
            headers.put("appId", "your_app_id");

            JSONObject data = new JSONObject();
            data.put("message", "invite");
            data.put("roomName", roomName);
            JSONObject json = new JSONObject();
            json.put("type", "notice");
            json.put("headers", headers);
            json.put("data", data);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 离开消息
     */
    public static String sendLeave(String channelType, String sendName, String receiverName, String roomName, String licenseNo, String registNo) {
        // Leaving has its own top-level type "leave" and still sets data.message to "leave".
        // licenseNo, registNo and channelType are forwarded unchanged.
        try {
            JSONObject headers = new JSONObject();
            headers.put("sendName", sendName);
            headers.put("receiverName", receiverName);
            headers.put("appId", "your_app_id");

            JSONObject data = new JSONObject();
            data.put("message", "leave");
            data.put("roomName", roomName);
            data.put("licenseNo", licenseNo);
            data.put("registNo", registNo);
            data.put("channelType", channelType);


            JSONObject json = new JSONObject();
            json.put("type", "leave");
            json.put("headers", headers);
            json.put("data", data);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 移除candidate
     */
    public static String sendLocalIceCandidateRemovals(String sendName, String receiverName, IceCandidate[] candidates) {
        // A null candidates array throws in the loop and the method returns "". An empty array
        // gives an empty candidates list inside an otherwise normal notice.
        try {
            JSONObject headers = new JSONObject();
            headers.put("sendName", sendName);
            headers.put("receiverName", receiverName);
            headers.put("appId", "your_app_id");

            JSONArray jsonArray = new JSONArray();
            int index = 0;
            for (IceCandidate candidate : candidates) {
                // Each candidate is inserted at a position equal to the list's current size, which
                // appends them in array order, e.g. three candidates land at indices 0, 1 and 2.
                jsonArray.add(index++, toJsonCandidate(candidate));
            }

            // Entries use the label/id/candidate keys produced by toJsonCandidate, not the
            // candidate/sdpMid/sdpMLineIndex keys of sendCandidate, so receivers must read the two
            // messages differently.
            JSONObject data = new JSONObject();
            data.put("message", "remove-candidates");
            data.put("candidates", jsonArray);

            JSONObject json = new JSONObject();
            json.put("type", "notice");
            json.put("headers", headers);
            json.put("data", data);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Maps an IceCandidate to label (the m-line index as a number), id (the media id) and
     * candidate (the SDP line). There is no null check, so a null element throws and, through the
     * caller's catch, empties the whole removal message.
     */
    private static JSONObject toJsonCandidate(final IceCandidate candidate) {
        JSONObject json = new JSONObject();
        json.put("label", candidate.sdpMLineIndex);
        json.put("id", candidate.sdpMid);
        json.put("candidate", candidate.sdp);
        return json;
    }

    /**
     * 主动挂断
     */
    public static String sendHandup(String sendName, String receiverName) {
        // Hang-up is a notice whose only payload is the message "handup".
        try {
            JSONObject headers = new JSONObject();
            headers.put("sendName", sendName);
            headers.put("receiverName", receiverName);
            headers.put("appId", "your_app_id");

            JSONObject data = new JSONObject();
            data.put("message", "handup");

            JSONObject json = new JSONObject();
            json.put("type", "notice");
            json.put("headers", headers);
            json.put("data", data);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * 心跳
     */
    public static String sendHeartbeat() {
        // The heartbeat has no try/catch and no appId or routing headers. It has type "ping" with
        // empty headers and data objects, so it addresses the server rather than any peer.
        JSONObject headers = new JSONObject();
        JSONObject data = new JSONObject();
        JSONObject json = new JSONObject();
        json.put("type", "ping");
        json.put("headers", headers);
        json.put("data", data);
        return json.toString();
    }

    /**
     * content 文本消息
     */

    public static String sendIMMsg(String sendName, String receiverName,String text) {
        // Chat messages use type "MsgType" and nest the payload as data.msgBody.elems, an array
        // with one element whose type is "TEXT" and whose content.text is the text. There is no
        // try/catch here, so an exception reaches the caller instead of becoming "".
        JSONObject headers = new JSONObject();
        headers.put("sendName", sendName);
        headers.put("receiverName", receiverName);
        headers.put("appId", "your_app_id");
        JSONObject data = new JSONObject();
            JSONObject msgBody = new JSONObject();
                JSONArray elems = new JSONArray();
                    JSONObject elem = new JSONObject();
                        JSONObject content = new JSONObject();
                        content.put("text",text);
                    elem.put("content",content);
                    elem.put("type" ,"TEXT");
                elems.add(elem);
            msgBody.put("elems",elems);
        data.put("msgBody",msgBody);
        JSONObject json = new JSONObject();
        json.put("type", "MsgType");
        json.put("headers", headers);
        json.put("data", data);
        return json.toString();
    }
    /**
     * 图片消息
     */
    public static String sendImageMsg(String sendName, String receiverName,String text) {
        // Same shape as sendIMMsg, but with element type "IMAGE". The text argument is still
        // stored under content.text, so receivers tell images apart only by the element type.
        JSONObject headers = new JSONObject();
        headers.put("sendName", sendName);
        headers.put("receiverName", receiverName);
        headers.put("appId", "your_app_id");
        JSONObject data = new JSONObject();
            JSONObject msgBody = new JSONObject();
                JSONArray elems = new JSONArray();
                    JSONObject elem = new JSONObject();
                        JSONObject content = new JSONObject();
                         content.put("text",text);
                    elem.put("content",content);
                elem.put("type" ,"IMAGE");
                elems.add(elem);
            msgBody.put("elems",elems);
        data.put("msgBody",msgBody);
        JSONObject json = new JSONObject();
        json.put("type", "MsgType");
        json.put("headers", headers);
        json.put("data", data);
        return json.toString();
    }

    /**
     * 获取当前状态
     */
    public static String sendFreshMsg(String sendName ,String receiverName){
        // Status request in the same one-element shape, with element type "fresh" and an empty
        // text.
        JSONObject headers = new JSONObject();
        headers.put("sendName", sendName);
        headers.put("receiverName", receiverName);
        headers.put("appId", "your_app_id");

        JSONObject data = new JSONObject();

                JSONObject msgBody = new JSONObject();

                    JSONArray elems = new JSONArray();

        JSONObject elem = new JSONObject();

                            JSONObject content = new JSONObject();
                                    content.put("text","");
                            elem.put("content",content);
                elem.put("type" ,"fresh");
                elems.add(elem);
            msgBody.put("elems",elems);
        data.put("msgBody",msgBody);
        JSONObject json = new JSONObject();
        json.put("type", "MsgType");
        json.put("headers", headers);
        json.put("data", data);
        return json.toString();
    }

    /**
     * 状态回传
     */
    public static String sendFreshErrorMsg(String sendName ,String receiverName){
        // Status reply in the same shape, with element type "freshError" and an empty text, so the
        // type alone carries the meaning.
        JSONObject headers = new JSONObject();
        headers.put("sendName", sendName);
        headers.put("receiverName", receiverName);
        headers.put("appId", "your_app_id");

        JSONObject data = new JSONObject();
        JSONObject msgBody = new JSONObject();
            JSONArray elems = new JSONArray();
                JSONObject elem = new JSONObject();
                        JSONObject content = new JSONObject();
                            content.put("text","");
                        elem.put("content",content);
            elem.put("type" ,"freshError");
                elems.add(elem);
            msgBody.put("elems",elems);
        data.put("msgBody",msgBody);
        JSONObject json = new JSONObject();
        json.put("type", "MsgType");
        json.put("headers", headers);
        json.put("data", data);
        return json.toString();
    }


    /**
     * 构造OCR图片上传的json字符串
     */
    public static String constructPicUploadJson(String base64Photo, String taskId, String businessId,String manufacturer ,String macAddr){
        // Unlike the signaling builders, the upload body has no type/headers/data envelope: it
        // holds base64Photo and ocDocContent. sourceFlag is always "app", and manufacturer and
        // macAddr are forwarded as given.
        JSONObject ocContent = new JSONObject();

        ocContent.put("taskId",taskId);
        ocContent.put("businessId",businessId);
        ocContent.put("sourceFlag","app");
        ocContent.put("manufacturer", manufacturer);
        ocContent.put("macAddr", macAddr);
        JSONObject ocPic = new JSONObject();
        // The prefix turns a bare base64 string into a PNG data URI, e.g. input abc becomes
        // data:image/png;base64,abc. The caller should therefore pass base64 without a data prefix
        // of its own, or the value would carry two.
        ocPic.put("base64Photo","data:image/png;base64,"+base64Photo);
        ocPic.put("ocDocContent",ocContent);

        return ocPic.toString();
    }

    /**
     * 构造OCR图片上传的json字符串
     */
    public static String constructPicUploadJson(String base64Photo, String taskId, String businessId){
        // Shorter overload with the same body and data URI prefix, but ocDocContent holds only
        // taskId and businessId, with no sourceFlag, manufacturer or macAddr.
        JSONObject ocContent = new JSONObject();

        ocContent.put("taskId",taskId);
        ocContent.put("businessId",businessId);

        JSONObject ocPic = new JSONObject();
        ocPic.put("base64Photo","data:image/png;base64,"+base64Photo);
        ocPic.put("ocDocContent",ocContent);

        return ocPic.toString();
    }

    /**
     * 接受加入通道
     */
    public static String sendJoinAgree(String channelType, String sendName, String receiverName, String roomName, List<String> memberList) {
        // Accepts a peer into a channel with type "agree", like sendAgreeJoin. It uses the same
        // stringified memberList, memberMax 4 and the sender as roomMaster.
        try {
            JSONObject headers = new JSONObject();
            headers.put("appId", "your_app_id");
            headers.put("sendName", sendName);
            headers.put("receiverName", receiverName);


            JSONObject data = new JSONObject();


            JSONObject roomData = new JSONObject();
            roomData.put("roomName", roomName);
            roomData.put("memberList", JSON.toJSONString(memberList));
            roomData.put("memberMax", 4);
            roomData.put("roomMaster", sendName);

            // roomName is sent both directly in data and inside roomData, together with
            // channelType, unlike sendAgreeJoin.
            data.put("channelType", channelType);
            data.put("success", true);
            data.put("roomName", roomName);
            data.put("roomData", roomData);

            JSONObject json = new JSONObject();
            json.put("type", "agree");
            json.put("headers", headers);
            json.put("data", data);
            // Logs the full message at error level on every successful build, as sendAgreeJoin
            // does.
            Log.e(TAG, json.toString());
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
