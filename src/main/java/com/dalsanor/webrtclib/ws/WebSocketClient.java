/*
 * Signaling client that connects over WebSocket, reconnects on its own and routes JSON messages
 * from the server to the call, registration and IM helper interfaces. connect() opens the socket
 * asynchronously and attaches a WebSocketClientListener. That listener sets the connection status,
 * schedules reconnect() after errors or disconnects, and passes each text frame to handleMessage
 * or handleMessageTRTC, chosen by strType. Each incoming message carries a type, a headers object
 * and a data object, and the handlers pick fields from these before calling whichever helper or
 * listener is set. strType must be set before the first message arrives, and the static
 * boolVideoStatus flag is shared by all instances.
 */
package com.dalsanor.webrtclib.ws;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.IceCandidate;

/**
 * Each instance owns one socket at a time, one reconnect Timer and the helper references that
 * incoming messages are routed to; helpers left null are skipped.
 */
public class WebSocketClient {

    static final String TAG = "WebSocket";

    static final String TRTC_TAG = "WebSocketTRTC";
    /**
     * 最大队列数
     */
    private static final int FRAME_QUEUE_SIZE = 5;
    /**
     * 连接超时时间
     */
    private static final int DEFAULT_SOCKET_CONNECTTIMEOUT = 3000;
    /**
     * 重连间隔时间
     */
    private static final int DEFAULT_SOCKET_RECONNECTINTERVAL = 3000;
    /**
     * 连接状态
     */
    private ConnectStatus mConnectStatus = ConnectStatus.CONNECT_DISCONNECT;
    /**
     * 重连定时器
     */
    private Timer mReconnectTimer = new Timer();
    /**
     * Holds only the most recently scheduled reconnect task, so disconnect() can cancel that one
     * task.
     */
    private TimerTask mReconnectTimerTask;
    /**
     * Besides receiving onConnected, a non-null listener is the condition for replaying the last
     * sent text once a connection opens.
     */
    WebSocketListener mWebSocketListener;
    /**
     * Replaced by each connect() and set to null by disconnect(); reconnect() does nothing while
     * it is null.
     */
    WebSocket mWebSocket;
    WebSocketFactory mWebSocketFactory;
    private String mUri;
    protected final String LOGTAG = getClass().getSimpleName();
    private String strWebSocketType = "";
    private Context context ;
    /**
     * Static, so it is shared by every client in the process. "offer" messages set it to true, and
     * onLeaveroom checks it before forwarding a leave.
     */
    public static Boolean boolVideoStatus = false;
    private String strLicenseNo;
    private String strRegistNo;


    /**
     * Decides the routing of every incoming frame and of several handlers: only "WEBRTC" and
     * "TRTC" are acted on. Calling equals on it while it is null throws NullPointerException, so
     * it must be assigned before messages arrive.
     */
    public String strType ;


    /**
     * 连接状态
     */
    public enum ConnectStatus {
        CONNECT_DISCONNECT,//未连接
        CONNECT_SUCCESS,//连接成功
        CONNECT_FAIL,//连接失败
        CONNECTING//连接中
    }


    /**
     * Delegates with the default 3000 ms connect timeout. Only this constructor stores the
     * Context, which the TRTC offline toast needs.
     */
    public WebSocketClient(String uri,String webSocketType ,Context context) {
        this(uri,webSocketType, DEFAULT_SOCKET_CONNECTTIMEOUT);
        this.context = context ;
    }

    /**
     * WebSocketClient
     *
     * @param uri
     * @param connectTimeoutSec 单位:毫秒ms
     */
    public WebSocketClient(String uri, String webSocketType , int connectTimeoutSec) {
        // Starts empty and is passed unchanged to JsonUtils.sendJoinAgree whenever a join invite
        // is answered.
        this.list = new ArrayList<>();
        this.mUri = uri;
        this.strWebSocketType = webSocketType ;
        // The timeout is handed to the factory in milliseconds, so the default of 3000 means 3
        // seconds.
        this.mWebSocketFactory = new WebSocketFactory().setConnectionTimeout(connectTimeoutSec);
    }

