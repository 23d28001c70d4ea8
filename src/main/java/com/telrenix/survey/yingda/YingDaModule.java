/*
 * Gives React Native JavaScript two methods, one to open the SDK_WebApp activity and one to close
 * it, both from the current activity with request code 10002. The module registers itself as an
 * activity event listener in its constructor. An OK result for that code is sent back to
 * JavaScript as a TASK_COMPLETE_PRESS event with value true. JavaScript finds the module by the
 * name YingDaModule.
 */
package com.telrenix.survey.yingda;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.zenterex.yipeitong.SDK_WebApp;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.telrenix.survey.common.constants.EmitterConst;
import com.telrenix.survey.utils.ToastUtils;

import javax.annotation.Nonnull;

public class YingDaModule extends ReactContextBaseJavaModule implements ActivityEventListener {

    private static final String TAG = "YingDaModule";
    private static final String NAME = "YingDaModule";
    private final ReactApplicationContext context;

    /**
     * The same code is used to start the activity, to finish it and to match its result.
     * finishActivity only closes an activity started with this code.
     */
    public static final int ACTIVITY_ROOT_CODE = 10002;

    public YingDaModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
        // After this registration every activity result the context sees reaches onActivityResult,
        // so that method has to filter by request code.
        this.context.addActivityEventListener(this);
    }

    /**
     * 打开SDK_WebApp页面
     */
    @ReactMethod
    public void openHome(String data) {
        Activity activity = getCurrentActivity();
        Intent intent = new Intent();
        intent.setClass(this.context,SDK_WebApp.class);
        Log.e(TAG,"传递的信息是："+data);
        intent.putExtra("data",data);
        // With no current activity the intent is built but never started, and the user only sees a
        // toast.
        if (activity == null) {
            Log.e(TAG, "当前页面不存在");
            ToastUtils.showToast(context, "页面跳转失败");
        } else {
            activity.startActivityForResult(intent,ACTIVITY_ROOT_CODE);
        }

    }

    /**
     * 关闭SDK_WebApp页面
     */
    @ReactMethod
    public void closeHome() {
        Activity activity = getCurrentActivity();
        Log.e(TAG,"关闭英大的页面");
        if (activity == null) {
            Log.e(TAG, "当前页面不存在");
            ToastUtils.showToast(context, "页面跳转失败");
        } else {
            activity.finishActivity(ACTIVITY_ROOT_CODE);
        }

    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        Log.e(TAG,"返回结果值:"+requestCode);
        // Results with any other request code, or with a result other than OK, are ignored and
        // produce no event for JavaScript.
        if(requestCode == ACTIVITY_ROOT_CODE && resultCode == Activity.RESULT_OK){
            //是从我们的界面返回的结果
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(EmitterConst.TASK_COMPLETE_PRESS, true);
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
