/*
 * Saves the platform's audio mode, speakerphone and microphone state in start() before changing
 * any of them, and stop() writes those saved values back, then releases focus. The output device
 * is picked once, in start(): a wired headset when the platform reports one, otherwise the
 * speakerphone, and the listener hears the choice along with the devices found. start() must run
 * before stop(); until then savedAudioMode holds MODE_INVALID.
 */
package com.zenterex.yipeitong.webrtcVideo;

import android.content.Context;
import android.media.AudioManager;

import java.util.EnumSet;
import java.util.Set;

/**
 * Routes a call's audio through the platform AudioManager: communication mode with audio focus,
 * out of the speakerphone, or of the wired headset when one is plugged in. stop() gives back the
 * mode, speakerphone, microphone and focus as start() found them.
 */
public class AppRTCAudioManager {
    public enum AudioDevice {
        SPEAKER_PHONE, WIRED_HEADSET
    }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final AudioManager audioManager;
    private int savedAudioMode = AudioManager.MODE_INVALID;
    private boolean savedIsSpeakerPhoneOn;
    private boolean savedIsMicrophoneMute;

    private AppRTCAudioManager(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static AppRTCAudioManager create(Context context) {
        return new AppRTCAudioManager(context);
    }

    public void start(AudioManagerEvents events) {
        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        savedIsMicrophoneMute = audioManager.isMicrophoneMute();
        // The null listener means focus changes are not reported to this class; stop() abandons
        // focus with the same null.
        audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setMicrophoneMute(false);
        Set<AudioDevice> available = EnumSet.of(AudioDevice.SPEAKER_PHONE);
        if (audioManager.isWiredHeadsetOn()) available.add(AudioDevice.WIRED_HEADSET);
        // With a headset plugged in, available is {SPEAKER_PHONE, WIRED_HEADSET}, the headset is
        // chosen and setSpeakerphoneOn gets false.
        AudioDevice selected = available.contains(AudioDevice.WIRED_HEADSET) ? AudioDevice.WIRED_HEADSET : AudioDevice.SPEAKER_PHONE;
        audioManager.setSpeakerphoneOn(selected == AudioDevice.SPEAKER_PHONE);
        events.onAudioDeviceChanged(selected, available);
    }

    public void stop() {
        audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        audioManager.setMicrophoneMute(savedIsMicrophoneMute);
        audioManager.setMode(savedAudioMode);
        audioManager.abandonAudioFocus(null);
    }
}
