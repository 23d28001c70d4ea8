package com.zenterex.yipeitong.heheOcr.VehicleLicenseModule;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.zenterex.yipeitong.R;
import com.zenterex.yipeitong.utils.DisplayUtil;
import com.intsig.vlcardscansdk.ISCardScanActivity;

/**
 * The vehicle licence scanner with a preview, for ocrType 3 and 4: the SDK's scan screen, which
 * reads the same extras, with the button under the camera that the bank card PreviewActivity has.
 * The button leaves the scan for a plain photo: RESULT_CANCELED with error code 205, on which
 * VehicleLicenseActivity opens ContinuityCameraActivity.
 */
public class PreviewActivity extends ISCardScanActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageButton imageButton = new ImageButton(this);
        imageButton.setBackgroundResource(R.drawable.ic_autorenew_black_24dp);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DisplayUtil.dip2px(this, 45),
                DisplayUtil.dip2px(this, 45), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.bottomMargin = DisplayUtil.dip2px(this, 35);
        addContentView(imageButton, params);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent();
                mIntent.putExtra("EXTRA_KEY_RESULT_ERROR_CODE", 205);
                setResult(RESULT_CANCELED, mIntent);
                finish();
            }
        });
    }
}
