package com.zenterex.yipeitong.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

/**
 * Relaunches this app's launcher activity stopDelayed ms after being started, then stops itself.
 */
public class killSelfService extends Service {
    private  static  long stopDelayed = 2000;
    private String PackageName;
    /**
     * Created with the service on the main thread, so the delayed Runnable runs on the main
     * looper.
     */
    private  Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PackageName = getPackageName();
        // Runs 2000 ms later; the service stops only after the activity has been started.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = getPackageManager().getLaunchIntentForPackage(PackageName);
                startActivity(intent);
                stopSelf();
            }
        }, stopDelayed);
        return super.onStartCommand(intent, flags, startId);
    }
}
