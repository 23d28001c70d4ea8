/*
 * Exposes Bugly crash reporting and upgrade checks to JavaScript under the name RNBugly. init sets
 * the Beta upgrade options and starts Bugly with the app id and user id. The other methods pass
 * calls straight to the static CrashReport and Beta APIs, and the stored React context serves
 * wherever a Context is needed.
 */
package com.telrenix.survey.bugly;

import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.telrenix.survey.MainActivity;
import com.telrenix.survey.R;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.crashreport.CrashReport;

public class RNBuglyModule extends ReactContextBaseJavaModule {
  private ReactContext context;
  public RNBuglyModule(ReactApplicationContext reactContext) {
    super(reactContext);
    context = reactContext;
  }

  @Override
  public String getName() {
    return "RNBugly";
  }

  @ReactMethod
  public void checkUpgrade(boolean isManual, boolean isSilence) {
    Log.i("ReactNative-bugly", "checkUpgrade(): isManual = " + isManual + " isSilence = " + isSilence);
    Beta.checkUpgrade(isManual, isSilence);
  }

  @ReactMethod
  public void checkUpgradeWithUser(String userId, boolean isManual, boolean isSilence) {
    Log.i("ReactNative-bugly", "checkUpgrade(): isManual = " + isManual + " isSilence = " + isSilence);
    // The user id is set before the check, using the same call that init makes.
    CrashReport.setUserId(context, userId);
    Beta.checkUpgrade(isManual, isSilence);
  }

  @ReactMethod
  public void postCatchedException(String message) {
    Log.i("ReactNative-bugly", "postCatchedException(): " + message);
    // The message is wrapped in MyBuglyException so it can be reported as a caught exception
    // without anything being thrown.
    CrashReport.postCatchedException(new MyBuglyException(message));
  }

  @ReactMethod
  public void testJavaCrash() {
    Log.i("ReactNative-bugly", "testJavaCrash()");
    CrashReport.testJavaCrash();

  }

  @ReactMethod
  public void init(String appId, String userId, boolean isDebug){
    try {
      Log.e("bug", appId + isDebug);
      // The Beta options are assigned before Bugly.init so they are in place when it starts, and
      // upgrade screens are limited to MainActivity.
      Beta.autoCheckUpgrade = true;
      Beta.upgradeDialogLayoutId = R.layout.upgrade_dialog;
      Beta.showInterruptedStrategy = true;
      Beta.canShowUpgradeActs.add(MainActivity.class);
      Bugly.init(context, appId, isDebug);
      CrashReport.setUserId(context, userId);
    } catch (Exception e) {
      e.printStackTrace();
      Log.e("bug", e.getLocalizedMessage());
    }
  }
}
