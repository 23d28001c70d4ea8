/*
 * Bridges a WebSocket connection to WebRTC call signalling. Incoming frames arrive through
 * onMessageResponse, are parsed as JSON by handleMessage and dispatched on their "type" field (for
 * "notice", on data.message or data.type) to private handlers. Those handlers take the peer name
 * from headers.sendName and forward it, with any SDP or ICE candidate, to whichever helper, events
 * object or listener the caller installed; each forward is skipped when its target is null.
 * Outgoing text goes straight to the connect manager. The static boolVideoStatus flag, set on
 * "offer" and cleared on "leave", decides whether leave-room events reach events.
 */
package com.dalsanor.webrtclib.ws;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dordazo.websocket.ErrorResponse;
import com.dordazo.websocket.IWebSocketPage;
import com.dordazo.websocket.Response;
import com.dordazo.websocket.WebSocketServiceConnectManager;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.IceCandidate;

/**
 * Acts as the connect manager's page; the connect, disconnect, error and bind callbacks are empty,
 * so only incoming messages drive behaviour.
 */
public class ServiceWebSocket implements IWebSocketPage {
    static final String TAG = "WebSocket";

    private String strRegistNo;
    private String strLicenseNo;

    private Context context;
    private WebSocketServiceConnectManager mConnectManager;
    protected final String LOGTAG = getClass().getSimpleName();

    private ISignalingEventsS events;
    private IWebSocketHelper helper;
    private IRegistHelper iRegistHelper;
    private ICallertHelper iCallertHelper;
    private ICalledHelper iCalledHelper;
    private IMHelper imHelper;
    /**
     * Static, so one flag is shared by every instance; it is true from an "offer" message until a
     * top-level "leave", and onLeaveroom forwards to events only while it is true.
     */
    public static Boolean boolVideoStatus = false;
    public interface onConnectListener{
        void selfDefConnectListener();//回调函数1
    }
    public onConnectListener connectListener = null;
    public interface onEnterVideo{
        void selfDefEnterVideo(String fromName,String toName); //被叫邀请视频
    }
    /**
     * Fired for every "notice" message, before its content is examined, with headers.sendName and
     * headers.receiverName.
     */
    public onEnterVideo enterVideoListener = null;
    public interface onEndVideo{
        void selfDefEndVideo(); //挂断视频
    }
    /**
     * Fired after a top-level "leave" and after a notice whose message is "leave".
     */
    public onEndVideo endVideoListener = null;

    /**
     * The manager is created with this object as its page and started at once, so messages may
     * arrive before any setter runs; handlers then find null targets and drop the event.
     */
    public ServiceWebSocket(Context context) {
        this.context = context;
        mConnectManager = new WebSocketServiceConnectManager(context, this);
        mConnectManager.onCreate();
    }

    public void setOnConnectListener(onConnectListener listener){
        this.connectListener = listener;
    }
    public void setOnEnterVideo(onEnterVideo listener) {this.enterVideoListener = listener;}
    public void setOnEndVideo(onEndVideo listener){this.endVideoListener = listener;}

    /**
     * Receives the SDP, candidate, accept, join and leave events that drive the peer connection.
     */
    public void setEvents(ISignalingEventsS events) {
        this.events = events;
    }

    public void setHelper(IWebSocketHelper helper) {
        this.helper = helper;
    }


    public void setiRegistHelper(IRegistHelper iRegistHelper) {
        this.iRegistHelper = iRegistHelper;
    }

    public void setiCallertHelper(ICallertHelper iCallertHelper) {
        this.iCallertHelper = iCallertHelper;
    }

    public void setiCalledHelper(ICalledHelper iCalledHelper) {
        this.iCalledHelper = iCalledHelper;
    }

    public void setImHelper(IMHelper imHelper) {
        this.imHelper = imHelper;
    }



    @Override
    public void sendText(String text) {
        mConnectManager.sendText(text);
    }

