package com.zenterex.yipeitong.heheOcr;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.zenterex.yipeitong.R;
import com.zenterex.yipeitong.utils.DisplayUtil;

/**
 * The button under the camera that the bank card PreviewActivity has, for the other cards' scan
 * screens. It leaves the scan for a plain photo: RESULT_CANCELED with error code 205, on which the
 * card's module opens ContinuityCameraActivity.
 */
public class PhotoButton {
    public static void addTo(final Activity activity) {
        ImageButton imageButton = new ImageButton(activity);
        imageButton.setBackgroundResource(R.drawable.ic_autorenew_black_24dp);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DisplayUtil.dip2px(activity, 45),
                DisplayUtil.dip2px(activity, 45), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.bottomMargin = DisplayUtil.dip2px(activity, 35);
        activity.addContentView(imageButton, params);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent();
                mIntent.putExtra("EXTRA_KEY_RESULT_ERROR_CODE", 205);
                activity.setResult(Activity.RESULT_CANCELED, mIntent);
                activity.finish();
            }
        });
    }
}
