/*
 * Holds room, user and audio and video call settings in private fields with plain getters and
 * setters, and lets a LoginParam pass between Android components as a Parcelable. writeToParcel
 * writes every field in one fixed order, and the Parcel constructor reads them back in that same
 * order. Booleans travel as one byte each, while strings and ints use the matching Parcel calls.
 * The static CREATOR is what the platform calls to rebuild single instances and arrays from a
 * Parcel.
 */
package com.zenterex.yipeitong.Bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 视频配置参数
 */

public class LoginParam implements Parcelable {
    /**
     * Fields are declared in the same order in which they are written to and read from the parcel.
     * A new field must go in at the same position in both writeToParcel and the Parcel
     * constructor, or every later value is read from the wrong place.
     */
    private String roomName;
    private String userName;


    private boolean videoAble;
    private boolean audioAble;
    private String url;
    private boolean publishVideo;
    private boolean receiveVideo;



    /**
     * The flags and numbers below have no range or consistency checks; each setter stores exactly
     * what it is given.
     */
    private boolean loopback;

    private boolean videoCallEnable;
    private boolean audioCallEnable;
    /**
     * Ints left unset stay 0, booleans stay false and strings stay null, and these defaults are
     * carried through the parcel unchanged.
     */
    private int videoWidth;
    private int videoHeight;
    private int camerFps;
    private boolean captureQualitySlider;
    private int videoStartBitrate;
    private int videoMaxBitrate;
    private String videoCodec;
    private boolean hwCodec;
    private boolean captureToTexture;
    private boolean noAudioProcessing;
    private boolean aecDump;
    private boolean useOpenSLES;
    private boolean disableBuiltInAEC;
    private int audioStartBitrate;
    private String audioCodec;
    private boolean displayHud;
    private boolean tracing;
    private boolean commandLineRun;
    private int runTimeMs;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public boolean isLoopback() {
        return loopback;
    }

    public void setLoopback(boolean loopback) {
        this.loopback = loopback;
    }

    public boolean isVideoCallEnable() {
        return videoCallEnable;
    }

    public void setVideoCallEnable(boolean videoCallEnable) {
        this.videoCallEnable = videoCallEnable;
    }

    public boolean isAudioCallEnable() {
        return audioCallEnable;
    }

