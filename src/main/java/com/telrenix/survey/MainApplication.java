/*
 * Application that hosts React Native. After the inherited start-up, onCreate stores the
 * application context in ContextHolder, creates the notification channel and starts
 * GForegroundService. The ReactNativeHost builds the app from the bundle's index module with
 * developer support off, registering the three packages listed.
 */
package com.telrenix.survey;

import android.content.Intent;
import android.os.Build;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.telrenix.survey.holder.ContextHolder;
import com.telrenix.survey.modules.GuguModulePackage;
import com.telrenix.survey.notification.GuNotificationChannel;
import com.telrenix.survey.service.GForegroundService;
import com.telrenix.survey.socket.GWebSocketPackage;
import com.zenterex.yipeitong.SampleApplicationLike;

import java.util.Arrays;
import java.util.List;

/**
 * The application: hosts React Native with the app's packages and, as the app that embeds the
 * video module, runs its start-up (SampleApplicationLike) too.
 */
public class MainApplication extends SampleApplicationLike implements ReactApplication {

    /**
     * Created with the application object and returned by getReactNativeHost on every call, so all
     * callers share this one host.
     */
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // With developer support off, the JS is loaded from the bundled build rather than
            // served at run time.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.<ReactPackage>asList(
                    new MainReactPackage(),
                    new GuguModulePackage(),
                    new GWebSocketPackage());
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        // super.onCreate runs first, so the inherited start-up completes before this code uses the
        // context.
        super.onCreate();
        ContextHolder.setApplicationContext(this);
        GuNotificationChannel.createGuMessageNotificationChannel(this);
        // The task socket's service; from Android 8.0 a started service must come to the foreground
        Intent intent = new Intent(this, GForegroundService.class);
        // On API 26 and later a service started this way must call startForeground soon after it
        // starts. Earlier versions use a plain start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }
}
