/*
 * An unchecked exception holding just a message, so that handled errors can be reported as
 * Throwables.
 */
package com.telrenix.survey.bugly;

public class MyBuglyException extends RuntimeException {
  public MyBuglyException(String message) {
    super(message);
  }
}