    public void setAudioCallEnable(boolean audioCallEnable) {
        this.audioCallEnable = audioCallEnable;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public int getCamerFps() {
        return camerFps;
    }

    public void setCamerFps(int camerFps) {
        this.camerFps = camerFps;
    }

    public boolean isCaptureQualitySlider() {
        return captureQualitySlider;
    }

    public void setCaptureQualitySlider(boolean captureQualitySlider) {
        this.captureQualitySlider = captureQualitySlider;
    }

    public int getVideoStartBitrate() {
        return videoStartBitrate;
    }

    public void setVideoStartBitrate(int videoStartBitrate) {
        this.videoStartBitrate = videoStartBitrate;
    }

    public String getVideoCodec() {
        return videoCodec;
    }

    public void setVideoCodec(String videoCodec) {
        this.videoCodec = videoCodec;
    }

    public boolean isHwCodec() {
        return hwCodec;
    }

    public void setHwCodec(boolean hwCodec) {
        this.hwCodec = hwCodec;
    }

    public boolean isCaptureToTexture() {
        return captureToTexture;
    }

    public void setCaptureToTexture(boolean captureToTexture) {
        this.captureToTexture = captureToTexture;
    }

    public boolean isNoAudioProcessing() {
        return noAudioProcessing;
    }

    public void setNoAudioProcessing(boolean noAudioProcessing) {
        this.noAudioProcessing = noAudioProcessing;
    }

    public boolean isAecDump() {
        return aecDump;
    }

    public void setAecDump(boolean aecDump) {
        this.aecDump = aecDump;
    }

    public boolean isUseOpenSLES() {
        return useOpenSLES;
    }

    public void setUseOpenSLES(boolean useOpenSLES) {
        this.useOpenSLES = useOpenSLES;
    }

    public boolean isDisableBuiltInAEC() {
        return disableBuiltInAEC;
    }

    public void setDisableBuiltInAEC(boolean disableBuiltInAEC) {
        this.disableBuiltInAEC = disableBuiltInAEC;
    }

    public int getAudioStartBitrate() {
        return audioStartBitrate;
    }

    public void setAudioStartBitrate(int audioStartBitrate) {
        this.audioStartBitrate = audioStartBitrate;
    }

    public String getAudioCodec() {
        return audioCodec;
    }

    public void setAudioCodec(String audioCodec) {
        this.audioCodec = audioCodec;
    }

    public boolean getDisplayHud() {
        return displayHud;
    }

    public void setDisplayHud(boolean displayHud) {
        this.displayHud = displayHud;
    }

    public boolean isTracing() {
        return tracing;
    }

    public void setTracing(boolean tracing) {
        this.tracing = tracing;
    }

    public boolean isCommandLineRun() {
        return commandLineRun;
    }

    public void setCommandLineRun(boolean commandLineRun) {
        this.commandLineRun = commandLineRun;
    }

    public int getRunTimeMs() {
        return runTimeMs;
    }

    public void setRunTimeMs(int runTimeMs) {
        this.runTimeMs = runTimeMs;
    }

    public boolean isVideoAble() {
        return videoAble;
    }

    public void setVideoAble(boolean videoAble) {
        this.videoAble = videoAble;
    }

    public boolean isPublishVideo() {
        return publishVideo;
    }

    public void setPublishVideo(boolean publishVideo) {
        this.publishVideo = publishVideo;
    }

    public boolean isReceiveVideo() {
        return receiveVideo;
    }

    public void setReceiveVideo(boolean receiveVideo) {
        this.receiveVideo = receiveVideo;
    }

    public boolean isAudioAble() {
        return audioAble;
    }

    public void setAudioAble(boolean audioAble) {
        this.audioAble = audioAble;
    }

    public int getVideoMaxBitrate() {
        return videoMaxBitrate;
    }

    public void setVideoMaxBitrate(int videoMaxBitrate) {
        this.videoMaxBitrate = videoMaxBitrate;
    }

    /**
     * Leaves every field at its Java default, so callers fill it through the setters before
     * handing it on.
     */
    public LoginParam() {
    }

    /**
     * Returns 0 because only strings, bytes and ints are written, so the parcel holds no file
     * descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The flags argument is ignored, so the output is the same whether or not it is a return
     * value. Null strings are allowed, since Parcel.writeString can carry a null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.roomName);
        dest.writeString(this.userName);
        // Each boolean becomes one byte, for example true gives 1 and false gives 0, and the
        // constructor turns it back by testing for non-zero.
        dest.writeByte(this.videoAble ? (byte) 1 : (byte) 0);
        dest.writeByte(this.audioAble ? (byte) 1 : (byte) 0);
        dest.writeString(this.url);
        dest.writeByte(this.publishVideo ? (byte) 1 : (byte) 0);
        dest.writeByte(this.receiveVideo ? (byte) 1 : (byte) 0);
        dest.writeByte(this.loopback ? (byte) 1 : (byte) 0);
        dest.writeByte(this.videoCallEnable ? (byte) 1 : (byte) 0);
        dest.writeByte(this.audioCallEnable ? (byte) 1 : (byte) 0);
        // Width, height and frame rate are written as three separate ints in this order, and the
        // constructor reads them in the same order.
        dest.writeInt(this.videoWidth);
        dest.writeInt(this.videoHeight);
        dest.writeInt(this.camerFps);
        dest.writeByte(this.captureQualitySlider ? (byte) 1 : (byte) 0);
        dest.writeInt(this.videoStartBitrate);
        dest.writeInt(this.videoMaxBitrate);
        dest.writeString(this.videoCodec);
        dest.writeByte(this.hwCodec ? (byte) 1 : (byte) 0);
        dest.writeByte(this.captureToTexture ? (byte) 1 : (byte) 0);
        dest.writeByte(this.noAudioProcessing ? (byte) 1 : (byte) 0);
        dest.writeByte(this.aecDump ? (byte) 1 : (byte) 0);
        dest.writeByte(this.useOpenSLES ? (byte) 1 : (byte) 0);
        dest.writeByte(this.disableBuiltInAEC ? (byte) 1 : (byte) 0);
        dest.writeInt(this.audioStartBitrate);
        dest.writeString(this.audioCodec);
        dest.writeByte(this.displayHud ? (byte) 1 : (byte) 0);
        dest.writeByte(this.tracing ? (byte) 1 : (byte) 0);
        dest.writeByte(this.commandLineRun ? (byte) 1 : (byte) 0);
        dest.writeInt(this.runTimeMs);
    }

    protected LoginParam(Parcel in) {
        this.roomName = in.readString();
        this.userName = in.readString();
        // Any non-zero byte reads as true, so the 1 written for true comes back as true and 0
        // comes back as false.
        this.videoAble = in.readByte() != 0;
        this.audioAble = in.readByte() != 0;
        this.url = in.readString();
        this.publishVideo = in.readByte() != 0;
        this.receiveVideo = in.readByte() != 0;
        this.loopback = in.readByte() != 0;
        this.videoCallEnable = in.readByte() != 0;
        this.audioCallEnable = in.readByte() != 0;
        this.videoWidth = in.readInt();
        this.videoHeight = in.readInt();
        this.camerFps = in.readInt();
        this.captureQualitySlider = in.readByte() != 0;
        this.videoStartBitrate = in.readInt();
        this.videoMaxBitrate = in.readInt();
        this.videoCodec = in.readString();
        this.hwCodec = in.readByte() != 0;
        this.captureToTexture = in.readByte() != 0;
        this.noAudioProcessing = in.readByte() != 0;
        this.aecDump = in.readByte() != 0;
        this.useOpenSLES = in.readByte() != 0;
        this.disableBuiltInAEC = in.readByte() != 0;
        this.audioStartBitrate = in.readInt();
        this.audioCodec = in.readString();
        this.displayHud = in.readByte() != 0;
        this.tracing = in.readByte() != 0;
        this.commandLineRun = in.readByte() != 0;
        this.runTimeMs = in.readInt();
    }

    /**
     * The platform looks up a public static field with exactly this name to unparcel the class, so
     * the name and modifiers must stay as they are.
     */
    public static final Parcelable.Creator<LoginParam> CREATOR = new Parcelable.Creator<LoginParam>() {
        @Override
        public LoginParam createFromParcel(Parcel source) {
            // Hands the whole Parcel to the protected constructor, which consumes exactly the
            // fields writeToParcel produced.
            return new LoginParam(source);
        }

        @Override
        public LoginParam[] newArray(int size) {
            // Returns an array of the requested size with every slot null; the platform fills the
            // slots afterwards.
            return new LoginParam[size];
        }
    };
}
