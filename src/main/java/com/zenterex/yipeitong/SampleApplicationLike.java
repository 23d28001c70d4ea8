/*
 * Sets up process-wide state when the app starts: publishes the instance in CONTEXT, initializes
 * the speech library with an app-id string, starts the location service, creates a main-thread
 * Handler, makes the "dssp" folder in external storage and initializes the logger with the "DSSP"
 * tag.
 */
package com.zenterex.yipeitong;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import com.Config;
import com.zenterex.yipeitong.service.BDLocationService;
import com.iflytek.cloud.SpeechUtility;
import com.orhanobut.logger.Logger;

import java.io.File;

public class SampleApplicationLike extends Application {

  public static SampleApplicationLike CONTEXT ;
  public static final String TAG = "DSSP";

  public static final String URL_HEAD = Config.URL_HEAD;
  public static boolean isReconn,isVideoing;
  private int dispatcherInterval = Integer.MAX_VALUE;

  Handler handler = null;
  @Override
  public void onCreate() {
    super.onCreate();
    CONTEXT = this;
    SpeechUtility.createUtility(this.getApplicationContext(), "appid=YOUR_IFLYTEK_APP_ID");
    // From Android O, a service started while the app may be in the background must be a
    // foreground service.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
      //8.0以上开启服务
      Intent intentbd = new Intent(this.getApplicationContext(), BDLocationService.class);
      this.getApplicationContext().startForegroundService(intentbd);
    }else{
      Intent intentbd = new Intent(this.getApplicationContext(), BDLocationService.class);
      this.getApplicationContext().startService(intentbd);
    }

    handler = new Handler(this.getMainLooper());
    File mkd = new File(Environment.getExternalStorageDirectory()+"/dssp");
    // mkdir creates only the last folder, and its result is ignored.
    if(!mkd.exists()){//判断目录是否存在
      mkd.mkdir();
    }
    Logger.init(TAG);
  }


}