    public void setWebSocketListener(WebSocketListener l) {
        this.mWebSocketListener = l;
    }


    private ICallertHelper iCallertHelper ;
    public ITRTCCallingHelper iTRTCCallingHelper ;
    public ITRTCCallerHelper iTRTCCallerHelper ;
    private ICalledHelper iCalledHelper ;
    private IWebSocketHelper helper ;
    private IRegistHelper iRegistHelper ;
    private IMHelper imHelper ;

    /**
     * Public and filled by callers; it is sent along in every join-agree reply.
     */
    public List<String> list = null ;
    public void setEvents(ISignalingEventsS is){
        events = is ;
    }
    /**
     * Receives SDP offers and answers, remote ICE candidates, accept notices and leave-room events
     * in WEBRTC mode.
     */
    public ISignalingEventsS events ;


    public void setHelper(IWebSocketHelper iWebSocketHelper){
        this.helper = iWebSocketHelper ;
    }

    public void setiRegistHelper(IRegistHelper iRegistHelper){
        this.iRegistHelper = iRegistHelper ;
    }

    public void setITRTCCallingHelper(ITRTCCallingHelper iTRTCCallingHelper){
        this.iTRTCCallingHelper = iTRTCCallingHelper ;
    }
    public void setITRTCCallerHelper(ITRTCCallerHelper iTRTCCallerHelper){
        this.iTRTCCallerHelper = iTRTCCallerHelper ;
    }
    public void setiCallerHelper(ICallertHelper iCallerHelper){
        this.iCallertHelper = iCallerHelper ;
    }
    public void setiCalledHelper(ICalledHelper iCalledHelper){
        this.iCalledHelper = iCalledHelper ;
    }

    public void setImHelper(IMHelper iMHelper){
        this.imHelper = iMHelper ;
    }

    /**
     * 连接websocket
     */
    public void connect() {
        // Each call builds a new socket with a new listener, so a reconnect never reuses the
        // previous WebSocket object.
        try {
            this.mWebSocket = this.mWebSocketFactory.createSocket(this.mUri)
                    .setFrameQueueSize(FRAME_QUEUE_SIZE)//设置帧队列最大值为5
                    .setMissingCloseFrameAllowed(false)//设置不允许服务端关闭连接却未发送关闭帧
                    .addListener(new WebSocketClientListener())//添加回调监听
                    .connectAsynchronously();
            // connectAsynchronously returns at once, and the result arrives later in onConnected
            // or onConnectError on a library thread.
            setConnectStatus(ConnectStatus.CONNECTING);
        } catch (IOException e) {
            e.printStackTrace();
            // reconnect() needs a non-null mWebSocket. If socket creation fails on the very first
            // attempt, the field is still null and no retry is scheduled.
            reconnect();
        }
    }


    /**
     * 设置连接状态
     * @param mConnectStatus
     */
    private void setConnectStatus(ConnectStatus mConnectStatus) {
        this.mConnectStatus = mConnectStatus;
    }

    /**
     * 获取连接状态
     * @return
     */
    public ConnectStatus getConnectStatus() {
        return mConnectStatus;
    }

    /**
     * 断开连接，清理资源
     */
    public void disconnect() {
        // The status becomes null, not CONNECT_DISCONNECT, so callers of getConnectStatus must
        // allow for null here. A pending reconnect is cancelled, and the socket is let go first,
        // so the library's onDisconnected callback finds none to reconnect.
        if (null != mReconnectTimerTask) mReconnectTimerTask.cancel();
        WebSocket dropped = mWebSocket;
        mWebSocket = null;
        if (null != dropped) dropped.disconnect();
        setConnectStatus(null);
    }

