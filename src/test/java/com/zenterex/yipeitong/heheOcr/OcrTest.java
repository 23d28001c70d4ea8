/*
 * Runs HeheOcrActivity through each card module under Robolectric, with the test answering in
 * place of the scanner. open starts HeheOcrActivity with a card name, starts whatever module class
 * it asked for, and records the scanner request that module made. scanned hands the module the
 * scanner's answer, and forwarded passes the module's result back to HeheOcrActivity and parses
 * the JSON it returns. Every started screen is kept in controllers so tearDown can destroy them
 * all. The camera shadow, JPEG maker and surface helper come from PhotoScreensTest, and each test
 * starts with a fixed position in BDLocationService.
 */
package com.zenterex.yipeitong.heheOcr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.intsig.ccrengine.CCREngine;
import com.intsig.dlcardscansdk.ResultData;
import com.zenterex.yipeitong.R;
import com.zenterex.yipeitong.camera2.CameraSurfaceView2;
import com.zenterex.yipeitong.camera2.ContinuityCameraActivity;
import com.zenterex.yipeitong.camera2.PhotoScreensTest;
import com.zenterex.yipeitong.heheOcr.BankCardMoudule.BankCardActivity;
import com.zenterex.yipeitong.heheOcr.BankCardMoudule.PreviewActivity;
import com.zenterex.yipeitong.service.BDLocationService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** HeheOcrActivity and the four card modules, the test playing the Intsig scanner. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhotoScreensTest.PhotoCamera.class)
public class OcrTest {
    /**
     * The folder for registId R1, taskId T1 and remark 1_ocr, which open passes to every card.
     */
    private final String dssp = Environment.getExternalStorageDirectory() + "/dssp/R1_T1/1_ocr/bigImg/";
    /**
     * Every screen started, in order; tearDown runs each one down.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * Set only when a module falls back to the camera, so tearDown can destroy its surface.
     */
    private CameraSurfaceView2 surface;
    private HeheOcrActivity ocr;
    /**
     * The request HeheOcrActivity made to the module, whose result is later returned against it.
     */
    private ShadowActivity.IntentForResult toModule;
    private Activity module;
    /**
     * The module's request to the scanner, which the test answers in place of the scanner.
     */
    private ShadowActivity.IntentForResult toScanner;

    @Before
    public void setUp() {
        // Resets the static camera photo that the fallback camera shoots.
        PhotoScreensTest.backCamera();
        // Strings, which the answers must echo as lat and lng.
        BDLocationService.latitude = "23.12";
        BDLocationService.longitude = "113.25";
    }

    @After
    public void tearDown() {
        if (surface != null) surface.surfaceDestroyed(surface.getSurfaceHolder());
        for (ActivityController<?> controller : controllers) controller.pause().stop().destroy();
    }

    private <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** The screen as the system makes it again from its saved state. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T recreate(T screen) {
        // The same class and intent, with an empty but non-null Bundle as saved state, so onCreate
        // sees a restore. The old instance stays in controllers and is destroyed in tearDown.
        ActivityController<T> controller = Robolectric.buildActivity((Class<T>) screen.getClass(), screen.getIntent()).setup(new Bundle());
        controllers.add(controller);
        return controller.get();
    }

    /** HeheOcrActivity asked for the card, and the module screen it started, up to the scanner. */
    @SuppressWarnings("unchecked")
    private void open(String name) throws Exception {
        ocr = start(HeheOcrActivity.class, new Intent().putExtra("name", name)
                .putExtra("registId", "R1").putExtra("taskId", "T1").putExtra("remark", "1_ocr"));
        toModule = shadowOf(ocr).getNextStartedActivityForResult();
        // The module class is loaded from the component HeheOcrActivity named, so each test
        // follows its choice for the card name.
        module = start((Class<Activity>) Class.forName(toModule.intent.getComponent().getClassName()), toModule.intent);
        toScanner = shadowOf(module).getNextStartedActivityForResult();
    }

