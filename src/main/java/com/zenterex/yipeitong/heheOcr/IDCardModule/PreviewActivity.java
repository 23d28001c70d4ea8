package com.zenterex.yipeitong.heheOcr.IDCardModule;

import android.os.Bundle;

import com.zenterex.yipeitong.heheOcr.PhotoButton;
import com.intsig.idcardscan.sdk.ISCardScanActivity;

/**
 * The ID card scanner with a preview, for ocrType 3 and 4: the SDK's scan screen, which reads the
 * same extras, with the button under the camera that the bank card PreviewActivity has. The button
 * leaves the scan for a plain photo: RESULT_CANCELED with error code 205, on which IdCardActivity
 * opens ContinuityCameraActivity.
 */
public class PreviewActivity extends ISCardScanActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PhotoButton.addTo(this);
    }
}
