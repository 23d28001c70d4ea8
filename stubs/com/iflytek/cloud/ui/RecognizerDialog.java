package com.iflytek.cloud.ui;

import android.app.Dialog;
import android.content.Context;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;

/**
 * Stand-in for iFlytek's cloud speech SDK (vendor code that cannot be had here): the dictation
 * dialog. It records nothing and recognizes nothing; the host's side (a test) plays the
 * recognizer through result() and error(), which report to the listener as the dialog would.
 */
public class RecognizerDialog extends Dialog {
    private RecognizerDialogListener listener;

    public RecognizerDialog(Context context, InitListener initListener) {
        super(context);
    }

    public void setParameter(String key, String value) {
    }

    public void setListener(RecognizerDialogListener listener) {
        this.listener = listener;
    }

    public void result(String json, boolean isLast) {
        listener.onResult(new RecognizerResult(json), isLast);
    }

    public void error(int code) {
        listener.onError(new SpeechError(code));
    }
}
