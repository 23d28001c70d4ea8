package com.netease.nim.avchatkit;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.nim.avchatkit.event.VideoHolder;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.video.AVChatCameraCapturer;

import org.greenrobot.eventbus.EventBus;

/**
 * Replacement for NetEase's AV chat kit: the call screen, with whom the call is to, the camera's
 * frame and a hang-up button. VideoHolder holds its controller while it is up.
 */
public class AVChatActivity extends Activity {
    private AVChatController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        TextView to = new TextView(this);
        to.setText(getIntent().getStringExtra("account"));
        screen.addView(to);
        AVChatCameraCapturer capturer = AVChatManager.getInstance().getVideoCapturer();
        if (capturer != null) {
            ImageView video = new ImageView(this);
            video.setImageBitmap(capturer.frame());
            screen.addView(video);
        }
        Button hangUp = new Button(this);
        hangUp.setText("挂断");
        hangUp.setOnClickListener(v -> finish());
        screen.addView(hangUp);
        setContentView(screen);
        controller = new AVChatController(this);
        VideoHolder.setAvChatController(controller);
        EventBus.getDefault().post(new MessageEvent("calling"));
    }

    @Override
    protected void onDestroy() {
        if (VideoHolder.getAvChatController() == controller) VideoHolder.setAvChatController(null);
        EventBus.getDefault().post(new MessageEvent("hangup"));
        super.onDestroy();
    }
}
