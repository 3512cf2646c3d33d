/*
 * Throws a RuntimeException with the given message, or an empty one, when a condition is false.
 */
package com.a.linalg;

public class Preconditions {

  public static void checkArgument(boolean checkThis) {
    checkArgument(checkThis, "");
  }

  public static void checkArgument(boolean checkThis, String errorMessage) {
    if (!checkThis) {
      throw new RuntimeException(errorMessage);
    }
  }
}
