package com.intsig.idcardscan.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for Intsig's ID card scan screen (a vendor engine with a licence key, not served here).
 * Before scanning, the screen has the key in "EXTRA_KEY_APP_KEY" checked; this check always
 * refuses, as a licence server that grants this device nothing, so no card is scanned: it answers
 * RESULT_CANCELED with "EXTRA_KEY_RESULT_ERROR_CODE" 104 (device limit reached). No key passes it.
 */
public class ISCardScanActivity extends Activity {
    private static final int ERROR_LICENCE_REFUSED = 104;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new Intent().putExtra("EXTRA_KEY_RESULT_ERROR_CODE", ERROR_LICENCE_REFUSED));
        finish();
    }
}
