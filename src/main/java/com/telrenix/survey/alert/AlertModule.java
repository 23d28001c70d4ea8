/*
 * Shows a one-button alert dialog on the current activity for JavaScript callers and reports the
 * button press back through a callback. open builds the dialog from a custom layout and keeps it
 * in the dialog field. close and any later open dismiss that same stored dialog, so this module
 * tracks at most one alert at a time. A call needs a non-blank message and a foreground activity,
 * or nothing is shown.
 */
package com.telrenix.survey.alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.telrenix.survey.R;

import java.util.HashMap;

import javax.annotation.Nonnull;

public class AlertModule extends ReactContextBaseJavaModule {
  /**
   * Holds the last dialog created by open. It stays set after dismissal, so calling close on an
   * already dismissed alert just calls dismiss again.
   */
  private android.app.AlertDialog dialog = null;
  private final ReactApplicationContext reactContext;
  private static final String NAME = "AlertModule";
  public AlertModule(@Nonnull ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Nonnull
  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public void open(ReadableMap map, Callback clickBack) {
    // Each value is cast straight to String, so every key that is present must hold a string. A
    // missing key gives null, which the blank checks below treat as empty.
    HashMap options = map.toHashMap();
    String title = (String) options.get("title");
    String message = (String) options.get("message");
    String okText = (String) options.get("okText");
    // A null, empty or whitespace-only message ends the call, and clickBack is not invoked.
    if (TextUtils.isEmpty(message) || TextUtils.getTrimmedLength(message) == 0) return;

    Activity activity = getCurrentActivity();
    // With no activity in front there is nothing to show a dialog on.
    if (activity == null) return;

    // A visible alert is dismissed before the new one is built, and its button callback then never
    // fires.
    if (dialog != null) {
      dialog.dismiss();
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    View view = View.inflate(activity, R.layout.layout_alert, null);
    builder.setView(view);
    builder.setCancelable(true);
    TextView titleTv = view.findViewById(R.id.text_title);
    if (!TextUtils.isEmpty(title) && TextUtils.getTrimmedLength(title) != 0) {
      titleTv.setText(title);
    } else {
      titleTv.setVisibility(View.GONE);
    }

    TextView messageTv = view.findViewById(R.id.text_message);
    if (!TextUtils.isEmpty(message) && TextUtils.getTrimmedLength(message) != 0) {
      messageTv.setText(message);
    } else {
      messageTv.setVisibility(View.GONE);
    }

    Button okBtn = view.findViewById(R.id.confirm_btn);
    // A blank okText keeps the label defined in the layout.
    if (!TextUtils.isEmpty(okText) && TextUtils.getTrimmedLength(okText) != 0) {
      okBtn.setText(okText);
    }
    okBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (dialog != null) {
          dialog.dismiss();
        }
        if (clickBack != null) {
          clickBack.invoke();
        }
      }
    });

    dialog = builder.create();
    // This overrides the builder's setCancelable(true), so the back key and taps outside can't
    // close the alert; only the button or close can.
    dialog.setCancelable(false);
    dialog.show();
    Window window = dialog.getWindow();
    // The window background is made transparent so that only the layout's own background shows.
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    // 设置大小
    WindowManager.LayoutParams params = window.getAttributes();
    WindowManager windowManager = activity.getWindowManager();
    DisplayMetrics metrics = new DisplayMetrics(); // 获取屏幕尺寸
    windowManager.getDefaultDisplay().getMetrics(metrics);
    // For example, a 1080-pixel-wide screen gives a dialog 864 pixels wide, and the cast drops any
    // fraction.
    params.width = (int) (metrics.widthPixels * 0.80); // 宽度为屏幕宽度80%
    window.setAttributes(params);
  }

  @ReactMethod
  public void close() {
    if(dialog != null) {
      dialog.dismiss();
    }
  }

  @Override
  public boolean canOverrideExistingModule() {
    // Returning true lets this module replace another native module registered under the same
    // name.
    return true;
  }
}
