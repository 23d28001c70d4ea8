/*
 * Exposes to JavaScript a check of whether the app is exempt from battery optimization, and a
 * request that opens the system prompt to grant that exemption. The constructor registers the
 * module as an activity listener. When the prompt started with REQUEST_CODE returns,
 * onActivityResult emits the outcome as a boolean on the BATTERY_SETTINGS device event. The
 * request path runs the check first and does nothing when the exemption is already held.
 */
package com.telrenix.survey.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.telrenix.survey.common.constants.EmitterConst;
import com.telrenix.survey.utils.ToastUtils;

import javax.annotation.Nonnull;

/**
 * 忽略电池优化
 */
public class BatterySettingsModule extends ReactContextBaseJavaModule implements ActivityEventListener {
    public static final String NAME = "BatterySettingsModule";
    public static final String TAG = "BatterySettingsModule";
    /**
     * Tags the startActivityForResult call so onActivityResult can pick this prompt's result out
     * from other results that reach the listener.
     */
    public static final int REQUEST_CODE = 10001;

    private ReactContext context;

    public BatterySettingsModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
        // Without this registration onActivityResult is never called, and JavaScript never
        // receives the outcome event.
        reactContext.addActivityEventListener(this);
    }

    /**
     * Runs synchronously, so JavaScript gets the boolean as a direct return value rather than a
     * promise.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean hasIgnoreBatteryOptimization() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                return pm.isIgnoringBatteryOptimizations(context.getPackageName());
            }
            // Before API 23 there is no battery optimization to opt out of, so the exemption
            // counts as held. For example, on API 22 this returns true and
            // ignoreBatteryOptimization opens nothing.
            return true;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            // Any failure is reported as not exempt, which makes ignoreBatteryOptimization go on
            // to show the prompt.
            return false;
        }
    }

    @ReactMethod
    public void ignoreBatteryOptimization() {
        try {
            if (!hasIgnoreBatteryOptimization()) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));

                // With no foreground activity there is nothing to deliver a result to. The
                // fallback launches from the context in a new task, and no outcome event follows.
                Activity activity = getCurrentActivity();

                if (activity != null) {
                    activity.startActivityForResult(intent, REQUEST_CODE);
                } else {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Logs every request code, including those from other callers, before the filter below.
        Log.e(TAG, "返回结果值:" + requestCode);

        if (requestCode == REQUEST_CODE) {
            boolean success = false;

            if (resultCode == Activity.RESULT_OK) {
                success = true;

                ToastUtils.showToast(context, "设置成功");
            }

            // Emitted for both outcomes: RESULT_OK sends true after a toast, and any other result,
            // such as the user declining, sends false.
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(EmitterConst.BATTERY_SETTINGS, success);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Nonnull
    @Override
    public String getName() {
        return NAME;
    }
}