    /**
     * 发送文本消息
     *
     * @param text
     */
    public void sendText(String text) {
        // Text sent while no socket exists is dropped, and it is also not saved for replay.
        if (null != mWebSocket) {
            // Saved before sending, so onConnected can send this same text again after any later
            // successful connect.
            message = text ;
            Log.d(TAG, text );
            mWebSocket.sendText(text);
        }
    }

    /**
     * Last text passed to sendText while a socket existed. It stays null until the first send.
     */
    private String message ;

    /**
     * 发起重连
     */
    public void reconnect() {
        // Schedules a retry only when a socket exists, is not open and no attempt is in progress.
        // Because disconnect() clears mWebSocket first, callbacks that follow a deliberate
        // disconnect schedule nothing.
        if (mWebSocket != null
                && !mWebSocket.isOpen()
                && getConnectStatus() != ConnectStatus.CONNECTING) {
            // The task runs on the Timer's own thread, so connect() and its status change happen
            // off the caller's thread.
            mReconnectTimerTask = new TimerTask() {
                @Override
                public void run() {
                    connect();
                }
            };
            // One attempt after 3000 ms. Further retries come only from the new attempt's failure
            // callbacks, which form a chain with one try every 3 s.
            mReconnectTimer.schedule(mReconnectTimerTask, DEFAULT_SOCKET_RECONNECTINTERVAL);
        }

    }

    /**
     * websocket回调监听
     */
    class WebSocketClientListener extends WebSocketAdapter {

        /**
         * Runs on a library thread once the handshake succeeds.
         */
        @Override
        public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
            super.onConnected(websocket, headers);
            System.out.println("OS. WebSocket onConnected");
            setConnectStatus(ConnectStatus.CONNECT_SUCCESS);
            //连接成功
            if (null != mWebSocketListener) {
                mWebSocketListener.onConnected(websocket, headers);
                // Replays the last text sent on any earlier connection, for example a registration
                // message, so the server sees it again after a reconnect; this happens only when
                // mWebSocketListener is set.
                sendText(message);
            }
        }

        @Override
        public void onConnectError(WebSocket websocket, WebSocketException exception) throws Exception {
            super.onConnectError(websocket, exception);
            System.out.println("OS. WebSocket onConnectError");
            //连接失败
            setConnectStatus(ConnectStatus.CONNECT_FAIL);
            // The status was set to CONNECT_FAIL just above, so the CONNECTING guard in
            // reconnect() lets the retry be scheduled.
            reconnect();
        }

