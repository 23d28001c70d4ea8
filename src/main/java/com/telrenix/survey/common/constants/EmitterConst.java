package com.telrenix.survey.common.constants;

/**
 * Keeps shared string keys in one place as constants.
 */
public class EmitterConst {
  public static final String TASK_COMPLETE_PRESS = "task_complete_press";
  public static final String BATTERY_SETTINGS = "battery_settings";
}
