package com.telrenix.survey.notification;

/**
 * The app's notification channels, each with its id, the name the user sees and a description.
 */
public enum NotificationChannelEnum {
    GU_CHANNEL("gu_message", "估估查勘", "任务与消息通知");

    private final String id;
    private final String name;
    private final String description;

    NotificationChannelEnum(String id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
