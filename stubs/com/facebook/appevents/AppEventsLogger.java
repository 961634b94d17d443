// Stand-in for Facebook app events' logger (an ad service, not served here): logs each event and
// its parameters under the tag AppEventsLogger instead of sending them.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeMap;

public class AppEventsLogger {
  private static final String TAG = "AppEventsLogger";

  private AppEventsLogger() {}

  public static AppEventsLogger newLogger(Context context) {
    return new AppEventsLogger();
  }

  public void logEvent(String eventName, Bundle parameters) {
    TreeMap<String, Object> values = new TreeMap<>();
    for (String key : parameters.keySet()) {
      values.put(key, parameters.get(key));
    }
    Log.i(TAG, "logEvent " + eventName + " " + values);
  }
}
