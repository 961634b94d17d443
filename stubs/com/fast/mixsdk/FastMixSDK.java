// Stand-in for the game's mix-SDK host framework (FastMixSDK), which loads this plug-in and is not
// served by any registry: it keeps the channel cache, forwards its activity's results to the
// plug-in's callback, and logs each result that the plug-in reports.
package com.fast.mixsdk;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fast.mixsdk.interfaces.IActivityCallback;

import java.util.HashMap;
import java.util.Map;

public class FastMixSDK {
  private static final String TAG = "FastMixSDK";
  private static final FastMixSDK INSTANCE = new FastMixSDK();

  private final Map<String, Object> channelCache = new HashMap<>();
  private IActivityCallback activityCallback;

  public static FastMixSDK getInstance() {
    return INSTANCE;
  }

  public void setChannelCache(String key, Object value) {
    channelCache.put(key, value);
  }

  public Object getChannelCache(String key) {
    return channelCache.get(key);
  }

  public void setActivityCallback(IActivityCallback callback) {
    this.activityCallback = callback;
  }

  /** Called by the host's activity with each result it receives. */
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (activityCallback != null) {
      activityCallback.onActivityResult(requestCode, resultCode, data);
    }
  }

  public void runOnMainThread(Runnable runnable) {
    new Handler(Looper.getMainLooper()).post(runnable);
  }

  /** How the game learns each outcome; here it is logged. */
  public void onResult(int code, String msg) {
    Log.i(TAG, "onResult " + code + " " + msg);
  }
}
