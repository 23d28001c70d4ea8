/*
 * Offers a two-user entry into a TRTC room. Each button opens TRTCMainActivity with the room
 * number from the layout plus that button's user id and signature, read once when the views are
 * set up.
 */
package com.zenterex.yipeitong.trtcTencentVideo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenterex.yipeitong.R;
import com.tencent.liteav.demo.trtc.TRTCMainActivity;

public class TRTCLoginActivity extends Activity {

    TextView roomTv; // 房间号
    TextView user1idTv; // 用户id
    TextView user2idTv;
    TextView user1SigTv; //腾讯云sdkappid和userid对应的签名，注意要和appid对应
    TextView user2SigTv;
    Button user1JoinBtn;
    Button user2JoinBtn;
    /**
     * Shared by both buttons and passed to TRTCMainActivity as the sdkAppId extra.
     */
    public static int sdkAppId = 0;     // 应用标识（占位值）

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.trtc_login_activity);

        initView();
    }

    private void initView(){
        roomTv = findViewById(R.id.room_id_tv);
        user1idTv = findViewById(R.id.user_id_tv);
        user2idTv = findViewById(R.id.user2_id_tv);
        user1SigTv = findViewById(R.id.usersig_id_tv);
        user2SigTv = findViewById(R.id.usersig2_id_tv);
        user1JoinBtn = findViewById(R.id.user1_join_room_btn);
        user2JoinBtn = findViewById(R.id.user2_join_room_btn);

        // The texts are captured once here, so later changes to these views never reach the button
        // handlers.
        final String roomId = roomTv.getText().toString();
        final String user1Id = user1idTv.getText().toString();
        final String user2Id = user2idTv.getText().toString();
        final String user1Sig = user1SigTv.getText().toString();
        final String user2Sig = user2SigTv.getText().toString();

        user1JoinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Integer.parseInt throws NumberFormatException if the room text is not a plain
                // integer, e.g. 12a.
                onJoinRoom(Integer.parseInt(roomId),user1Id,user1Sig);
            }
        });

        user2JoinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onJoinRoom(Integer.parseInt(roomId),user2Id,user2Sig);
            }
        });


    }

    /**
     * AppScene is fixed at 0 for both users; only userId and userSig differ between the two
     * buttons.
     */
    private void onJoinRoom(int roomId, String userId, String userSig) {
        Intent tIntent = new Intent(this, TRTCMainActivity.class);
        tIntent.putExtra("roomId", roomId);
        tIntent.putExtra("userId", userId);
        tIntent.putExtra("AppScene", 0);
        tIntent.putExtra("sdkAppId", sdkAppId);
        tIntent.putExtra("userSig", userSig);
        startActivity(tIntent);
    }

}