    /** The scanner's answer to the module; what HeheOcrActivity then hands the web app. */
    private JSONObject scanned(int resultCode, Intent answer) throws Exception {
        shadowOf(module).receiveResult(toScanner.intent, resultCode, answer);
        return forwarded();
    }

    private JSONObject forwarded() throws Exception {
        // The module must finish. Its code and intent are then returned to HeheOcrActivity against
        // the request that started it.
        assertTrue(module.isFinishing());
        shadowOf(ocr).receiveResult(toModule.intent, shadowOf(module).getResultCode(), shadowOf(module).getResultIntent());
        assertTrue(ocr.isFinishing());
        // Failures also come back as RESULT_OK, with success set to "false" in the JSON.
        assertEquals(Activity.RESULT_OK, shadowOf(ocr).getResultCode());
        return new JSONObject(shadowOf(ocr).getResultIntent().getStringExtra("result"));
    }

    /** A card photo of w x h as the scanner leaves it, trimmed, at path. */
    private static String card(String path, int w, int h) throws Exception {
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(PhotoScreensTest.jpeg(w, h));
        }
        return path;
    }

    private static Intent result(Serializable data) {
        // The scanner's result object goes in under EXTRA_KEY_RESULT.
        return new Intent().putExtra("EXTRA_KEY_RESULT", data);
    }

    /** The card's fields, its image saved as name.jpg fitted into 960 x 1280, and the location. */
    private void assertRecognized(JSONObject answer, String name, int[] size, String... fields) throws Exception {
        assertEquals("true", answer.getString("success"));
        assertEquals("成功", answer.getString("message"));
        JSONObject result = answer.getJSONObject("result");
        // fields alternates key and expected value, so it must hold an even number of items.
        for (int i = 0; i < fields.length; i += 2) assertEquals(fields[i], fields[i + 1], result.getString(fields[i]));
        // The modules keep the storage root in a static field, which outlives a test's storage.
        assertTrue(result.getString("ImgPath").endsWith("/dssp/R1_T1/1_ocr/bigImg/" + name + ".jpg"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The size is read from the file at dssp, not from ImgPath.
        BitmapFactory.decodeFile(dssp + name + ".jpg", options);
        assertEquals(size[0], options.outWidth);
        assertEquals(size[1], options.outHeight);
        assertEquals("23.12", result.getString("lat"));
        assertEquals("113.25", result.getString("lng"));
        // What the card says stays out of the system log.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only the values, at odd indexes, are searched for in each log message.
            for (int i = 1; i < fields.length; i += 2) assertFalse(item.msg, item.msg.contains(fields[i]));
        }
    }

    @Test
    public void idCard() throws Exception {
        open("idcard");
        // The id card module hands off to that scanner activity.
        assertEquals(com.intsig.idcardscan.sdk.ISCardScanActivity.class.getName(),
                toScanner.intent.getComponent().getClassName());
        // The process died behind the scanner; the system makes both screens again.
        ocr = recreate(ocr);
        module = recreate(module);
        // Restored screens must not finish on their own before the scan result arrives.
        assertFalse("recreated, they wait for the scan", ocr.isFinishing() || module.isFinishing());
        // The scanner's trimmed image at 1600 x 1000 is scaled by 0.6 to 960 x 600 to fit.
        String trim = card(Environment.getExternalStorageDirectory() + "/idcardscan/trim.jpg", 1600, 1000);
        assertRecognized(scanned(Activity.RESULT_OK, result(new com.intsig.idcardscan.sdk.ResultData(trim, "张三",
                        "110101199001011234", "男", "汉", "北京市东城区", "北京市公安局东城分局", "2015.01.01-2035.01.01"))),
                "idcard", new int[]{960, 600}, "icardName", "张三", "identifyNumber", "110101199001011234", "sex", "男",
                "nationality", "汉", "address", "北京市东城区", "issunigAuthority", "北京市公安局东城分局",
                "icardValidPeriod", "2015.01.01-2035.01.01");
    }

    @Test
    public void drivingLicence() throws Exception {
        open("drivelicense");
        // At 800 x 560, the image already fits and keeps its size.
        String trim = card(Environment.getExternalStorageDirectory() + "/dlcardscan/trim.jpg", 800, 560);
        assertRecognized(scanned(Activity.RESULT_OK, result(new ResultData(trim, "李四", "440101198502023456", "女",
                        "广州市天河区", "2010-05-06", "C1", "2016-05-06", "6年"))),
                "drivelicense", new int[]{800, 560}, "driverPersonName", "李四", "drivingLicenseNo", "440101198502023456",
                "driverPersonSex", "女", "driverPersonAddress", "广州市天河区", "initialLicenseDate", "2010-05-06",
                "quasiDrivingModel", "C1", "validityPeriodStart", "2016-05-06", "validityPeriodEnd", "6年");
    }

    @Test
    public void vehicleLicence() throws Exception {
        open("vehiclelicense");
        // A 1200 x 2000 image is scaled by 0.64 to 768 x 1280.
        String trim = card(Environment.getExternalStorageDirectory() + "/vlcardscan/trim.jpg", 1200, 2000);
        assertRecognized(scanned(Activity.RESULT_OK, result(new com.intsig.vlcardscansdk.ResultData(trim,
                        "LSVAU2180N2183294", "粤A12345", "CSS123456", "小型轿车", "大众汽车牌SVW7183", "王五", "2019-03-04"))),
                "vehiclelicense", new int[]{768, 1280}, "drivingPermit", "LSVAU2180N2183294", "vehicleCode", "粤A12345",
                "engineNumber", "CSS123456", "vehicleType", "小型轿车", "brandModelNum", "大众汽车牌SVW7183",
                "drivingLicenseOwner", "王五", "drivingRegistrDate", "2019-03-04");
    }

    @Test
    public void bankCard() throws Exception {
        open("bankcard");
        // This result carries no image path, so the trimmed image is written at the path the
        // module reads, 856 x 540, and kept at that size.
        card(BankCardActivity.BANKCARD_TRIM_DIR, 856, 540);
        assertRecognized(scanned(Activity.RESULT_OK, result(new CCREngine.ResultData("6222020200112233445", "赵六",
                        "中国工商银行", "01020000", 1, 0, new int[8]))),
                "bankcard", new int[]{856, 540}, "bankAccount", "6222020200112233445", "cardholdname", "赵六",
                "cardIssuer", "中国工商银行", "cardIssureCode", "01020000");
    }

    @Test
    public void scannerErrorsAndThePhotoFallback() throws Exception {
        open("idcard");
        // A cancel with error code 203 yields a failed answer with no result key.
        JSONObject failed = scanned(Activity.RESULT_CANCELED, new Intent().putExtra("EXTRA_KEY_RESULT_ERROR_CODE", 203));
        assertEquals("false", failed.getString("success"));
        assertEquals("网络错误", failed.getString("message"));
        assertFalse(failed.has("result"));

        // A second open in the same test; the screens from the first stay in controllers until
        // tearDown.
        open("vehiclelicense");
        shadowOf(module).receiveResult(toScanner.intent, Activity.RESULT_CANCELED,
                new Intent().putExtra("EXTRA_KEY_RESULT_ERROR_CODE", 205));
        // Code 205 makes the module open the camera for a single shot instead.
        ShadowActivity.IntentForResult toCamera = shadowOf(module).getNextStartedActivityForResult();
        assertTrue(toCamera.intent.getBooleanExtra("isSingleShot", false));
        ContinuityCameraActivity camera = start(ContinuityCameraActivity.class, toCamera.intent);
        // The camera gets its surface so the shutter can take a picture.
        surface = PhotoScreensTest.surfaceOf(camera);
        camera.findViewById(R.id.btn_shutter).performClick();
        // The shot goes back to the module, which then finishes.
        shadowOf(module).receiveResult(toCamera.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());

        JSONObject photo = forwarded();
        assertEquals("false", photo.getString("success"));
        assertEquals("拍照上传", photo.getString("message"));
        // The photo sits one level down, under result.result, and no card fields are filled in.
        JSONObject shot = photo.getJSONObject("result");
        assertFalse(shot.has("vehicleCode"));
        assertEquals(dssp + "vehiclelicense.jpg", shot.getJSONObject("result").getString("ImgPath"));
        assertEquals("23.12", shot.getJSONObject("result").getString("lat"));
        assertTrue(new File(dssp + "vehiclelicense.jpg").length() > 0);
    }

    @Test
    public void bankPreviewShowsTheRefusedLicenceAndItsButtonTakesAPhoto() throws Exception {
        // The bank card module is started directly with ocrType 3, so HeheOcrActivity is not
        // involved.
        module = start(BankCardActivity.class, new Intent().putExtra("name", "bankcard").putExtra("registId", "R1")
                .putExtra("taskId", "T1").putExtra("remark", "1_ocr").putExtra("ocrType", 3));
        toScanner = shadowOf(module).getNextStartedActivityForResult();
        // The module's scanner request opens PreviewActivity, which is started here from that
        // request.
        PreviewActivity preview = start(PreviewActivity.class, toScanner.intent);
        // The preview's controller, kept so the test can destroy it while detection is running.
        ActivityController<?> previewScreen = controllers.get(controllers.size() - 1);
        // Child 0 of the root holds the SurfaceView, and child 1 is the button pressed below.
        ViewGroup root = (ViewGroup) ((ViewGroup) preview.findViewById(android.R.id.content)).getChildAt(0);
        SurfaceView view = (SurfaceView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        // The fake holder does not create a surface itself, so every registered callback is told
        // it was created and then sized to 480 x 800.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
            callback.surfaceChanged(view.getHolder(), 0, 480, 800);
        }
        // mCamera is private, so it is read by reflection.
        Field field = PreviewActivity.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(preview);
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        assertEquals(view.getHolder(), shadowOf(camera).getPreviewDisplay());

        // Polls for up to 2 s (100 tries of 20 ms), idling the main looper each time, until the
        // preview has shown its dialog.
        for (int wait = 0; wait < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; wait++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Error 104\nMSG:达到设备上限", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The button cancels with code 205, the same code that sent the vehicle module to the
        // camera.
        root.getChildAt(1).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(preview).getResultCode());
        assertEquals(205, shadowOf(preview).getResultIntent().getIntExtra("EXTRA_KEY_RESULT_ERROR_CODE", 0));
        shadowOf(module).receiveResult(toScanner.intent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        Intent toCamera = shadowOf(module).getNextStartedActivityForResult().intent;
        assertEquals(ContinuityCameraActivity.class.getName(), toCamera.getComponent().getClassName());
        // false is the default's opposite, so the extra must be present and set to false.
        assertFalse(toCamera.getBooleanExtra("isOpenAlum", true));

        // The screen goes while the engine looks at a frame: the engine is let go only after that.
        final CountDownLatch looking = new CountDownLatch(1), looked = new CountDownLatch(1);
        // released[0] marks that release ran; released[1] records whether it had already run when
        // detectBorder finished.
        final boolean[] released = {false, false};
        field = PreviewActivity.class.getDeclaredField("mCCREngine");
        field.setAccessible(true);
        // The private engine is swapped by reflection for one that signals, sleeps 300 ms inside
        // detectBorder, and then records the release state.
        field.set(preview, new CCREngine() {
            @Override
            public int[] detectBorder(byte[] nv21, int width, int height, int left, int top, int right, int bottom) {
                looking.countDown();
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                released[1] = released[0];
                looked.countDown();
                return null;
            }

            @Override
            public void release() {
                released[0] = true;
            }
        });
        // 16 zero bytes are enough to start a detection pass.
        shadowOf(camera).invokePreviewCallback(new byte[16]);
        assertTrue(looking.await(5, TimeUnit.SECONDS));
        // Removed before destroying so tearDown does not destroy it a second time.
        controllers.remove(previewScreen);
        // Destroyed while detectBorder is still sleeping.
        previewScreen.pause().stop().destroy();
        assertTrue(looked.await(5, TimeUnit.SECONDS));
        assertTrue(released[0]);
        assertFalse("engine released while in use", released[1]);
    }
}
