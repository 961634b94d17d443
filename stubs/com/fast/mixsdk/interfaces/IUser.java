// Stand-in for the mix-SDK host's user interface, which the host calls on the channel plug-in.
package com.fast.mixsdk.interfaces;

import com.fast.mixsdk.model.user.FastGameData;

public interface IUser {
  void exit();

  String getSDKExtension();

  void login();

  void setLoginExtension(String extension);

  void switchAccount();

  void logout();

  void submitGameData(FastGameData gameData);

  void notifyNative(int callback, String data);

  void dealProductList(String data);

  boolean hasMethod(String method);
}
