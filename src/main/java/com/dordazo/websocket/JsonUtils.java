/*
 * Builds the JSON text messages that a WebSocket signalling client sends for registration, call
 * control and WebRTC-style offer, answer and candidate exchange. Every message is a top-level
 * object with "type", "headers" and "data". The headers carry sender, receiver and a fixed appId,
 * except for registration, which leaves headers empty and puts the identity in data. The methods
 * share no state, and no order of calls is enforced here. Each method returns the serialized
 * string, or an empty string if building it throws.
 */
package com.dordazo.websocket;

import org.json.JSONObject;

public class JsonUtils {


    /**
     * Produces type "register" with an empty headers object, and userId, orgId and appId under
     * data; for example ("u1","o1") yields data {"userId":"u1","orgId":"o1","appId":...}.
     */
    public static String register(String userId,String orgId)  {
        try {
            JSONObject headers = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("userId",userId);
            data.put("orgId",orgId);
            data.put("appId","YOUR_APP_ID");
            JSONObject regist = new JSONObject();
            regist.put("type","register");
            regist.put("headers",headers);
            regist.put("data",data);
            return  regist.toString();
        }catch (Exception e){
            // Any exception thrown while building is printed and swallowed, so callers receive ""
            // instead of an exception and must check for it before sending.
            e.printStackTrace();
            return "";
        }
    }
    /**
     * Call control uses type "notice" with the action word in data.message; sendAccept, sendRefuse
     * and sendCancle build the same shape and differ only in that word ("accept", "refuse",
     * "cancel").
     */
    public static String sendCall(String sendName,String receiverName){
        try {
            JSONObject headers = new JSONObject();
            headers.put("sendName",sendName);
            headers.put("receiverName",receiverName);
            headers.put("appId","YOUR_APP_ID");
            JSONObject data = new JSONObject();
            data.put("message","call");
            JSONObject call = new JSONObject();
            call.put("type","notice");
            call.put("headers",headers);
            call.put("data",data);
            return  call.toString();
        }catch (Exception e){
            e.printStackTrace();
            return "";
        }
    }
    public static String sendAccept(String sendName,String receiverName){
        try {
            JSONObject headers = new JSONObject();
            headers.put("sendName",sendName);
            headers.put("receiverName",receiverName);
            headers.put("appId","YOUR_APP_ID");
            JSONObject data = new JSONObject();
            data.put("message","accept");
            JSONObject accept = new JSONObject();
            accept.put("type","notice");
            accept.put("headers",headers);
            accept.put("data",data);
            return  accept.toString();
        }catch (Exception e){
            e.printStackTrace();
            return "";
        }
    }
    public static String sendRefuse(String sendName,String receiverName){
        try {
            JSONObject headers = new JSONObject();
            headers.put("sendName",sendName);
            headers.put("receiverName",receiverName);
            headers.put("appId","YOUR_APP_ID");
            JSONObject data = new JSONObject();
            data.put("message","refuse");
            JSONObject refuse = new JSONObject();
            refuse.put("type","notice");
            refuse.put("headers",headers);
            refuse.put("data",data);
            return  refuse.toString();
        }catch (Exception e){
            e.printStackTrace();
            return "";
        }
    }
    /**
     * The method name is spelled sendCancle, but the message value it writes is "cancel", which is
     * what receivers match on.
     */
    public static String sendCancle(String sendName,String receiverName){
        try {
            JSONObject headers = new JSONObject();
            headers.put("sendName",sendName);
            headers.put("receiverName",receiverName);
            headers.put("appId","YOUR_APP_ID");
            JSONObject data = new JSONObject();
            data.put("message","cancel");
            JSONObject cancle = new JSONObject();
            cancle.put("type","notice");
            cancle.put("headers",headers);
            cancle.put("data",data);
            return  cancle.toString();
        }catch (Exception e){
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The offer nests the caller's payload two levels deep, as data.message.payload, beside
     * data.success set to true; sendAnswer builds the identical structure with type "answer".
     */
    public static String sendOffer(String sendName,String receiverName,JSONObject payload){
        try {
            JSONObject headers = new JSONObject();
            headers.put("sendName",sendName);
            headers.put("receiverName",receiverName);
            headers.put("appId","YOUR_APP_ID");
            JSONObject message = new JSONObject();
            message.put("payload",payload);
            JSONObject data = new JSONObject();
            data.put("success",true);
            data.put("message",message);
            JSONObject offer = new JSONObject();
            offer.put("type","offer");
            offer.put("headers",headers);
            offer.put("data",data);
            return  offer.toString();
        }catch (Exception e){
            e.printStackTrace();
            return "";
        }
    }
    public static String sendAnswer(String sendName,String receiverName,JSONObject payload){
        try {
            JSONObject headers = new JSONObject();
            headers.put("sendName",sendName);
            headers.put("receiverName",receiverName);
            headers.put("appId","YOUR_APP_ID");
            JSONObject message = new JSONObject();
            message.put("payload",payload);
            JSONObject data = new JSONObject();
            data.put("success",true);
            data.put("message",message);
            JSONObject answer = new JSONObject();
            answer.put("type","answer");
            answer.put("headers",headers);
            answer.put("data",data);
            return  answer.toString();
        }catch (Exception e){
            e.printStackTrace();
            return "";
        }
    }
    /**
     * Unlike offer and answer, a candidate travels as type "notice" with its payload directly at
     * data.payload next to data.message "candidate", so receivers must branch on the message word
     * rather than the type.
     */
    public static String sendCandidate(String sendName,String receiverName,JSONObject payload){
        try {
            JSONObject headers = new JSONObject();
            headers.put("sendName",sendName);
            headers.put("receiverName",receiverName);
            headers.put("appId","YOUR_APP_ID");
            JSONObject data = new JSONObject();
            data.put("message","candidate");
            data.put("payload",payload);
            JSONObject candidate = new JSONObject();
            candidate.put("type","notice");
            candidate.put("headers",headers);
            candidate.put("data",data);
            return  candidate.toString();
        }catch (Exception e){
            e.printStackTrace();
            return "";
        }
    }

}
