/*
 * Hosts an embedded web-app runtime and a signaling WebSocket for video work. onCreate rewrites
 * the launch JSON through getData, passes it to the runtime through WebappModeListener, opens the
 * socket and installs a soft-keyboard listener; lifecycle, key, menu and result events are then
 * forwarded to mEntryProxy. On registration, onRegisterSuccess reports to the web pages by
 * JavaScript, stores the socket id for later re-registration and starts a three-minute heartbeat,
 * which onDestroy cancels after closing the socket. A push-to-talk popup pair is shown and hidden
 * by showSRBt/hideSRBt and moved above the keyboard as it opens, while static fields share the
 * socket and speech state with other classes.
 */
package com.zenterex.yipeitong;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.Config;
import com.zenterex.yipeitong.camera2.ZhongYinContinuityCameraActivity;
import com.zenterex.yipeitong.common.EPSoftKeyBoardListener;
import com.zenterex.yipeitong.speek.LongSpeak;
import com.zenterex.yipeitong.utils.WEBUtils;
import com.zenterex.yipeitong.webrtcVideo.CalledActivity;
import com.dalsanor.webrtclib.ws.IRegistHelper;
import com.dalsanor.webrtclib.ws.JsonUtils;
import com.dalsanor.webrtclib.ws.WebSocketClient;
import com.neovisionaries.ws.client.WebSocket;
import com.tencent.liteav.demo.trtc.TRTCMainActivity;

