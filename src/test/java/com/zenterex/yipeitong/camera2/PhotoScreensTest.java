/*
 * Runs the album, continuity camera and ZhongYin continuity screens under Robolectric and checks
 * the photos and JSON each one returns. A shadow camera answers every takePicture with a gray JPEG
 * the test makes, and a content provider registered under the media store authority lists the
 * gallery files the test writes. setUp resets that shared static state and clears the location.
 * open starts a screen and drives its surface callbacks, and tearDown undoes both in reverse. Each
 * test then presses buttons, runs the image picker through pick, and reads the result the
 * finishing screen leaves, along with the files written under dssp.
 */
package com.zenterex.yipeitong.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.zenterex.yipeitong.R;
import com.zenterex.yipeitong.Views.FocusImageView;
import com.zenterex.yipeitong.Views.VinFinderView;
import com.zenterex.yipeitong.service.BDLocationService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

/** The three photo screens, run with Robolectric's camera taking the pictures the test makes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhotoScreensTest.PhotoCamera.class)
public class PhotoScreensTest {
    /** Robolectric's camera, except that a picture is the JPEG the test made. */
    @Implements(Camera.class)
    public static class PhotoCamera extends ShadowCamera {
        /**
         * Static, so it is shared by every test in this and any class using this shadow;
         * backCamera resets it before each test.
         */
        public static byte[] photo;
        /**
         * The Camera being shadowed, handed back to the picture callback as the camera that took
         * the shot.
         */
        @RealObject Camera camera;

        /**
         * Runs synchronously on the caller's thread, so a shutter click has saved its photo by the
         * time performClick returns. The raw callback is never called, and a null shutter callback
         * throws here.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            shutter.onShutter();
            jpeg.onPictureTaken(photo, camera);
        }
    }

    /** The device's image store: the images the test put in it. */
    public static class Images extends ContentProvider {
        /**
         * Static and cleared in setUp; the cursor's rows follow the order galleryPhoto added the
         * paths, which fixes each image's row in the picker.
         */
        static final List<String> paths = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the uri, selection and sort order. Each row holds only the path, so the query
         * must ask for exactly one column, or MatrixCursor rejects the row for its length.
         */
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String path : paths) cursor.addRow(new Object[]{path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Read-only: writes are ignored and report nothing changed.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    /**
     * The root under which the screens save, read from external storage when the test instance is
     * built; every expected path in the assertions starts here.
     */
    private final String dssp = Environment.getExternalStorageDirectory() + "/dssp/";
    /**
     * The screen opened last, kept so tearDown can run it down.
     */
    private ActivityController<? extends Activity> controller;
    private CameraSurfaceView2 surface;

    /** The device's back camera, whose pictures are a 1200 x 1600 JPEG. */
    public static void backCamera() {
        // Registered as camera id 0, the only camera the screens can find, with a sensor
        // orientation of 90.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // Portrait shots: 1200 wide and 1600 tall, the size the results' height field and the 1280
        // scaling in the watermark test start from.
        PhotoCamera.photo = jpeg(1200, 1600);
    }

    /** Gives the screen its camera surface, as the window does; null when it has none. */
    public static CameraSurfaceView2 surfaceOf(Activity screen) {
        // The same order the window uses: created, then sized to 480 x 800. Screens whose layout
        // lacks camera_surfaceview get no callbacks.
        CameraSurfaceView2 surface = screen.findViewById(R.id.camera_surfaceview);
        if (surface != null) {
            surface.surfaceCreated(surface.getSurfaceHolder());
            surface.surfaceChanged(surface.getSurfaceHolder(), 0, 480, 800);
        }
        return surface;
    }

    @Before
    public void setUp() throws Exception {
        // The shadow's photo is static, so it is reset here rather than relying on an earlier
        // test.
        backCamera();
        Images.paths.clear();
        // Registering under MediaStore.AUTHORITY sends the picker's media queries to Images.
        Robolectric.buildContentProvider(Images.class).create(MediaStore.AUTHORITY);
        // With no fix, saved photos carry no real coordinates; the album-button test expects lat
        // to be "-1". Only locate sets a position.
        BDLocationService.latitude = BDLocationService.longitude = null;
    }

    @After
    public void tearDown() {
        // The surface goes first, as when a window closes, then the activity runs through pause,
        // stop and destroy. A test may call this midway and then open another screen.
        if (surface != null) surface.surfaceDestroyed(surface.getSurfaceHolder());
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * A uniform gray (0x888888) image at JPEG quality 90, used both as the camera's picture and as
     * gallery files.
     */
    public static byte[] jpeg(int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A photo of w x h in the image store. */
    private String galleryPhoto(String name, int w, int h) throws Exception {
        // Writes DCIM/name under external storage, creating the folder, and lists it in Images;
        // the n-th call becomes picker row n-1.
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg(w, h));
        }
        Images.paths.add(file.getPath());
        return file.getPath();
    }

    /** The position reported by BDLocationService, started as the application starts it. */
    private void locate(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before the service starts, since it listens for updates from
        // LocationManager.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = app.getSystemService(LocationManager.class);
        // Flags 0 and start id 1, as a first start.
        Robolectric.buildService(BDLocationService.class).create().startCommand(0, 1);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        shadowOf(manager).simulateLocation(location);
        // Idling the main looper delivers the simulated fix to the listener, so the coordinates
        // are in place before any screen opens.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the screen and gives it its surface, as the window does. */
    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup runs create, start, post-create, resume and visible. The controller and surface
        // are stored for tearDown.
        ActivityController<T> started = Robolectric.buildActivity(screen, intent).setup();
        controller = started;
        surface = surfaceOf(started.get());
        return started.get();
    }

    /**
     * registId R2 and taskId T2 put the photos under dssp/R2_T2/remark.
     */
    private static Intent continuity(String remark) {
        return new Intent().putExtra("registId", "R2").putExtra("taskId", "T2").putExtra("remark", remark)
                .putExtra("isOpenAlum", true);
    }

    /** The user ticks the given rows of the picker the caller opened and confirms. */
    private static void pick(Activity caller, int... rows) {
        // Takes the request the caller just started for a result; the caller must have opened the
        // picker, or request is null.
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        MultiImageSelectorActivity picker = Robolectric.buildActivity(MultiImageSelectorActivity.class, request.intent).setup().get();
        // The picker's root layout: child 1 is the image list and child 0 the confirm button.
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // Rows are clicked in the given order, and a second click on a row toggles it again.
        for (int row : rows) shadowOf((ListView) root.getChildAt(1)).performItemClick(row);
        root.getChildAt(0).performClick();
        // Hands the picker's answer to the caller's onActivityResult, as the system would after
        // the picker closes.
        shadowOf(caller).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private static JSONObject result(Activity screen) throws Exception {
        // Every result comes from a finishing screen that set RESULT_OK; the JSON is in the
        // "result" string extra.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return new JSONObject(shadowOf(screen).getResultIntent().getStringExtra("result"));
    }

    /** Width and height of the image file. */
    private static int[] size(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the header, so no pixels are loaded; if the file cannot be decoded, both
        // values come back as -1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    @Test
    public void zhongYinSavesEachShotAndReturnsTheList() throws Exception {
        Intent intent = new Intent().putExtra("registId", "R1").putExtra("taskId", "T1")
                .putExtra("registNo", "RN").putExtra("licenseNo", "粤A12345")
                .putExtra("sendName", "s").putExtra("loginName", "l");
        // Rows 0 and 1 of the picker.
        galleryPhoto("a.jpg", 1600, 1200);
        String b = galleryPhoto("b.jpg", 1600, 1200);
        ZhongYinContinuityCameraActivity screen = open(ZhongYinContinuityCameraActivity.class, intent);
        screen.findViewById(R.id.btn_shutter).performClick();
        screen.findViewById(R.id.btn_shutter).performClick();
        // Two picks from the gallery; the first image comes back ticked in the second.
        screen.findViewById(R.id.xiangche_ll).performClick();
        // Picks row 0, a.jpg.
        pick(screen, 0);
        screen.findViewById(R.id.xiangche_ll).performClick();
        // Row 1 is b.jpg, so only b is new here.
        pick(screen, 1);
        screen.onBackPressed();

        JSONArray photos = result(screen).getJSONArray("Array");
        // Two shots plus two picks. The last pick is numbered 4, continuing after the shots.
        assertEquals(4, photos.length());
        assertEquals(dssp + "R1_T1/bigImg/4.jpg", photos.getJSONObject(3).getString("bigImgPath"));
        // Only the two camera shots are checked for size: the 1600-tall shot keeps its height, and
        // its thumbnail is 100 tall.
        for (int n = 1; n <= 2; n++) {
            JSONObject photo = photos.getJSONObject(n - 1);
            assertEquals(dssp + "R1_T1/bigImg/" + n + ".jpg", photo.getString("bigImgPath"));
            assertEquals(dssp + "R1_T1/smallImg/" + n + ".jpg", photo.getString("smallImgPath"));
            assertEquals(1600, size(photo.getString("bigImgPath"))[1]);
            assertEquals(1600, photo.getInt("height"));
            assertEquals(100, size(photo.getString("smallImgPath"))[1]);
            assertTrue(photo.has("latitude") && photo.has("address"));
        }
    }

    @Test
    public void continuityShotsAreWatermarkedWithTheLocation() throws Exception {
        // Set before the screen opens, so the shots carry these coordinates.
        locate(23.12, 113.25);
        ContinuityCameraActivity screen = open(ContinuityCameraActivity.class, continuity("car"));
        screen.findViewById(R.id.btn_shutter).performClick();
        screen.findViewById(R.id.btn_shutter).performClick();
        screen.findViewById(R.id.return_ll).performClick();

        JSONObject result = result(screen);
        assertEquals("成功", result.getString("message"));
        JSONArray photos = result.getJSONArray("result");
        assertEquals(2, photos.length());
        // imgName is the shot's number, and ImgPath is its remark folder, not the file.
        assertEquals(2, photos.getJSONObject(1).getInt("imgName"));
        assertEquals(dssp + "R2_T2/car", photos.getJSONObject(1).getString("ImgPath"));
        assertEquals("23.12", photos.getJSONObject(1).getString("lat"));
        assertEquals("113.25", photos.getJSONObject(1).getString("lng"));
        assertEquals(100, size(dssp + "R2_T2/car/smallImg/2.jpg")[1]);
        Bitmap big = BitmapFactory.decodeFile(dssp + "R2_T2/car/bigImg/2.jpg");
        // The 1200 x 1600 shot is scaled by 0.8 to fit 960 x 1280.
        assertEquals(1280, big.getHeight());
        boolean red = false;
        // Scans the 30 rows from height-45 to height-15, that is rows 1235 to 1264 of 1280, across
        // the full width. The gray background (136, 136, 136) cannot pass the test, so any
        // strongly red pixel means the location text was drawn there.
        for (int y = big.getHeight() - 45; y < big.getHeight() - 15; y++) {
            for (int x = 0; x < big.getWidth(); x++) {
                int c = big.getPixel(x, y);
                red |= Color.red(c) > 180 && Color.green(c) < 90 && Color.blue(c) < 90;
            }
        }
        assertTrue("red location text at the bottom", red);
    }

    @Test
    public void singleShotReturnsTheFileItWrote() throws Exception {
        ContinuityCameraActivity screen = open(ContinuityCameraActivity.class, continuity("1_ocr")
                .putExtra("isSingleShot", true).putExtra("singleShotName", "idcard"));
        // Back before any shot finishes the screen with no result.
        screen.onBackPressed();
        assertEquals("left with no photo", Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

        // Closes the first screen before a second one opens with the same extras.
        tearDown();
        screen = open(ContinuityCameraActivity.class, continuity("1_ocr")
                .putExtra("isSingleShot", true).putExtra("singleShotName", "idcard"));
        // In single-shot mode, the shutter alone finishes the screen; its result is one object,
        // saved under the singleShotName.
        screen.findViewById(R.id.btn_shutter).performClick();

        JSONObject photo = result(screen).getJSONObject("result");
        assertEquals("idcard", photo.getString("singleShotName"));
        assertEquals(dssp + "R2_T2/1_ocr/bigImg/idcard.jpg", photo.getString("ImgPath"));
        assertTrue(new File(photo.getString("ImgPath")).length() > 0);
    }

    @Test
    public void shutterPastTheLimitSavesNothing() throws Exception {
        new File(dssp + "R2_T2/other/bigImg").mkdirs();
        // 249 empty files in another remark folder of R2_T2; they are only counted. The first shot
        // makes 250 and is saved, and the second is refused.
        for (int i = 0; i < 249; i++) new File(dssp + "R2_T2/other/bigImg/" + i + ".jpg").createNewFile();
        ContinuityCameraActivity screen = open(ContinuityCameraActivity.class, continuity("car"));
        screen.findViewById(R.id.btn_shutter).performClick();
        screen.findViewById(R.id.btn_shutter).performClick();
        assertEquals("已到达最大次数，无法继续拍摄图片", ShadowToast.getTextOfLatestToast());
        // Only the first shot reached the car folder.
        assertEquals(1, new File(dssp + "R2_T2/car/bigImg").list().length);

        // The ocr and doc columns of one number share their own limit.
        tearDown();
        // 250 files in 3_doc already fill the limit for number 3, so the first 3_ocr shot is
        // refused before its folder is made.
        new File(dssp + "R3_T3/3_doc/bigImg").mkdirs();
        for (int i = 0; i < 250; i++) new File(dssp + "R3_T3/3_doc/bigImg/" + i + ".jpg").createNewFile();
        screen = open(ContinuityCameraActivity.class, new Intent().putExtra("registId", "R3").putExtra("taskId", "T3")
                .putExtra("remark", "3_ocr").putExtra("isChangeNum", true));
        screen.findViewById(R.id.btn_shutter).performClick();
        assertEquals("单证栏目照片数已到达最大次数，无法继续拍摄图片", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(dssp + "R3_T3/3_ocr/bigImg").exists());
    }

    @Test
    public void albumSavesTheNewlyPickedImages() throws Exception {
        String old = galleryPhoto("old.jpg", 1600, 1200);
        String a = galleryPhoto("a.jpg", 1600, 1200);
        // Rows 0, 1 and 2: old, a, and b, which is smaller than the others.
        String b = galleryPhoto("b.jpg", 300, 400);
        // The imgPath extra preselects old, which is therefore ticked when the picker opens.
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, new Intent().putExtra("registId", "R4")
                .putExtra("taskId", "T4").putExtra("imgPath", new String[]{old})).setup().get();
        // The preselected image unticked, two new ones ticked, and it ticked again after them.
        pick(album, 0, 1, 2, 0);

        JSONArray photos = result(album).getJSONArray("Array");
        // Only a and b are saved, numbered 1 and 2; old, ticked again at the end, is not copied
        // since it was already there.
        assertEquals(2, photos.length());
        assertEquals(a, photos.getJSONObject(0).getString("imgPath"));
        assertEquals(b, photos.getJSONObject(1).getString("imgPath"));
        assertEquals(dssp + "R4_T4/bigImg/1.jpg", photos.getJSONObject(0).getString("bigImgPath"));
        // The 1600 x 1200 image is expected 600 wide, while the 300 x 400 one keeps its 400
        // height.
        assertEquals(600, size(dssp + "R4_T4/bigImg/1.jpg")[0]);
        assertEquals(400, size(dssp + "R4_T4/bigImg/2.jpg")[1]);
        assertEquals(100, size(dssp + "R4_T4/smallImg/2.jpg")[1]);
    }

    @Test
    public void continuityAlbumButtonSavesPicksIntoItsFolder() throws Exception {
        galleryPhoto("a.jpg", 1600, 1200);
        galleryPhoto("b.jpg", 1600, 1200);
        ContinuityCameraActivity screen = open(ContinuityCameraActivity.class, continuity("car"));
        screen.findViewById(R.id.xiangche_ll).performClick();
        pick(screen, 0, 1);
        // The picks are saved without blocking this thread, so it waits up to 5 s (100 tries of 50
        // ms) for jsonArray to hold both before going back.
        for (int wait = 0; wait < 100 && screen.jsonArray.length() < 2; wait++) Thread.sleep(50);
        screen.onBackPressed();

        JSONArray photos = result(screen).getJSONArray("result");
        assertEquals(2, photos.length());
        // No location was set, so the picks carry -1.
        assertEquals("-1", photos.getJSONObject(0).getString("lat"));
        assertEquals(960, size(dssp + "R2_T2/car/bigImg/1.jpg")[0]);
        assertTrue(new File(dssp + "R2_T2/car/smallImg/2.jpg").exists());
    }

    @Test
    public void theSurfaceGoesBeforeItsSizeComesThenChangesSize() {
        // Built without open so the surface callbacks can be driven by hand; surface stays null
        // until the camera is taken again, so tearDown does not destroy it twice.
        controller = Robolectric.buildActivity(ContinuityCameraActivity.class, continuity("car")).setup();
        CameraSurfaceView2 view = controller.get().findViewById(R.id.camera_surfaceview);
        view.surfaceCreated(view.getSurfaceHolder());
        view.surfaceDestroyed(view.getSurfaceHolder());
        // A surface destroyed before it was sized leaves no camera open.
        assertNull(CameraInterface2.getInstance().getCameraDevice());

        // A camera that focuses continuously for video only.
        surface = view;
        view.surfaceCreated(view.getSurfaceHolder());
        Camera camera = CameraInterface2.getInstance().getCameraDevice();
        // Set before surfaceChanged, which chooses the focus mode; the test expects auto rather
        // than continuous-video.
        shadowOf(camera.getParameters()).setSupportedFocusModes("auto", "continuous-video");
        view.surfaceChanged(view.getSurfaceHolder(), 0, 480, 800);
        assertEquals("auto", camera.getParameters().getFocusMode());
        // A second size change must leave the preview running.
        view.surfaceChanged(view.getSurfaceHolder(), 0, 720, 1280);
        assertTrue("preview runs after the resize", shadowOf(camera).isPreviewing());
    }

    @Test
    public void tapFocusesAtThePointAndVolumeKeyShootsOnceFocused() throws Exception {
        ContinuityCameraActivity screen = open(ContinuityCameraActivity.class, continuity("car"));
        Camera camera = CameraInterface2.getInstance().getCameraDevice();
        screen.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
        screen.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 200, 0));
        // Lets the work posted by the tap run so the focus marker is placed.
        shadowOf(Looper.getMainLooper()).idle();
        FocusImageView marker = screen.findViewById(R.id.focusImageView);
        assertEquals(View.VISIBLE, marker.getVisibility());
        // The marker is placed 32 px left of the tap: 100 - 32 = 68.
        assertEquals(100 - 32, ((ViewGroup.MarginLayoutParams) marker.getLayoutParams()).leftMargin);
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        // After a successful focus, the marker is hidden within a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, marker.getVisibility());

        // The volume key only starts focusing; nothing is saved yet.
        screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(new File(dssp + "R2_T2/car/bigImg/1.jpg").exists());
        // The shot follows a successful focus, and PhotoCamera saves it at once.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertTrue(new File(dssp + "R2_T2/car/bigImg/1.jpg").exists());
    }

    @Test
    public void vinFinderDrawsItsCornersOverTheLayout() {
        Application app = RuntimeEnvironment.getApplication();
        FrameLayout layout = new FrameLayout(app);
        // A 100 x 100 finder fills the 100 x 100 frame, so its corners are the frame's corners.
        layout.addView(new VinFinderView(app, null), 100, 100);
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 100);
        Bitmap shown = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(shown));
        // Pixels 3 px in from the top-left and bottom-right corners must be the blue of the corner
        // marks.
        assertEquals(app.getColor(R.color.blue), shown.getPixel(3, 3));
        assertEquals(app.getColor(R.color.blue), shown.getPixel(96, 96));
    }

    @Test
    public void settlingAfterAMoveRefocusesUnlessAFocusIsRunning() {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Added before the screen opens so its sensor listener can register on this accelerometer.
        shadowOf(sensors).addSensor(accelerometer);
        open(ContinuityCameraActivity.class, continuity("car"));
        Camera camera = CameraInterface2.getInstance().getCameraDevice();
        // Movement that settles at second 0 makes the screen ask the camera to focus.
        shake(sensors, accelerometer, 0);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());

        // An array, so the anonymous listener can count into it.
        final int[] focuses = {0};
        // This local hides the controller field, which tearDown still uses for the activity.
        SensorController controller = SensorController.getInstance(app);
        controller.setCameraFocusListener(new SensorController.CameraFocusListener() {
            @Override
            public void onFocus() {
                focuses[0]++;
            }
        });
        // The focus started by the first settle still holds the lock, so no onFocus.
        shake(sensors, accelerometer, 1);
        assertEquals(0, focuses[0]);
        // Once unlocked, the next settle calls onFocus exactly once.
        controller.unlockFocus();
        shake(sensors, accelerometer, 2);
        assertEquals(1, focuses[0]);
    }

    /** Still, a jolt 0.1 s later, then still until 0.7 s: second s of the sensor's clock. */
    private static void shake(SensorManager sensors, Sensor accelerometer, int second) {
        // Sensor timestamps are in nanoseconds; each call starts a whole second later, so
        // timestamps keep increasing between calls.
        long t = second * 1_000_000_000L;
        // Each reading is x, y, z and an offset in ms: still at 0, x jumps to 4 at 100, unchanged
        // at 400, and y moves slightly at 700. For second 1, the jolt is stamped 1,100,000,000 ns.
        for (float[] reading : new float[][]{{0, 0, 9.8f, 0}, {4, 0, 9.8f, 100}, {4, 0, 9.8f, 400}, {4, 0.1f, 9.8f, 700}}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{reading[0], reading[1], reading[2]}).setTimestamp(t + (long) reading[3] * 1_000_000L).build());
        }
    }
}
