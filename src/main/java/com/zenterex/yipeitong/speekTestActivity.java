/*
 * A test screen for long speech input. Once all six permissions are granted, initData reads the
 * display size, hooks a soft keyboard listener and makes the text field toggle the speech bar.
 * showSRBt builds the bar as two popup windows, a status panel centred and a round button near the
 * bottom, driven by one static LongSpeak. The keyboard callback moves both popups above the
 * keyboard and back. hideSRBt stops the recogniser and dismisses the popups, and onDestroy calls
 * it so the static instance does not carry over.
 */
package com.zenterex.yipeitong;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenterex.yipeitong.common.EPSoftKeyBoardListener;
import com.zenterex.yipeitong.speek.LongSpeak;

public class speekTestActivity extends AppCompatActivity {

    private speekTestActivity that;
    private int intScreenWidth = 0;
    private int intScreenHeight = 0;
    /**
     * Visible frame height taken once in initData; it is the baseline the keyboard offset is
     * measured from.
     */
    private int intScreenVisiableHeight = 0;
    /**
     * Last offset applied, so the popups are re-shown only when the offset changes.
     */
    private int intPreviousHeightChange = 0;
    private float fDensity = 0;
    private int intDensityDPI = 0;
    private int intMovedHeight = 0;

    private EditText txtRecResult = null;
    private View vlongSpeekUpper;
    private View vlongSpeekButtom;
    private PopupWindow pwLongSpeekUpper;
    private PopupWindow pwLongSpeekButtom;

    private DisplayMetrics dm;

    /**
     * Static, so it outlives this activity unless onDestroy hides the bar. While it is non-null,
     * showSRBt builds nothing.
     */
    public static LongSpeak longSpeak;
    public FrameLayout rootView;

