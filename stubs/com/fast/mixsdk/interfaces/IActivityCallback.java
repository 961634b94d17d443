// Stand-in for the mix-SDK host's activity callback: the host forwards its activity's events to it.
package com.fast.mixsdk.interfaces;

import android.content.Intent;
import android.content.res.Configuration;

public interface IActivityCallback {
  void onCreate();

  void onStart();

  void onRestart();

  void onResume();

  void onPause();

  void onStop();

  void onDestroy();

  void onBackPressed();

  void onNewIntent(Intent intent);

  void onActivityResult(int requestCode, int resultCode, Intent data);

  void onWindowFocusChanged(boolean hasFocus);

  void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

  void onConfigurationChanged(Configuration newConfig);
}
