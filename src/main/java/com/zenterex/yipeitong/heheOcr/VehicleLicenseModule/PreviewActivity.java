package com.zenterex.yipeitong.heheOcr.VehicleLicenseModule;

import android.os.Bundle;

import com.zenterex.yipeitong.heheOcr.PhotoButton;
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
        PhotoButton.addTo(this);
    }
}