    String[] permissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CALL_PHONE
    };
    /**
     * Flipped by each click on the text field. The bar is shown only when a click flips it back to
     * false, that is on the second, fourth and later even clicks, and only if no LongSpeak exists
     * yet.
     */
    private boolean boolClicked = false;
    private static final int REQUEST_CODE = 1; // 请求码

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speek_test);

        that = speekTestActivity.this;

        checkPermissions();

    }

    private void checkPermissions() {
        // Below Android 6 permissions are granted at install, so setup runs directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean boolPermission =
                    (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED) &&
                            (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    == PackageManager.PERMISSION_GRANTED) &&
                            (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                                    == PackageManager.PERMISSION_GRANTED) &&
                            (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED) &&
                            (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED) &&
                            (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                                    == PackageManager.PERMISSION_GRANTED);
            // If any of the six is missing, all are requested, and initData runs from
            // onRequestPermissionsResult once the user has granted them all.
            if (boolPermission) {
                initData();
            } else {
                // 用户未授予全部所需权限
                ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE);
            }
        } else {
            initData();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, as after a cancelled request, fails the length check. If any permission
        // is refused, initData never runs and the screen keeps no listeners.
        boolean granted = requestCode == REQUEST_CODE && grantResults.length == this.permissions.length;
        for (int result : grantResults) {
            granted = granted && result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            initData();
        }
    }

    private void initData() {
        dm = getResources().getDisplayMetrics();
        fDensity = dm.density;
        intDensityDPI = dm.densityDpi;
        intScreenWidth = dm.widthPixels;
        intScreenHeight = dm.heightPixels;
        rootView = (FrameLayout) findViewById(R.id.flRoot);
        txtRecResult = (EditText) findViewById(R.id.txtRecResult);
        Rect r = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        intScreenVisiableHeight = r.height();
        EPSoftKeyBoardListener.setListener(speekTestActivity.this, new EPSoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {


            }

            @Override
            public void keyBoardHide(int height) {

            }

            @Override
            public void keyBoardRuning(int intVisiableHeight) {
                // 弹出窗在键盘上方显示
                if ((intScreenVisiableHeight - intVisiableHeight) == 0) {
                    intMovedHeight = 0;
                } else {
                    // Worked case: with a 2000 px baseline, a keyboard leaving 1100 px visible and
                    // a 60 px status bar, the offset is 2000 - 1100 - 60 = 840. With no keyboard
                    // the difference is 0 and the offset resets to 0.
                    intMovedHeight = intScreenVisiableHeight - intVisiableHeight - getStatusBarHeight(that);
                }
                if (intPreviousHeightChange != intMovedHeight) {
                    System.out.println("当前可见高度:" + intVisiableHeight + " 变化高度：" + intMovedHeight);
                }

                // Before showSRBt has run, the popups are null and only the offset is tracked.
                if (pwLongSpeekUpper != null && pwLongSpeekButtom != null) {
                    if (intPreviousHeightChange != intMovedHeight) {
                        // Offset 0 restores the layout showSRBt uses. Otherwise the panel and
                        // button sit the offset plus 66 dp and plus 5 dp up from the bottom.
                        if (intMovedHeight == 0) {
                            // Each popup is dismissed before showAtLocation, since a popup that is
                            // already showing is not moved by it.
                            pwLongSpeekUpper.dismiss();
                            pwLongSpeekButtom.dismiss();
                            pwLongSpeekUpper.showAtLocation(rootView, Gravity.CENTER, 0, 0);
                            pwLongSpeekButtom.showAtLocation(rootView, Gravity.BOTTOM, 0, GetPixel(76));
                        } else {
                            pwLongSpeekUpper.dismiss();
                            pwLongSpeekButtom.dismiss();
                            pwLongSpeekUpper.showAtLocation(rootView, Gravity.BOTTOM, 0, intMovedHeight + GetPixel(66));
                            pwLongSpeekButtom.showAtLocation(rootView, Gravity.BOTTOM, 0, intMovedHeight + GetPixel(5));
                        }
                    }
                }
                intPreviousHeightChange = intMovedHeight;
            }
        });


        txtRecResult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolClicked = !boolClicked;
                if (!boolClicked) {
                    showSRBt();
                }
            }
        });
    }


    // 状态栏的高度
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        // Looks up the platform's status_bar_height dimension by name. If the identifier is not
        // found, the lookup throws Resources.NotFoundException.
        return resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height", "dimen", "android"));
    }

    public int GetPixel(int dp) {
        // Rounds dp to pixels by adding 0.5 before truncation: at density 2.75, 5 dp gives 13.75 +
        // 0.5 = 14.25, so 14 px. fDensity is 0 until initData runs, and every result is 0 until
        // then.
        return (int) (dp * fDensity + 0.5f);
    }

    /**
     * 显示长语音条
     */
    public void showSRBt() {

        // Guarded by the static instance, so while a bar exists, from this or another instance of
        // the screen, repeated calls build nothing.
        if (longSpeak == null) {
            vlongSpeekUpper = LayoutInflater.from(this).inflate(R.layout.long_speek_status, null);
            vlongSpeekButtom = LayoutInflater.from(this).inflate(R.layout.long_speek_button, null);
            pwLongSpeekUpper = new PopupWindow(vlongSpeekUpper, GetPixel(150), GetPixel(130));
            pwLongSpeekButtom = new PopupWindow(vlongSpeekButtom, GetPixel(56), GetPixel(56));

            System.out.println("showing srbt: " + intScreenWidth + " :" + pwLongSpeekUpper.getWidth());
            longSpeak = new LongSpeak(this, vlongSpeekUpper, vlongSpeekButtom);
            longSpeak.setOnReturnResultListener(new LongSpeak.ReturnResult() {

                @Override
                public void onReturnResult(String strResult) {
                    // Recognised text is only printed; it is not written into txtRecResult.
                    System.out.println("返回主界面的识别结果：" + strResult);
                }
            });

            // The panel is centred on rootView and the button sits 76 dp above the bottom, the
            // same places the keyboard callback uses at offset 0.
            pwLongSpeekUpper.showAtLocation(rootView, Gravity.CENTER, 0, 0);
            pwLongSpeekButtom.showAtLocation(rootView, Gravity.BOTTOM, 0, GetPixel(76));

            System.out.println("showing srbt2");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideSRBt(); // the static bar would keep this screen alive and stop the next one's
    }

    /**
     * 隐藏长语音条
     */
    public void hideSRBt() {
        if (longSpeak != null) {
            // Stops recognition before the popups go, and clears the static so showSRBt can build
            // a new bar.
            longSpeak.stop();
            longSpeak = null;

            pwLongSpeekUpper.dismiss();
            vlongSpeekUpper = null;
            pwLongSpeekButtom.dismiss();
            vlongSpeekButtom = null;
            System.out.println("hiding srbt");
        }
    }
}
