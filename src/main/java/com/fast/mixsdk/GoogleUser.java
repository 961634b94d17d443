/*
 * Implements IUser for this channel by forwarding almost every call to the
 * MultiPlatformLoginManager singleton, which the constructor initialises with the activity.
 * notifyNative is the exception: it calls GoogleSDK directly and signs the Google account out when
 * callback 152 carries methodName "bindAccount".
 */
package com.fast.mixsdk;

import android.app.Activity;

import com.fast.mixsdk.interfaces.IUser;
import com.fast.mixsdk.model.user.FastGameData;
import com.fast.mixsdk.utils.FastUtils;
import com.fast.mixsdk.utils.Logger;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能： 登录相关的 IUser 接口实现
 */
public class GoogleUser implements IUser {

  /**
   * hasMethod checks names against this array.
   */
  private final String[] supportMethods = { "submitGameData", "login", "logout" };

  public GoogleUser(Activity activity) {
    MultiPlatformLoginManager.getInstance().initSDK(activity);
  }

  @Override
  public void exit() {
    MultiPlatformLoginManager.getInstance().exit();
  }

  @Override
  public String getSDKExtension() {
    // Holds one key, "rand", set to the current time in milliseconds as a string; a JSONException
    // is only printed, and the object built so far is returned.
    JSONObject extension = new JSONObject();
    try {
      extension.put("rand", String.valueOf(Calendar.getInstance().getTimeInMillis()));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return extension.toString();
  }

  @Override
  public void login() {
    MultiPlatformLoginManager.getInstance().login();
  }

  @Override
  public void setLoginExtension(String extension) {
    MultiPlatformLoginManager.getInstance().getLoginExtension(extension);
  }

  @Override
  public void switchAccount() {
    MultiPlatformLoginManager.getInstance().switchAccount();
  }

  @Override
  public void logout() {
    MultiPlatformLoginManager.getInstance().logout();
  }

  @Override
  public void submitGameData(FastGameData gameData) {
    MultiPlatformLoginManager.getInstance().reportRoleInfo(gameData);
  }

  @Override
  public void notifyNative(int callback, String data) {
    try {
      // Other callback values and method names are ignored; non-JSON data throws and is only
      // printed. optString yields an empty string for a missing key, so equals never sees null.
      if (callback == 152) {
        JSONObject jsonObject = new JSONObject(data);
        String methodName = jsonObject.optString("methodName");
        if (methodName.equals("bindAccount")) {
              GoogleSDK.getInstance().logout(new GoogleSDK.LogoutListener() {
                @Override
                public void logoutSuc(String msg) {
                  Logger.d("GoogleSDK", "Google 账户已登出: " + msg);
                }
              });
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void dealProductList(String data) {
    MultiPlatformLoginManager.getInstance().dealProductList(data);
  }

  @Override
  public boolean hasMethod(String method) {
    return FastUtils.contain(supportMethods, method);
  }

}
