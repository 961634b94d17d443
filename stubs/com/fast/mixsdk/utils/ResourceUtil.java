// Stand-in for the mix-SDK host's resource lookup by name.
package com.fast.mixsdk.utils;

import android.content.Context;

public class ResourceUtil {
  public static int getStringId(Context context, String name) {
    return context.getResources().getIdentifier(name, "string", context.getPackageName());
  }
}
