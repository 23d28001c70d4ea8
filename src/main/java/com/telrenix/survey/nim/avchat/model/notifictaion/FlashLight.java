/*
 * Carries the task id, the flash light's on/off state and the success flag of one flash-light
 * command. @JSONField pins the fastjson keys to taskId, flashLightIsOpen and success, so the JSON
 * stays the same even if the accessors are renamed.
 */
package com.telrenix.survey.nim.avchat.model.notifictaion;

import com.alibaba.fastjson.annotation.JSONField;

public class FlashLight {
    /**
     * 指令任务Id
     */
    @JSONField(name = "taskId")
    private int taskId;
    /**
     * 闪光灯是否开启
     */
    @JSONField(name = "flashLightIsOpen")
    private boolean flashLightIsOpen;
    /**
     * 操作结果
     */
    @JSONField(name = "success")
    private boolean success;

    /**
     * Lets fastjson create an empty instance and then fill its fields through the setters.
     */
    public FlashLight() {
    }

    /**
     * Leaves success at its default of false, so a command built this way reads as not yet
     * succeeded until setSuccess is called.
     */
    public FlashLight(int taskId, boolean flashLightIsOpen) {
        this.flashLightIsOpen = flashLightIsOpen;
        this.taskId = taskId;
    }

    public FlashLight(int taskId, boolean flashLightIsOpen, boolean success) {
        this.taskId = taskId;
        this.flashLightIsOpen = flashLightIsOpen;
        this.success = success;
    }

    public int getTaskId() {
        return taskId;
    }

    public boolean isFlashLightIsOpen() {
        return flashLightIsOpen;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public void setFlashLightIsOpen(boolean flashLightIsOpen) {
        this.flashLightIsOpen = flashLightIsOpen;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
