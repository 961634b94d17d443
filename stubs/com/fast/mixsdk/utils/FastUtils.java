// Stand-in for the mix-SDK host's helpers.
package com.fast.mixsdk.utils;

public class FastUtils {
  public static boolean contain(String[] array, String value) {
    for (String item : array) {
      if (item.equals(value)) {
        return true;
      }
    }
    return false;
  }
}