        @Override
        public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
            super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
            System.out.println("OS. WebSocket onDisconnected");
            // Setting CONNECT_DISCONNECT before reconnect() is what lets the retry pass the guard
            // after a server-side or network close.
            setConnectStatus(ConnectStatus.CONNECT_DISCONNECT);
            //连接断开
            reconnect();
        }

        @Override
        public void onTextMessage(WebSocket websocket, String text) throws Exception {
            super.onTextMessage(websocket, text);
            Log.d(TAG, text);
            // Any other strType value, including an unexpected string, leaves the frame logged but
            // not handled.
            if(strType.equals("WEBRTC")) {

                handleMessage(text);
            }else if(strType.equals("TRTC")){

                handleMessageTRTC(text);
            }
        }

        /**
         * Routing for WEBRTC mode: the top-level type picks the handler, and for "notice" the
         * nested data.message string or, when that is absent, data.type picks one.
         */
        public void handleMessage(String text) {
            Log.d(TAG, text);
            // If parsing fails, this empty object is kept, so every field read from it below
            // returns null.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject = JSON.parseObject(text);
            } catch (Exception e) {
                Log.d(TAG, "接收到无法解析的消息");
            }
            JSONObject dataFromServer = JSON.parseObject(jsonObject.getString("data"));
            JSONObject headers = new JSONObject();
            String type = jsonObject.getString("type");
            // Placeholder kept for "register" messages and for messages whose headers cannot be
            // read. It is only passed on to onOffer, onAnswer and onCandidate.
            String sendName = "sendName";
            // Register replies carry no headers, so only other types read headers and the sender
            // name. A failure while reading them is logged and the placeholder stays.
            if (!type.equals("register")) {
                headers = JSON.parseObject(jsonObject.getString("headers"));
                try {
                    sendName = headers.getString("sendName");
                } catch (Exception e) {
                    Log.w(TAG, "no headers");
                }
            }
            switch (type) {
                case "register":
                    onRegister(dataFromServer);
                    break;
                case "MsgType":
                    onMessageArrived(headers, dataFromServer);
                    break;
                case "MsgGroupType":
                    onMessageArrived(headers, dataFromServer);
                    break;
                case "create":
                    onCreateroom();
                    break;
                // A notice either carries data.message as a control word (accept, refuse, invite,
                // leave, cancel, handup, remove-candidates) or, without one, an SDP or ICE payload
                // named by data.type.
                case "notice": {

                    String mess = dataFromServer.getString("message");

                    String sendNameNotice = headers.getString("sendName");
                    String receiverNameNotice = headers.getString("receiverName");
                    // Fires for every notice, before the notice's kind is looked at, so the
                    // listener also sees signaling and leave notices.
                    if (enterVideoListener!=null){
                        enterVideoListener.selfDefEnterVideo(sendNameNotice, receiverNameNotice);
                    }
                    // Signaling notice: the offer, answer or candidate is itself a JSON string
                    // inside data and is parsed again before being forwarded with the sender's
                    // name.
                    if (mess == null) {
                        String signalType = dataFromServer.getString("type");
                        switch (signalType) {
                            case "offer":
                                JSONObject offer = JSONObject.parseObject(dataFromServer.getString("offer"));
                                onOffer(sendName, offer);
                                break;
                            case "answer":
                                JSONObject answer = JSONObject.parseObject(dataFromServer.getString("answer"));
                                onAnswer(sendName, answer);
                                break;
                            case "candidate":
                                JSONObject candidate = JSONObject.parseObject(dataFromServer.getString("candidate"));
                                onCandidate(sendName, candidate);
                        }
                        break;
                    }
                    // Control words not listed here are ignored without any log.
                    switch (mess) {
                        case "accept":
                            onAccept(headers);
                            break;
                        case "refuse":
                            onRefuse();
                            break;
                        case "invite":
                            onInvite(headers, dataFromServer);
                            break;
                        case "leave":
                            onLeaveroom(headers);
                            if (endVideoListener!=null){
                                endVideoListener.selfDefEndVideo();
                            }
                            break;
                        case "cancel":
                            onCancel();
                            break;
                        case "handup":
                            onHandup();
                            break;
                        case "remove-candidates":
                            onRemoveCandidate(dataFromServer, headers);
                            break;
                    }
                    break;
                }
                case "agree": {
                    // For example {"success":true} reaches onAccept with the headers, while
                    // {"success":false} reaches onRefuse.
                    boolean agree = dataFromServer.getBoolean("success");
                    if (agree) {
                        Log.d(TAG, "received agree = " + agree);
                        onAccept(headers);
                    } else {
                        onRefuse();
                    }
                    break;
                }
                case "offer":
                    // Marks a call as active, which later lets a "leave" reach the WEBRTC events
                    // or TRTC helper in onLeaveroom.
                    boolVideoStatus = true;
                    onInvite(headers, dataFromServer);
                    break;
                case "answer":
                    onAccept(headers);
                    break;
                case "leave":
                    Log.d(TAG, "RECEIVEd LEAVE");
                    onLeaveroom(headers);
                    if (endVideoListener!=null){
                        endVideoListener.selfDefEndVideo();
                    }
                    break;
                // A join invite is answered directly on this socket by onJoinInvite, without
                // asking the app first.
                case "join":
                    onJoinInvite(headers, dataFromServer);
                    break;
            }
        }

        /**
         * Same envelope as handleMessage, but the TRTC path handles fewer notices. Signaling
         * payloads are parsed and then discarded, "invite", "accept", "handup" and
         * "remove-candidates" notices are ignored, and an "offer" only sets the video flag.
         */
        public void handleMessageTRTC(String text) {
            Log.d(TRTC_TAG, text);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject = JSON.parseObject(text);
            } catch (Exception e) {
                Log.d(TRTC_TAG, "接收到无法解析的消息");
            }
            JSONObject dataFromServer = JSON.parseObject(jsonObject.getString("data"));
            JSONObject headers = new JSONObject();
            String type = jsonObject.getString("type");
            // The sendName read below is thrown away; it only checks that the headers can be read
            // and logs when they cannot.
            if (!type.equals("register")) {
                headers = JSON.parseObject(jsonObject.getString("headers"));
                try {
                    headers.getString("sendName");
                } catch (Exception e) {
                    Log.w(TRTC_TAG, "no headers");
                }
            }
            switch (type) {
                case "register":
                    onRegister(dataFromServer);
                    break;
                case "MsgType":
                    onMessageArrived(headers, dataFromServer);
                    break;
                case "MsgGroupType":
                    onMessageArrived(headers, dataFromServer);
                    break;
                case "create":
                    onCreateroom();
                    break;
                case "notice": {

                    String mess = dataFromServer.getString("message");

                    String sendNameNotice = headers.getString("sendName");
                    String receiverNameNotice = headers.getString("receiverName");
                    if (enterVideoListener!=null){
                        enterVideoListener.selfDefEnterVideo(sendNameNotice, receiverNameNotice);
                    }
                    if (mess == null) {
                        String signalType = dataFromServer.getString("type");
                        // The parsed offer, answer or candidate is not used further, because TRTC
                        // carries its own media signaling.
                        switch (signalType) {
                            case "offer":
                                JSONObject.parseObject(dataFromServer.getString("offer"));
                                break;
                            case "answer":
                                JSONObject.parseObject(dataFromServer.getString("answer"));
                                break;
                            case "candidate":
                                JSONObject.parseObject(dataFromServer.getString("candidate"));
                        }
                        break;
                    }
                    // Only refuse, leave and cancel are acted on in TRTC mode; other words fall
                    // through silently.
                    switch (mess) {
                        case "refuse":
                            onRefuse();
                            break;
                        case "leave":
                            onLeaveroom(headers);
                            if (endVideoListener!=null){
                                endVideoListener.selfDefEndVideo();
                            }
                            break;
                        case "cancel":
                            onCancel();
                            break;
                    }
                    break;
                }
                // A false success does not call onRefuse here, unlike the WEBRTC path; it only
                // shows the toast when the message is the offline text.
                case "agree": {
                    boolean agree = dataFromServer.getBoolean("success");
                    String message = dataFromServer.getString("message");
                    if(message!=null && message.equals("对方不在线")){
                        // Toast needs a Looper on the calling thread, and the WebSocket callback
                        // thread has none, so the toast is shown on the main thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // context is set only by the three-argument constructor, so this
                                // toast needs a client built with it.
                                Toast.makeText(context, "对方不在线", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    if (agree) {
                        Log.d(TRTC_TAG, "received agree = " + agree);
                        onAccept(headers);
                    }
                    break;
                }
                // Only the flag changes; no invite is forwarded in TRTC mode.
                case "offer":
                    boolVideoStatus = true;
                    break;
                case "answer":
                    onAccept(headers);
                    break;
                case "leave":
                    Log.d(TAG, "RECEIVEd LEAVE");
                    onLeaveroom(headers);
                    if (endVideoListener!=null){
                        endVideoListener.selfDefEndVideo();
                    }
                    break;
                case "join":
                    onJoinInvite(headers, dataFromServer);
                    break;
            }
        }

        /**
         * Expects data.msgBody.elems as an array and uses only its first element; its type picks
         * the helper method, and the sender comes from headers.sendName.
         */
        private void onMessageArrived(JSONObject headers, JSONObject dataFromServer) {
            JSONObject msgBody = dataFromServer.getJSONObject("msgBody");
            JSONArray elems = msgBody.getJSONArray("elems");
            // Further elements in the same message are ignored. Types other than TEXT, IMAGE and
            // CUSTOM are logged and dropped.
            JSONObject elem = elems.getJSONObject(0);
            // 提取各种数据
            JSONObject content = elem.getJSONObject("content");
            String type = elem.getString("type");
            System.out.println("收到自定义信息：" + type.toString());
            String sendNameMsg = headers.getString("sendName");
            // 调用android层的接口，直接传递信息
            if (imHelper != null) {
                switch (type) {
                    case "TEXT":
                        System.out.println("收到text自定义信息：" + dataFromServer.toString());
                        String text = content.getString("text");
                        imHelper.onMessageArrived(sendNameMsg, text);
                        break;
                    // Image messages carry their value in the content's "text" field, the same
                    // field that TEXT uses.
                    case "IMAGE":
                        System.out.println("收到IMAGE自定义信息：" + dataFromServer.toString());
                        String image = content.getString("text");
                        imHelper.onImageMessageArrived(sendNameMsg, image);
                        break;
                    case "CUSTOM":
                        System.out.println("收到CUSTOM自定义信息：" + dataFromServer.toString());
                        String cmd = content.getString("cmd");
                        imHelper.onCustomMessageArrived(sendNameMsg, cmd);
                        break;
                }
            }
        }

        /**
         * The room-created reply goes to the caller-side helper of the current mode.
         */
        private void onCreateroom() {
            if (strType.equals("WEBRTC")) {

                if (iCallertHelper != null) {
                    iCallertHelper.onCreateRoom();
                }
            } else if (strType.equals("TRTC")) {
                if (iTRTCCallingHelper != null) {
                    iTRTCCallingHelper.onCreateRoom();
                }
            }
        }

        /**
         * success is forwarded as the raw string from the reply, not as a boolean.
         */
        private void onRegister(JSONObject dataFromServer) {
            String userAccount = dataFromServer.getString("userAccount");
            String success = dataFromServer.getString("success");
            if (iRegistHelper != null) {
                iRegistHelper.onRegisterSuccess(userAccount, success);
            }
        }

        private void onCall(JSONObject headers) {
            String sendName = headers.getString("sendName");
            if (helper != null) {
                helper.onCalled(sendName);
            }
        }

        /**
         * Replies at once with a join-agree built by JsonUtils, passing the incoming receiverName
         * and sendName in that order along with the room name and the member list.
         */
        private void onJoinInvite(JSONObject headers, JSONObject dataFromServer) {
            Log.e(TAG, "onJoinInvite");
            String receiverName = headers.getString("receiverName");
            String sendName = headers.getString("sendName");
            String roomName = dataFromServer.getString("roomName");
            if (strType.equals("WEBRTC")) {
                // In WEBRTC mode the app also hears about the acceptance through events.onAccept
                // with the inviter's name.
                String joinAgree = JsonUtils.sendJoinAgree("WEBRTC", receiverName, sendName, roomName, list);
                sendText(joinAgree);
                if (events != null) {
                    Log.d(TAG, "accepted calling onAccept Method events");
                    events.onAccept(sendName);
                }
            } else {
                // Reached in TRTC mode, which sends only the reply and raises no event.
                String joinAgree = JsonUtils.sendJoinAgree("TRTC", receiverName, sendName, roomName, list);
                sendText(joinAgree);
            }
        }

        private void onRemoveCandidate(JSONObject dataFromServer, JSONObject headers) {
            String sendName = headers.getString("sendName");
            JSONArray candidates = dataFromServer.getJSONArray("candidates");
            IceCandidate[] iceCandidates;
            Log.e(TAG, "candidatesJson.size()= " + candidates.size());
            Log.e(TAG, "candidatesJson.toString()= " + candidates.toString());
            iceCandidates = new IceCandidate[candidates.size()];
            Log.e(TAG, "iceCandidates.length= " + iceCandidates.length);
            Log.e(TAG, "iceCandidates= " + iceCandidates);
        }

        /**
         * On success, roomData is a JSON string whose memberList is parsed into names for
         * events.onJoinRoom. On failure helper.onRefuse runs, and any parsing exception becomes
         * onSendMessageFaild.
         */
        private void onGetPeersId(JSONObject dataFromServer) {
            Log.e(TAG, "data= " + dataFromServer);
            boolean success = dataFromServer.getBoolean("success");
            // This local list shadows the field of the same name, so the parsed members are not
            // stored on the client.
            List<String> list = null;
            try {
                if (success) {
                    String roomData = dataFromServer.getString("roomData");
                    JSONObject roomDataListObject = JSON.parseObject(roomData);
                    String roomMaster = roomDataListObject.getString("roomMaster");
                    String memberListString = roomDataListObject.getString("memberList");
                    list = JSON.parseArray(memberListString, String.class);
                    if (events != null) {
                        events.onJoinRoom(list);
                    }
                } else {
                    String errorMessage = dataFromServer.getString("message");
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

        /**
         * The room name comes from data.roomData.roomName, and the invite goes to the registration
         * helper with sender, receiver and room.
         */
        private void onInvite(JSONObject headers, JSONObject dataFromServer) {
            String sendName = headers.getString("sendName");
            String receiverName = headers.getString("receiverName");
            JSONObject dataJson = dataFromServer.getJSONObject("roomData");
            String roomName = dataJson.getString("roomName");
            Log.e(TAG, "peerId= " + sendName + "roomName= " + roomName + "socketId= " + receiverName);
            if (iRegistHelper != null) {
                iRegistHelper.onInvite(sendName, receiverName, roomName);
            }
        }

        /**
         * Sends the accepting peer's name to the caller helper of the current mode.
         */
        private void onAccept(JSONObject headers) {
            String sendName = headers.getString("sendName");
            if (strType.equals("WEBRTC")) {

                if (iCallertHelper != null) {
                    iCallertHelper.onAccept(sendName);
                }
            } else if (strType.equals("TRTC")) {
                if (iTRTCCallingHelper != null) {
                    iTRTCCallingHelper.onAccept(sendName);
                }
            }
        }

        /**
         * Chooses by which helper is set, not by strType: the WEBRTC caller helper wins whenever
         * it is non-null.
         */
        private void onRefuse() {
            if (iCallertHelper != null) {
                iCallertHelper.onRefuse();
            }else if(iTRTCCallingHelper!=null){
                iTRTCCallingHelper.onRefuse();
            }
        }

        private void onHandup() {
            if (helper != null) {
                helper.onHandup();
            }
        }

        /**
         * A leave is forwarded only while boolVideoStatus is true, that is, after an "offer"
         * message has been seen.
         */
        private void onLeaveroom(JSONObject headers) {
            String sendName = headers.getString("sendName");

            if (strType.equals("WEBRTC")) {

                // Clearing the flag first means a repeated leave for the same call is not
                // forwarded twice.
                if (events != null && boolVideoStatus) {//对方是否正在视频，有执行挂断操作
                    boolVideoStatus = false;
                    events.onLeaveRoom(sendName);
                }
            }else if(strType.equals("TRTC")){
                // This branch does not clear the flag, so each later leave also reaches onClose
                // until an outside reset.
                if (iTRTCCallerHelper != null && boolVideoStatus) {//对方是否正在视频，有执行挂断操作
                    Log.d(TAG, "leave message received");
                    iTRTCCallerHelper.onClose();
                }
            }
        }


        private void onCancel() {
            if (iCalledHelper != null) {
                iCalledHelper.onCancel();
            }
        }

        /**
         * Variant for the older payload form, data.message.payload.sdp, with the sender read from
         * the headers.
         */
        private void onOffer(JSONObject dataFromServer, JSONObject headers) {
            JSONObject message = dataFromServer.getJSONObject("message");
            JSONObject payload = message.getJSONObject("payload");
            String sendName = headers.getString("sendName");
            String sdp = payload.getString("sdp");
            if (events != null) {
                events.onReceiveOffer(sendName, sdp);
            }
        }

        /**
         * Used by the notice path. The String first argument picks this overload over the
         * (JSONObject, JSONObject) one.
         */
        private void onOffer(String sendName, JSONObject offer) {
            String sdpOffer = offer.getString("sdp");
            if (events != null) {
                events.onReceiveOffer(sendName, sdpOffer);
            }
        }

        private void onAnswer(String sendName, JSONObject answer) {
            String sdpAnswer = answer.getString("sdp");
            if (events != null) {
                events.onReceiverAnswer(sendName, sdpAnswer);
            }
        }

        /**
         * Variant for data.message.payload.sdp. The notice path calls the (String, JSONObject)
         * overload instead.
         */
        private void onAnswer(JSONObject dataFromServer, JSONObject headers) {
            JSONObject message = dataFromServer.getJSONObject("message");
            JSONObject payload = message.getJSONObject("payload");
            String sendName = headers.getString("sendName");
            String sdp = payload.getString("sdp");
            if (events != null) {
                events.onReceiverAnswer(sendName, sdp);
            }
        }

        private void onCandidate(String sendName, JSONObject candidate) {
            String candidateString = candidate.getString("candidate");
            // The candidate line is forwarded with sdpMid "0" and m-line index 0, so it is tied to
            // the first media section whatever the sender meant.
            IceCandidate iceCandidate = new IceCandidate("0", 0, candidateString);
            if (events != null) {
                events.onRemoteIceCandidate(sendName, iceCandidate);
            }
        }

        /**
         * Variant where data.payload carries id, label and candidate, which become sdpMid, m-line
         * index and candidate line.
         */
        private void onCandidate(JSONObject dataFromServer, JSONObject headers) {
            JSONObject payload = dataFromServer.getJSONObject("payload");
            String sendName = headers.getString("sendName");
            // getIntValue gives a primitive int for the label, as the IceCandidate constructor
            // needs.
            IceCandidate iceCandidate = new IceCandidate(payload.getString("id"), payload.getIntValue("label"), payload.getString("candidate"));
            if (events != null) {
                events.onRemoteIceCandidate(sendName, iceCandidate);
            }
        }


    }
    /**
     * Callback type for a custom connect event, held in connectListener.
     */
    public interface onConnectListener {
        void selfDefConnectListener();
    }
    public onConnectListener connectListener = null ;

    public void setOnConnectListener(onConnectListener listener){
        this.connectListener=listener;
    }
    // 进入房间
    public interface onEnterVideo {
        /**
         * Receives the sendName and receiverName headers of each notice message in WEBRTC and TRTC
         * mode.
         */
        void selfDefEnterVideo(String s,String t);
    }

    /**
     * Called on the socket's callback thread, not on the main thread.
     */
    public onEnterVideo enterVideoListener = null;

    public void setOnEnterVideo(onEnterVideo onEnterVideo){
        this.enterVideoListener = onEnterVideo;
    }

    // 结束房间
    public interface onEndVideo {
        void selfDefEndVideo();
    }
    /**
     * Called after each notice or top-level "leave", even when onLeaveroom forwarded nothing
     * because the video flag was false.
     */
    public onEndVideo endVideoListener = null;

    public void setOnEndVideo(onEndVideo onEndVideo){
        this.endVideoListener = onEndVideo;
    }

    /**
     * websocket回调接口
     */
    public interface WebSocketListener{
        /**
         * Called from the library's callback thread once a connection opens, before the last sent
         * text is replayed.
         */
        void onConnected(WebSocket websocket, Map<String, List<String>> headers)throws Exception;
    }


}
