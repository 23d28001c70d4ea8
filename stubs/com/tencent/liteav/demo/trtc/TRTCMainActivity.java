package com.tencent.liteav.demo.trtc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalsanor.webrtclib.ws.ITRTCCallerHelper;
import com.zenterex.yipeitong.SDK_WebApp;

/**
 * Plain stand-in for Tencent's TRTC demo call screen, which runs over the native TRTC engine (not
 * to be had here). It reads the extras its callers give it and shows who is in which room;
 * showWindowManager() shrinks the call to a small floating window. Hanging up (leaving the screen)
 * sends the broadcast android.intent.action.MY_RECEIVER that closes the calling screen. It is the
 * call in progress, so it registers as the signalling socket's ITRTCCallerHelper: when the far side
 * leaves, onClose() ends the room screen.
 */
public class TRTCMainActivity extends Activity implements ITRTCCallerHelper {
    private TextView roomView;
    private TextView floatView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Object sdkAppId = intent.getExtras() == null ? null : intent.getExtras().get("sdkAppId");
        String peer = intent.getStringExtra("receiverRealName") != null
                ? intent.getStringExtra("receiverRealName") : intent.getStringExtra("receiverName");
        StringBuilder text = new StringBuilder();
        text.append("房间 ").append(intent.getIntExtra("roomId", 0)).append('\n')
                .append(intent.getStringExtra("userId")).append('\n');
        if (peer != null) {
            text.append(peer).append('\n');
        }
        text.append("sdkAppId ").append(sdkAppId);
        roomView = new TextView(this);
        roomView.setText(text);
        roomView.setTextSize(20);
        roomView.setGravity(Gravity.CENTER);
        setContentView(roomView);
        if (SDK_WebApp.webSocket != null) {
            SDK_WebApp.webSocket.setITRTCCallerHelper(this);
        }
    }

    @Override
    public void onClose() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    /** Shows the room in a small window above other apps and moves the call to the back. */
    public void showWindowManager() {
        final WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
        if (floatView == null) {
            floatView = new TextView(getApplicationContext());
            floatView.setText(roomView.getText());
            floatView.setTextColor(Color.WHITE);
            floatView.setBackgroundColor(Color.DKGRAY);
            floatView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeFloat();
                    startActivity(new Intent(getApplicationContext(), TRTCMainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                }
            });
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.END | Gravity.TOP;
            windowManager.addView(floatView, params);
        }
        moveTaskToBack(true);
    }

    private void removeFloat() {
        if (floatView != null) {
            ((WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE)).removeView(floatView);
            floatView = null;
        }
    }

    @Override
    protected void onDestroy() {
        removeFloat();
        if (isFinishing()) {
            sendBroadcast(new Intent("android.intent.action.MY_RECEIVER"));
        }
        super.onDestroy();
    }
}
