package com.zenterex.yipeitong;

import android.app.Service;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.File;

/**
 * Records the sound of a dialled call from the microphone while it is bound (startCallListener
 * binds it before dialling), into dsRecord/<time>.amr on the external storage.
 */
public class RecordService extends Service {
    private static final String TAG = "RecordService";
    private MediaRecorder recorder;

    @Override
    public void onCreate() {
        super.onCreate();
        File dir = new File(Environment.getExternalStorageDirectory(), "dsRecord");
        dir.mkdirs();
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(new File(dir, System.currentTimeMillis() + ".amr").getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            // Without the microphone (no RECORD_AUDIO, or in use) the call goes on unrecorded
            Log.e(TAG, e.toString());
            recorder.release();
            recorder = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    @Override
    public void onDestroy() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                Log.e(TAG, e.toString());
            }
            recorder.release();
            recorder = null;
        }
        super.onDestroy();
    }
}
