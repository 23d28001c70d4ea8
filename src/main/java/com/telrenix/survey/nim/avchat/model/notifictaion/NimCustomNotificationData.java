package com.telrenix.survey.nim.avchat.model.notifictaion;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * A custom notification's content: its type and the JSON of its data.
 */
public class NimCustomNotificationData {
    /**
     * 指令类型
     */
    @JSONField(name = "type")
    private String type;
    /**
     * 指令数据
     */
    @JSONField(name = "data")
    private String data;

    public String getType() {
        return type;
    }

    public String getData() {
        return data;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setData(String data) {
        this.data = data;
    }
}
