/*
 * Lets JavaScript post a notification by starting NotificationService with a title and content,
 * passed in the "title" and "content" intent extras. Any failure while starting the service is
 * logged together with the title. It is then rethrown to the caller as a
 * JSApplicationIllegalArgumentException that carries the original message.
 */
package com.telrenix.survey.getui;

import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.JSApplicationIllegalArgumentException;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.telrenix.survey.service.NotificationService;

import javax.annotation.Nonnull;

public class NotificationModule extends ReactContextBaseJavaModule {
  private ReactContext reactContext;
  private static final String TAG = "NotificationModule";

  public NotificationModule(@Nonnull ReactApplicationContext reactContext) {
    //调用父构造方法
    super(reactContext);
    //保存上下文对象
    this.reactContext = reactContext;
  }

  @Nonnull
  @Override
  public String getName() {
    //定义 Module 的名称为“NotificationModule”
    return "NotificationModule";
  }

  /**
   * 对外页面对象(开启通知)
   */
  @ReactMethod
  public void startNotification(String title, String content) {
    try {
      //获取语柄
      ReactApplicationContext context = getReactApplicationContext();
      //创建意向对象
      Intent intent = new Intent(context, NotificationService.class);
      //绑定参数
      intent.putExtra("title", title);
      // Null arguments are stored as null extras, and no check is made here.
      intent.putExtra("content", content);
      //开始发送通知
      context.startService(intent);
    }catch (Exception e){
      Log.e(TAG, "\u53d1\u9001\u901a\u77e5\u5931\u8d25:" + title);
      //抛出异常
      throw new JSApplicationIllegalArgumentException("error " + e.getMessage());
    }
  }
}
