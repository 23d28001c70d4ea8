package com.zenterex.yipeitong.camera2;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Watches the accelerometer and asks its listener to refocus once the device has moved and then
 * held still. No request is made while the focus is locked (an autofocus is running). On a device
 * without an accelerometer it does nothing.
 */
public class SensorController implements SensorEventListener {

    public interface CameraFocusListener {
        void onFocus();
    }

    /** A change larger than this (m/s², on any axis) between two readings is movement. */
    private static final float MOVE_THRESHOLD = 1.5f;
    /** After movement, this long (ns) without movement is rest. */
    private static final long REST_NANOS = 500_000_000L;

    private static SensorController sensorController;
    private final Context context;
    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    private CameraFocusListener cameraFocusListener;
    private float[] last;
    private long lastMoveTime;
    private boolean moving;
    private boolean focusLocked;

    private SensorController(Context context) {
        this.context = context;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    /** One instance per application (a new one only when the application is another). */
    public static synchronized SensorController getInstance(Context context) {
        if (sensorController == null || sensorController.context != context.getApplicationContext()) {
            sensorController = new SensorController(context.getApplicationContext());
        }
        return sensorController;
    }

    public void setCameraFocusListener(CameraFocusListener listener) {
        cameraFocusListener = listener;
    }

    public void start() {
        last = null;
        moving = false;
        focusLocked = false;
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stop() {
        if (accelerometer != null) {
            sensorManager.unregisterListener(this, accelerometer);
        }
    }

    public void lockFocus() {
        focusLocked = true;
    }

    public void unlockFocus() {
        focusLocked = false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] values = event.values;
        if (last != null) {
            float change = Math.max(Math.abs(values[0] - last[0]),
                    Math.max(Math.abs(values[1] - last[1]), Math.abs(values[2] - last[2])));
            if (change > MOVE_THRESHOLD) {
                moving = true;
                lastMoveTime = event.timestamp;
            } else if (moving && event.timestamp - lastMoveTime >= REST_NANOS) {
                moving = false;
                if (!focusLocked && cameraFocusListener != null) {
                    cameraFocusListener.onFocus();
                }
            }
        }
        last = new float[]{values[0], values[1], values[2]};
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
