package com.telrenix.survey.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils
{
    /**
     * Without a Looper on the calling thread, the toast is handed to the main thread, so the
     * calling thread returns at once.
     */
    public static void showToast(Context context, String msg)
    {
        try {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }catch (Exception e){
            // 非主线程时没有Looper，交给主线程显示
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }

    }
}