    @Override
    public void onMessageResponse(Response response) {
        //收到消息的回调，string已经被转化为对应的响应实体类。
        handleMessage(response.getResponseText());
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onSendMessageError(ErrorResponse error) {

    }

    @Override
    public void onConnectError(Throwable error) {

    }

    @Override
    public void onServiceBindSuccess() {

    }



    @Override
    public void reconnect() {
        mConnectManager.reconnect();
    }

    /**
     * close does the same thing: both tear down the manager.
     */
    public void onDestroy() {
        mConnectManager.onDestroy();

    }

    public void close() {
        mConnectManager.onDestroy();

    }




    /**
     * Example:
     * {"type":"notice","headers":{"sendName":"a","receiverName":"b"},"data":{"type":"answer","answer":{"sdp":"x"}}}
     * has no data.message, so the inner switch reads data.type "answer" and calls onAnswer("a",
     * answer), which ends in events.onReceiverAnswer("a", "x").
     */
    public void handleMessage(String text) {
        String type;

        JSONObject jsonObject = new JSONObject();

        Log.d("webSocket!!!",text);

        try {
            // If parsing throws, the exception is only logged and jsonObject stays the empty
            // object created above.
            jsonObject = JSON.parseObject(text);
        } catch (Exception e) {
            Log.d(TAG,"接收到无法解析的消息");
        }
        JSONObject data = JSON.parseObject(jsonObject.getString("data"));
        JSONObject headers = new JSONObject();
        // Placeholder that stays in place for "register" messages and whenever reading sendName
        // throws; the peer-to-peer offer, answer and candidate handlers receive whatever this ends
        // up as.
        String sendName = "sendName";

        type = jsonObject.getString("type");
        // 除注册消息外，其余消息都带有headers
        if (!type.equals("register")) {
            headers = JSON.parseObject(jsonObject.getString("headers"));
            // The try covers headers parsing to null; the catch puts the placeholder back.
            try {
                sendName = headers.getString("sendName");
            } catch (Exception e) {
                Log.w(TAG, "no headers");
                sendName = "sendName";
            }
        }
        switch (type) {
            case "register": //接收到注册信息
                onRegister(data);
                break;
            case "create":  //接收到创建room信息，该条信息只是单纯的创建login房间
                onCreateroom();
                break;
            case "offer": //接到到呼叫请求，坐席收到该消息
                // Set before onInvite so that a later leave can be forwarded to events.
                boolVideoStatus = true;
                onInvite(headers, data);
                break;
            case "answer":
                onAccept(headers);
                break;
            case "agree": //视频通话请求被接受，点对点模式，拿到对方的peerId
                // data.success chooses between the accept path, the same one "answer" takes, and
                // the refusal path.
                if(data.getBoolean("success"))
                    onAccept(headers);
                else
                    onRefuse();
                break;
            case "join": //坐席收到该消息
                onJoinInvite(headers);
                break;
            case "leave": //通话结束
                onLeaveroom(headers);
                // Cleared only after onLeaveroom, which needs the flag still true to forward the
                // leave.
                boolVideoStatus = false;
                if (endVideoListener != null) endVideoListener.selfDefEndVideo();
                break;
            case "notice": //通话过程中的消息
                String message = data.getString("message");
                String noticeSender = headers.getString("sendName");
                String receiverName = headers.getString("receiverName");

                if (enterVideoListener != null) enterVideoListener.selfDefEnterVideo(noticeSender,receiverName);

                // With no message field the notice carries signalling: data.type selects offer,
                // answer or candidate, and the break below leaves the outer switch, so none of the
                // message checks after it run.
                if (message == null) {
                    type = data.getString("type");
                    switch (type) {
                        case "offer":
                            onOffer(sendName, JSONObject.parseObject(data.getString("offer")));
                            break;

                        case "answer":
                            onAnswer(sendName, JSONObject.parseObject(data.getString("answer")));
                            break;
                        case "candidate":
                            onCandidate(sendName, JSONObject.parseObject(data.getString("candidate")));
                            break;
                    }
                    break;
                } else if (message.equals("accept")) { //被叫同意视频通话
                    onAccept(headers);
                } else if (message.equals("refuse")) { //被叫拒绝视频通话
                    onRefuse();
                } else if (message.equals("invite")) { //意味着被叫预处理
                    onInvite(headers, data);
                }

                // A second, independent chain; a notice with message "leave" does not clear
                // boolVideoStatus, unlike the top-level "leave" case.
                if (message.equals("leave")) {
                    onLeaveroom(headers);
                    if (endVideoListener != null) endVideoListener.selfDefEndVideo();
                } else if (message.equals("cancel")) { //被叫自动取消
                    onCancel();
                } else if (message.equals("handup")) { //主动挂断
                    onHandup();
                }
                if (message.equals("remove-candidates")) { //接收到删除icecandidate消息
                    onRemoveCandidate(data, headers);
                }
                break;
            case "MsgType":
                onMessageArrived(headers,data);
                break;
        }
    }

    private void onMessageArrived(JSONObject headers,JSONObject data) {
        // Only the first element of msgBody.elems is read; its type picks TEXT, IMAGE or CUSTOM.
        // The log line is printed even when imHelper is null, and any other type is only logged.
        JSONObject payLoad = data.getJSONObject("msgBody");
        JSONArray elems = payLoad.getJSONArray("elems");
        JSONObject elem = elems.getJSONObject(0);
        JSONObject content = elem.getJSONObject("content");
        String type = elem.getString("type");
        System.out.println("收到自定义信息："+type.toString());
        String sendName = headers.getString("sendName");
        if (imHelper != null){
            if (type.equals("TEXT")){
                System.out.println("收到text自定义信息："+data.toString());
                String text = content.getString("text");
                imHelper.onMessageArrived(sendName,text);

            } else if (type.equals("IMAGE")){
                System.out.println("收到IMAGE自定义信息："+data.toString());
                // IMAGE payloads are read from the same "text" key that TEXT uses.
                String text = content.getString("text");
                imHelper.onImageMessageArrived(sendName,text);
            } else if (type.equals("CUSTOM")){

                System.out.println("收到CUSTOM自定义信息："+data.toString());
                // CUSTOM forwards only the cmd field of content.
                String cmd = content.getString("cmd");
                imHelper.onCustomMessageArrived(sendName,cmd);
            }
        }
    }

    private void onCreateroom() {
        if (iCallertHelper != null) {
            iCallertHelper.onCreateRoom();
        }
    }

    private void onRegister(JSONObject data) {
        data.getString("userAccount");
    }

    private void onCall(JSONObject headers) {
        String sendName = headers.getString("sendName");
        if (helper != null) {
            helper.onCalled(sendName);
        }
    }

    private void onJoinInvite(JSONObject headers) {
        Log.e(TAG, "onJoinInvite222");
        String peerId = headers.getString("sendName");
        if (helper != null) {
            helper.onJoinInvite(peerId);
        }
    }

    //接收到点到点视频通话的发送方peerId
    private void onGetPeersId(JSONObject data) {
        Log.e(TAG, "data= " + data);
        boolean success = data.getBoolean("success");
        try {
            if (success) {
                JSONObject roomData = JSON.parseObject(data.getString("roomData"));
                String roomMaster = roomData.getString("roomMaster");
                List<String> peerIds = JSON.parseArray(roomData.getString("memberList"), String.class);
                if (events != null) {
                    events.onJoinRoom(peerIds);
                }
            } else {
                String message = data.getString("message");
                if (helper != null) {
                    helper.onRefuse();
                }
            }
        } catch (Exception e) {
            if (helper != null) {
                helper.onSendMessageFaild("解析消息失败！type=agree");
            }
        }
    }

    //收到呼叫邀请
    private void onInvite(JSONObject headers, JSONObject data) {
        // roomData is read as a nested object here, unlike onGetPeersId, which parses it from a
        // string; the room name and both header names go to iRegistHelper.
        String peerId = headers.getString("sendName");
        String receiverName = headers.getString("receiverName");
        String roomNum = data.getJSONObject("roomData").getString("roomName");
        Log.e(TAG, "peerId= " + peerId + "roomName= " + roomNum + "socketId= " + receiverName);
        if (iRegistHelper != null) {
            iRegistHelper.onInvite(peerId, receiverName, roomNum);
        }
    }

    //呼叫方启动摄像头
    private void onAccept(JSONObject headers) {
        // The caller's helper hears at once, while events.onAccept runs 1000 ms later on a new
        // Timer's background thread. Because events is read only when the task fires, a handler
        // set in between is the one that is called.
        final String peerId = headers.getString("sendName");
        if (iCallertHelper != null) {
            iCallertHelper.onAccept(peerId);//告诉外部调用
        }
        //在内部延迟1s调用
         new Timer().schedule(new TimerTask() {
           @Override
           public void run() {
               if (events != null) {
                   events.onAccept(peerId);
               }
           }
         }, 1000);
    }

    private void onRefuse() {
        if (iCallertHelper != null) {
            iCallertHelper.onRefuse();
        }
    }

    private void onHandup() {
        if (helper != null) {
            helper.onHandup();
        }
    }

    private void onLeaveroom(JSONObject headers) {
        String peerId = headers.getString("sendName");
        // Leaves that arrive while no video is active reach no events handler.
        if (events != null && boolVideoStatus) {
            events.onLeaveRoom(peerId);
        }
    }

    private void onCancel() {
        if (iCalledHelper != null) {
            iCalledHelper.onCancel();
        }
    }

    //收到对方发过来的offer消息
    private void onOffer(JSONObject data, JSONObject headers) {
        // Takes the SDP from data.message.payload.sdp and the sender from headers, rather than
        // receiving the peer name as an argument like the overload below.
        JSONObject message = data.getJSONObject("message");
        JSONObject payLoad = message.getJSONObject("payload");
        String sendName = headers.getString("sendName");
        String sdp = payLoad.getString("sdp");
        if (events != null) {
            events.onReceiveOffer(sendName, sdp);
        }
    }

    //收到对方发过来的offer消息,点对点模式
    private void onOffer(String peerId, JSONObject offer) {
        // Peer-to-peer form: the offer object holds the SDP directly, and the peer name is the
        // sendName worked out in handleMessage.
        String sdp = offer.getString("sdp");
        if (events != null) {
            events.onReceiveOffer(peerId, sdp);
        }
    }


    //收到offer呼叫消息后给出的响应
    private void onAnswer(JSONObject data, JSONObject headers) {
        // Same nested layout as the first onOffer: SDP at data.message.payload.sdp, sender from
        // headers.
        JSONObject message = data.getJSONObject("message");
        JSONObject payLoad = message.getJSONObject("payload");
        String sendName = headers.getString("sendName");
        String sdp = payLoad.getString("sdp");
        if (events != null) {
            events.onReceiverAnswer(sendName, sdp);
        }
    }


    //收到offer呼叫消息后给出的响应，点对点模式
    private void onAnswer(String peerId, JSONObject answer) {
        // Peer-to-peer form of the answer; the SDP sits directly in the answer object.
        String sdp = answer.getString("sdp");
        if (events != null) {
            events.onReceiverAnswer(peerId, sdp);
        }
    }

    //继续添加remoteIceCandidate
    private void onCandidate(JSONObject data, JSONObject headers) {
        JSONObject payLoad = data.getJSONObject("payload");
        String sendName = headers.getString("sendName");
        // payload id, label and candidate map to IceCandidate's sdpMid, sdpMLineIndex and sdp;
        // getIntValue gives 0 when label is missing.
        IceCandidate iceCandidate = new IceCandidate(
                payLoad.getString("id"),
                payLoad.getIntValue("label"),
                payLoad.getString("candidate")
        );
        if (events != null) {
            events.onRemoteIceCandidate(sendName, iceCandidate);
        }
    }


    //继续添加remoteIceCandidate，点对点模式
    private void onCandidate(String peerId, JSONObject candidate) {
        // Only the candidate string comes from the message; sdpMid is fixed at "0" and the line
        // index at 0, so every candidate is tied to the first media section.
        IceCandidate iceCandidate = new IceCandidate(
                "0",
                0,
                candidate.getString("candidate")
        );
        if (events != null) {
            events.onRemoteIceCandidate(peerId, iceCandidate);
        }
    }

    //收到删除一批remoteIceCandidate的消息，目前只打印日志
    private void onRemoveCandidate(JSONObject data, JSONObject headers) {
        String fromName = headers.getString("sendName");
        JSONArray candidatesJson = data.getJSONArray("candidates");
        Log.e(TAG, "candidatesJson.size()= " + candidatesJson.size());
        Log.e(TAG, "candidatesJson.toString()= " + candidatesJson.toString());
        // The array is sized to the candidate count (three entries give length 3) but never
        // filled, so its slots stay null and nothing is passed on to events.
        IceCandidate[] iceCandidates = new IceCandidate[candidatesJson.size()];
        Log.e(TAG, "iceCandidates.length= " + iceCandidates.length);
        Log.e(TAG, "iceCandidates= " + iceCandidates);
    }


}