import io.dcloud.EntryProxy;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.feature.internal.sdk.SDK;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SDK_WebApp extends Activity implements IRegistHelper{
	
	  private static final String TAG = "SDK_WebApp";
	
	  /**
	   * Static, so it outlives this screen: once any instance has connected, every later connect,
	   * including the first of a new instance, re-registers.
	   */
	  public static boolean boolIsWebsocketConnected = false;
	  private int intScreenWidth = 0;
	  private int intScreenHeight = 0;
	  /**
	   * Visible window height read once in onCreate; the keyboard listener measures how far the
	   * keyboard pushed content against this baseline.
	   */
	  private int intScreenVisiableHeight = 0;
	  
	  public FrameLayout rootView;
	  /**
	   * Last offset applied, so popups are re-placed only when the keyboard offset actually
	   * changes.
	   */
	  private int intPreviousHeightChange = 0;
	  
	  public float fDensity= 0;
	  private int intDensityDPI = 0;
	 
	  /**
	   * Non-null exactly while the push-to-talk popups are shown; showSRBt and hideSRBt key on it,
	   * and the keyboard listener moves popups only while it is set.
	   */
	  public static LongSpeak longSpeak;	
	  public static TRTCMainActivity tRTCMainActivity;
	  public static WebSocketClient webSocket;
	  public static WebSocketClient webSocketKMS;
	  
	  private DisplayMetrics dm;
	  private PopupWindow pwLongSpeekButtom,pwLongSpeekUpper,pwChannelSelection;
	  private View vlongSpeekButtom,vlongSpeekUpper;
	  private int intMovedHeight = 0;
	  private channelSelection cs; 
	  
	  boolean doHardAcc=true;
	  EntryProxy mEntryProxy = null;
	  private Timer mTimer;
	  private TimerTask mTimertask;
	  private View vChannel=null;
	  public static int getStatusBarHeight(Context context) {
		  Resources resources = context.getResources();
		  int resourceId = resources.getIdentifier("status_bar_height",
		                                         "dimen", "android");
		  return resources.getDimensionPixelSize(resourceId);
		 } 

      @Override
      public void onCreate(Bundle savedInstanceState) {
    	  super.onCreate(savedInstanceState);	              
          // 获取到参数
		  String strReceivedJson = getIntent().getStringExtra("data"); 
		  // finish() only schedules the close, so onCreate returns here; only onDestroy follows.
		  if (strReceivedJson == null) {
			  finish();
			  return;
		  } 
		  // The raw extra is replaced by the reshaped JSON from getData, which is what the web
		  // runtime receives.
		  strReceivedJson = getData(strReceivedJson);
		  // Publishes this instance so code outside the activity can call back into it.
		  WEBUtils.mainActivity = this;
		  
		  // 获取手机信息 
		  dm = getResources().getDisplayMetrics();
		  fDensity = dm.density;
		  intDensityDPI = dm.densityDpi;
		  intScreenWidth = dm.widthPixels;
		  intScreenHeight = dm.heightPixels;
		  
		  // The client is kept in a static field, so other classes and the heartbeat task share
		  // this one connection.
		  webSocket = new WebSocketClient(Config.URL_WEB_APP, "videoSignaling", this);
		  webSocket.connect();
		  webSocket.strType = "TRTC";
		  webSocket.setiRegistHelper(this);
		  
		  webSocket.setWebSocketListener(new WebSocketClient.WebSocketListener() {
              @Override
              public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
            	 
            	  // The first connect only sets the flag; registration for it comes through the
            	  // IRegistHelper callbacks, while later connects resend the register message with
            	  // the id stored by onRegisterSuccess.
            	  if (!boolIsWebsocketConnected ) {
            		  boolIsWebsocketConnected = true;
            	  } else {
            		  Log.d("JsonUtils.register", WEBUtils.strUserId);
	                  webSocket.sendText(JsonUtils.register(WEBUtils.strUserId, WEBUtils.strOrgId));
            	  } 
              }
          });
		  
		 
	      webSocket.setOnEnterVideo(new WebSocketClient.onEnterVideo(){
        	  public void selfDefEnterVideo(String socketid, String name) {
        		  Log.d(TAG, "ENTERING VIDEO");
        	  }	    		  
	      });	    		  
		    		  
		  webSocket.setOnEndVideo(new WebSocketClient.onEndVideo(){
              public void selfDefEndVideo() {
                  Log.d(TAG, "ENDING VIDEO");
              }});

	      if (mEntryProxy == null) {
	          StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
	          StrictMode.setVmPolicy(builder.build());//构建
	          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) builder.detectFileUriExposure();
	          
	          rootView = new FrameLayout(this);
	          RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
	                    ViewGroup.LayoutParams.MATCH_PARENT,
	                    ViewGroup.LayoutParams.MATCH_PARENT);
	          rootView.setLayoutParams(params);
	        	  
        	  // The runtime gets the root view to draw into and the rewritten launch data; the
        	  // root view is set as content only after the runtime is created.
        	  mEntryProxy = EntryProxy.init(this, new WebappModeListener(this, rootView, strReceivedJson));
        	  mEntryProxy.onCreate(this, savedInstanceState, SDK.IntegratedMode.WEBAPP, null);
        	  
        	  setContentView(rootView);
	      }
        	  
    	  Rect rect= new Rect();
    	  getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
    	  intScreenVisiableHeight = rect.height();
    	  
  		  EPSoftKeyBoardListener.setListener(this, new EPSoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
  		  @Override
  		  public void keyBoardShow(int height) {
  		  }
  		  @Override
  		  public void keyBoardHide(int height) {
  		  }
  		  @Override
  		  public void keyBoardRuning(int height) { 
  			// Height equal to the baseline means no keyboard; otherwise the offset excludes the
  			// status bar, e.g. baseline 1800, visible 1000 and a 72 px status bar give 728.
  			if ( intScreenVisiableHeight - height == 0 ) {
  				
  				intMovedHeight = 0;
  			} else {
  				intMovedHeight = intScreenVisiableHeight - height - getStatusBarHeight(SDK_WebApp.this);
  			}
  			
  			if ( intPreviousHeightChange != intMovedHeight ) {
  				System.out.println("当前可见高度:" + height + " 变化高度：" + intMovedHeight);
  			}
  			
  			// Popups are re-placed only when both exist, the offset changed and speech is active;
  			// a PopupWindow is dismissed and shown again to move it.
  			if (( pwLongSpeekUpper != null ) && (pwLongSpeekButtom != null)){
  				if ( intPreviousHeightChange != intMovedHeight ) {
  					if ( longSpeak != null ) {
  						// 如果高度没有变化，则不需要改变布局
  						if (  intMovedHeight == 0 ){
  						
  							pwLongSpeekUpper.dismiss();	
  							pwLongSpeekButtom.dismiss();
  							pwLongSpeekUpper.showAtLocation(rootView, Gravity.CENTER, 0, 0);
  							pwLongSpeekButtom.showAtLocation(rootView,  Gravity.BOTTOM, 0, GetPixel(76));
  						} else {
  							pwLongSpeekUpper.dismiss();
  							pwLongSpeekButtom.dismiss();
  							// With the keyboard open both popups sit above it, the status panel 66
  							// dp and the button 5 dp over the keyboard offset.
  							pwLongSpeekUpper.showAtLocation(rootView, Gravity.BOTTOM, 0,  intMovedHeight + GetPixel(66));
  							pwLongSpeekButtom.showAtLocation(rootView, Gravity.BOTTOM, 0, intMovedHeight + GetPixel(5));
  						}
  					}
  				}
  			}
  			// Stored every call, so the next call compares against the latest offset even when no
  			// popup moved.
  			intPreviousHeightChange = intMovedHeight;
  		  }
  		});
    }	
    
	  /**
	   * Reshapes the launch JSON for the web runtime: task fields from its "data" object and the
	   * user fields at top level are copied into a fixed task record, with unused keys set to "".
	   * Every getString runs before any put, so one missing key throws, the exception is printed
	   * and the result is "{}". The task type is prefixed with "1", e.g. "2" becomes "12".
	   */
	  private String getData(String strReceivedJson) {
		  JSONObject objReturn = new JSONObject();
		  JSONObject objData = new JSONObject();
		  try {
			  // Data
			  JSONObject jsonObject = new JSONObject(strReceivedJson);
			  JSONObject jsonData = jsonObject.getJSONObject("data");
			  
			  String strRegistNo = jsonData.getString("registNo");
			  String strId = jsonData.getString("taskId");
			  String strLicenseNo = jsonData.getString("licenseNo");
			  String strDamageAddress = jsonData.getString("damageAddress");
			  String strDamageLongitude = jsonData.getString("acciLongitude");
			  String strDamageLatitude = jsonData.getString("acciLatitude");
			  String strRegistId = jsonData.getString("registId");
			  String strLossId = jsonData.getString("lossId");
			  
			  String strTaskType = jsonData.getString("taskType");
			  
			  // User Info 
			  String strUserName = jsonObject.getString("username");
			  String strPassword = jsonObject.getString("password");
			  String strAarType = jsonObject.getString("aarType");
			  WEBUtils.UserNAME = strUserName;
			  
			  objData.put("handleruser", "");
			  objData.put("pointlat", strDamageLatitude);
			  objData.put("versionName", "视频");
			  objData.put("taskTypeName", "定损现场视频");
			  objData.put("exclusiveIdentifications", "");
			  objData.put("modifyPerson", "");
			  objData.put("readflag", "");
			  objData.put("taskType", "1" + strTaskType);
			  objData.put("licensePlate", strLicenseNo);
			  
			  objData.put("lastSubmitterName", "");
			  objData.put("id", strId);
			  objData.put("comCode", "");
			  objData.put("usercode", "");
			  objData.put("taskDistinguish", "");
			  objData.put("taskStatus", "1");
			  objData.put("compensationType", "");
			  objData.put("taskStatusName", "待处理");
			  objData.put("lossid", strLossId);
			  objData.put("lastSubmitterAccount", "");
			  objData.put("lossType", "");
			  objData.put("businessno", strRegistId);
			  objData.put("pointlon", strDamageLongitude);
			  objData.put("createTime", "");
			  objData.put("placeOfReporting", strDamageAddress);
			  objData.put("lossCaseType", "");
			  objData.put("wfStatus", "视频");
			  objData.put("comCodeName", "");
			  objData.put("reportno", strRegistNo);
			  objData.put("comCodeTwo", "");
			  objData.put("aarType", strAarType);
			  
			  objReturn.put("username", strUserName);
			  objReturn.put("password", strPassword);
			  objReturn.put("data", objData);
			  objReturn.put("success", "true");
			  
		  } catch (JSONException e) {
			  e.printStackTrace();
		  }
		  return objReturn.toString();
	  }  
	  
	  /**
	   * Opens the continuous camera for the task described by the JSON, on the UI thread.
	   * optString gives "" for a missing key, so only unparsable JSON reaches the catch, which
	   * shows the error as a toast. The result returns with request code 1009, which
	   * onActivityResult forwards to the runtime.
	   */
	  public void continuityTakePhoto(final String strReceivedJson){
			Log.d("json数据","收到的json数据："+strReceivedJson);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					strReceivedJson.toString();
					try {
						JSONObject jsonObject = new JSONObject(strReceivedJson);
						String taskId = jsonObject.optString("taskId");
						String registId = jsonObject.optString("registId");
						String registNo = jsonObject.optString("registNo");
						String sendName = jsonObject.optString("sendName");
						String loginName = jsonObject.optString("loginName");
						String licenseNo = jsonObject.optString("licenseNo");
						Intent intent = new Intent(SDK_WebApp.this, ZhongYinContinuityCameraActivity.class);
						intent.putExtra("taskId",taskId);
						intent.putExtra("registId",registId);
						intent.putExtra("registNo",registNo);
						intent.putExtra("sendName",sendName);
						intent.putExtra("loginName",loginName);
						intent.putExtra("licenseNo",licenseNo);
						startActivityForResult(intent, 1009);
					} catch (Exception e) {
						Toast.makeText(SDK_WebApp.this, e.toString(), Toast.LENGTH_LONG).show();
					}
				}
			});
		}

   
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Every lifecycle, key and menu call below assumes mEntryProxy is non-null. It is only
        // null before onCreate, after onDestroy and in a screen started without data, which
        // finishes in onCreate and only gets onDestroy.
        return mEntryProxy.onActivityExecute(this, ISysEventListener.SysEventType.onCreateOptionMenu, menu); 
    } 
       
    @Override
    public void onPause() {
        super.onPause();
        mEntryProxy.onPause(this);  
        Log.e(TAG, "onPause---------");
    }

    @Override
    public void onResume() {
        super.onResume();
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Only while the runtime's stored value still equals -111111 is the window's
            // status-bar color copied in, so later resumes keep the first captured color.
            if (BaseInfo.mDeStatusBarBackground == -111111) {
                BaseInfo.mDeStatusBarBackground = getWindow().getStatusBarColor();
            }

        } 
        mEntryProxy.onResume(this);
        Log.e(TAG, "onResume---------");
    }
    
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The intent goes to the runtime unless its flags equal exactly this three-flag
        // combination; any extra or missing flag still forwards it.
        if (intent.getFlags() != (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)) mEntryProxy.onNewIntent(this, intent);
        Log.e(TAG, "onNewIntent---------");
        // A new intent may come without extras; its data is then null.
        Bundle bunde = intent.getExtras();  
        String result = bunde != null ? bunde.getString("data") : null;  
        Log.e(TAG, "data---------" + result);
    }
    
  
    protected void onDestroy() {
        super.onDestroy();
        // A screen started without data set nothing up, and the shared socket is another's.
        if (mEntryProxy == null) return;
        // The runtime is stopped and dropped, the speech bar removed, before the shared socket is
        // closed and the heartbeat cancelled.
        mEntryProxy.onStop(this);
        mEntryProxy = null; 
        hideSRBt();
        if(webSocket!=null){
            webSocket.disconnect();
        }
        stopTimer();
    }
 
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The runtime sees the key first; only when it reports the event unhandled does the
        // default activity handling run.
        boolean _ret = mEntryProxy.onActivityExecute(this, ISysEventListener.SysEventType.onKeyDown, new Object[]{keyCode, event});  
        return _ret ? _ret : super.onKeyDown(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean _ret = mEntryProxy.onActivityExecute(this, ISysEventListener.SysEventType.onKeyUp, new Object[]{keyCode, event});
        return _ret ? _ret : super.onKeyUp(keyCode, event);
    }

    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        boolean _ret = mEntryProxy.onActivityExecute(this, ISysEventListener.SysEventType.onKeyLongPress, new Object[]{keyCode, event});
        return _ret ? _ret : super.onKeyLongPress(keyCode, event);
    }   
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            // Orientation is read from the current resources, not from newConfig; any exception is
            // printed and swallowed, including one from the superclass call.
            int orientation = getResources().getConfiguration().orientation;
            if (null != mEntryProxy) mEntryProxy.onConfigurationChanged(this, orientation);
            super.onConfigurationChanged(newConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //挂断的时候关闭通信界面
    public void closeTheView(String strType, String strData) {
        if (strType.equals("ydggBack") && strData.equals("1")) {
            Bundle argBundle = new Bundle();
            argBundle.putString("type", strType);
            argBundle.putString("data", strData);
            Intent resultIntent = new Intent();
            resultIntent.putExtras(argBundle);
            this.setResult(RESULT_OK,  resultIntent);  
            finish();
        }
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Log.d("onActivityResult", "sdk-> resultCode: "+resultCode);

    	if (data != null) {
    	Bundle bundle = data.getExtras();
    	if (bundle != null) {
    	String dataResult = bundle.getString("result");
    	if (dataResult != null) {
    	Log.d("onActivityResult", "sdk->data: " + dataResult);
    	}
    	}
    	}
    	// Code 1008 belongs to the overlay-permission screen and is handled here alone; every
    	// other code, including the camera's 1009, goes to the runtime.
    	if (requestCode != 1008) {
    	   mEntryProxy.onActivityExecute(this, ISysEventListener.SysEventType.onActivityResult, new Object[]{requestCode, resultCode, data});
    	}

    	// Below Android M a 1008 result does nothing; from M on, an allowed overlay lets the
    	// shared video activity open its floating window.
    	if (requestCode == 1008 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    	if (!Settings.canDrawOverlays(SDK_WebApp.this)) {
    	// SYSTEM_ALERT_WINDOW权限授予不成功
        	Toast.makeText(SDK_WebApp.this, "权限授予失败，无法开启悬浮窗", Toast.LENGTH_SHORT).show();
    	} else {
        	Toast.makeText(SDK_WebApp.this, "权限授予成功！", Toast.LENGTH_SHORT).show();
    	 	tRTCMainActivity.showWindowManager();
    	}
    	}
    }
    
   
    
    /**
     * Calls LoginWebsocketResult in each web view the runtime returns, passing the result as a
     * quoted JSON string, e.g. abc becomes LoginWebsocketResult("abc"). String.valueOf turns null
     * into "null". Any exception is printed and ends the loop.
     */
    private void returnResult(String strResult) {
		Log.e(TAG, "结果--->" +  strResult);

		try {
			ArrayList<IWebview> arr = SDK.obtainAllIWebview();
			for (int iH5Count = 0 ; iH5Count < arr.size(); iH5Count ++)
                arr.get(iH5Count).evalJS("LoginWebsocketResult(" + JSONObject.quote(String.valueOf(strResult)) + ")");
		} catch (Exception e) {
			System.out.println("error:" + e.toString());
		}
    }

	@Override
	public void onReConnect() {
		
	}

	/**
	 * 注册或连接成功回调
	 *
	 * @param strSocketId
	 * @param strResult
	 */
    @Override
	public void onRegisterSuccess(String strSocketId, String strResult) {
		returnResult(strResult);
		// This id is what the onConnected listener sends to re-register after a reconnect.
		WEBUtils.strUserId = strSocketId;
		// The toast is posted to the UI thread, and the heartbeat starts after it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SDK_WebApp.this, "连接成功", Toast.LENGTH_SHORT).show();
			}
		});
		startTimer();
	}
    
    /**
     * 收到呼叫
     */
    @Override
    public void onInvite(String strPeerId, String strSocketId, String strRoomName) {
        // An incoming call opens the answering screen with the peer, room and socket ids as
        // extras.
        Intent intent = new Intent(this, CalledActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("peerId", strPeerId);
        bundle.putString("roomName", strRoomName);
        bundle.putString("socketId", strSocketId);
        Log.e("SDK_WebApp", "peerId= " + strPeerId + "roomName= " + strRoomName + "socketId= " + strSocketId);                                     
        intent.putExtras(bundle);
        startActivity(intent);
    }
    
    /**
     * 开始定时器
     */
    private void startTimer() {
        // Timer and task are created lazily and reused until stopTimer clears both. A task is
        // scheduled once, so a later registration keeps the heartbeat already running.
        if (mTimer == null) {
            mTimer = new Timer();
        }
 
        if (mTimertask == null) {
            Log.e("SDK_WebApp", "结果--->timer");
            mTimertask = new TimerTask() {
                @Override
                public void run() {
                    webSocket.sendText(JsonUtils.sendHeartbeat());
                }
            };
            // First beat right away, then every 3 * 60 * 1000 = 180000 ms on the timer's own
            // thread through the static socket.
            mTimer.schedule(mTimertask, 0, 3 * 60 * 1000);
        }
    }
 
    /**
     * 停止定时器
     */
    private void stopTimer() {
 
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
 
        if (mTimertask != null) {
            mTimertask.cancel();
            mTimertask = null;
        }
 
    }
    
    /**
     * Converts dp to pixels, rounded to nearest: at density 2.5, 5 dp gives 12.5 + 0.5 = 13 px.
     */
    public int GetPixel(int intInput) {
    	return (int)(intInput * fDensity + 0.5f);
    }
    	   
    /**
     * Shows the push-to-talk panel (150x130 dp) and button (56x56 dp) unless already shown, placed
     * by the current keyboard offset as the keyboard listener does. longSpeak is created last, so
     * the shown state begins only once both popups are on screen.
     */
    public void showSRBt(){
        if (longSpeak == null) {
      	  vlongSpeekUpper = LayoutInflater.from(this).inflate(R.layout.long_speek_status, null);
		  vlongSpeekButtom = LayoutInflater.from(this).inflate(R.layout.long_speek_button, null);
	      pwLongSpeekUpper = new PopupWindow(vlongSpeekUpper, GetPixel(150), GetPixel(130));
 	      pwLongSpeekButtom = new PopupWindow(vlongSpeekButtom, GetPixel(56), GetPixel(56));
		  System.out.println("showing srbt: " + intScreenWidth + " :" + pwLongSpeekUpper.getWidth());
		  pwLongSpeekButtom.setBackgroundDrawable(new ColorDrawable(0));
		  if (intMovedHeight == 0) {
			  pwLongSpeekUpper.showAtLocation(rootView, Gravity.CENTER, 0, 0 );
			  pwLongSpeekButtom.showAtLocation(rootView,  Gravity.BOTTOM, 0, GetPixel(76));
		  } else {
			  pwLongSpeekUpper.showAtLocation(rootView, Gravity.BOTTOM, 0,  intMovedHeight + GetPixel(66));
			  pwLongSpeekButtom.showAtLocation(rootView, Gravity.BOTTOM, 0, intMovedHeight + GetPixel(5));
		  }
		  longSpeak = new LongSpeak(this, vlongSpeekUpper, vlongSpeekButtom);
		  System.out.println("showing srbt2");
        }
    }   

    /**
     * Hides the keyboard and stops speech before dismissing; the popup fields stay set, so the
     * keyboard listener still skips them because longSpeak is null.
     */
    public void hideSRBt() {
   	   if (longSpeak != null) {
   		   hideKeyBoard();
	       longSpeak.stop();
	       pwLongSpeekUpper.dismiss();
	       vlongSpeekUpper = null;
	       pwLongSpeekButtom.dismiss();
	       vlongSpeekButtom = null;
	       longSpeak = null;
	       System.out.println("hiding srbt");
   	   }
    }
 
    /**
     * Acts only when the input method is inactive and a focused view with a window token exists.
     */
    public void openKeyBoard() {
        InputMethodManager inputMethodManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(!inputMethodManager.isActive() && this.getCurrentFocus()!=null && this.getCurrentFocus().getWindowToken()!=null){
            inputMethodManager.showSoftInputFromInputMethod(this.getCurrentFocus().getWindowToken(), InputMethodManager.SHOW_FORCED);
        }
    }
	
    public void hideKeyBoard() {
	    InputMethodManager inputMethodManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
	    if(inputMethodManager.isActive() && this.getCurrentFocus() != null && this.getCurrentFocus().getWindowToken() != null){
	    	inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    }
    }  

     /**
      * Any earlier selection popup is dismissed first, so at most one is shown. The current token
      * is copied into the new selection.
      */
     public void showChannelSelectionButtons(Context context,String strKmsRoomId , String callerId , String strName, String  srlProject,String strUserId ,String ifShouXu,String avcName,String strIsUpdate) {
        // 关闭之前的
    	if (pwChannelSelection != null) {
    		pwChannelSelection.dismiss();
    	}
      	 LayoutInflater inflater = LayoutInflater.from(context);
         vChannel = inflater.inflate(R.layout.channel_selection, null);
         cs = new channelSelection(vChannel, context,strKmsRoomId, callerId, strName,  srlProject, strUserId,ifShouXu, avcName,strIsUpdate);
 		 cs.strTokenCurrent = WEBUtils.strTokenCurrent;
         // 三个参数（布局、宽、高）
         pwChannelSelection = new PopupWindow(vChannel, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); // 创建。

         System.out.println("showing cs");
 		 pwChannelSelection.setBackgroundDrawable(new ColorDrawable(0));
 		 // getHeight returns the WRAP_CONTENT value given above (-2), so the offset is
 		 // GetPixel(-2), e.g. -5 px at density 3.
 		 pwChannelSelection.showAtLocation(rootView,  Gravity.BOTTOM, 0, GetPixel(pwChannelSelection.getHeight()));
     }
     
     /**
      * Expects a popup left by showChannelSelectionButtons; the field is cleared after dismissing.
      */
     public void hideChannelSelectionButtons() {
    	 pwChannelSelection.dismiss();
    	 pwChannelSelection = null;
     }     
  
     /**
      * Builds a selection without a view or popup and calls joinLineTwo on it at once.
      */
     public void showVideo(Context context,String strKmsRoomId , String callerId , String strName, String  srlProject,String strUserId,String ifShouXu ,String avcName,String strIsUpdate){
    	 Log.d("JsonUtils.register1","" + callerId);
    	 cs = new channelSelection(context, strKmsRoomId, callerId, strName,  srlProject, strUserId,ifShouXu, avcName,strIsUpdate);
 		 cs.strTokenCurrent = WEBUtils.strTokenCurrent;
 		 cs.joinLineTwo();
     }
}
