/*
 * Checks under Robolectric that starting an AppRTCAudioManager puts the system AudioManager into
 * communication mode and routes to the speakerphone when nothing is plugged in. It then checks
 * that, once a wired headset is reported, a second manager turns the speaker off. Each start
 * reports one chosen device to the callback, and the list keeps them in order.
 */
package com.zenterex.yipeitong.webrtcVideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppRTCAudioManagerTest {
    @Test
    public void callAudioGoesToTheSpeakerOrAPluggedHeadset() {
        Context app = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        List<AppRTCAudioManager.AudioDevice> selected = new ArrayList<>();

        AppRTCAudioManager.create(app).start((device, available) -> selected.add(device));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());

        // The headset flag is set on the same system AudioManager that the next manager reads, so
        // only the second start sees a headset.
        audio.setWiredHeadsetOn(true);
        AppRTCAudioManager.create(app).start((device, available) -> selected.add(device));
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(Arrays.asList(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE,
                AppRTCAudioManager.AudioDevice.WIRED_HEADSET), selected);
    }
}
