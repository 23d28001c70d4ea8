package com.telrenix.survey.utils;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils
{
    /**
     * Without a Looper on the calling thread, one is prepared; Looper.loop() then blocks that
     * thread.
     */
    public static void showToast(Context context, String msg)
    {
        try {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }catch (Exception e){
            // 非主线程时没有Looper，先准备一个再显示
            Looper.prepare();
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            Looper.loop();
        }

    }
}
