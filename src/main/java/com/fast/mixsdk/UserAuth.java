/*
 * Passes the game's account requests to the GoogleSDK singleton. Each method hands GoogleSDK a
 * listener, and the listener turns the asynchronous outcome into a FastMixSDK.onResult code and
 * message, so the game hears about results only through that callback.
 */
package com.fast.mixsdk;

import android.app.Activity;

import com.fast.mixsdk.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能： 登录、切换账号、登出，结果通过 FastMixSDK.onResult 通知游戏
 */
public class UserAuth {
  private static final String TAG = "GoogleSDK";

  void init(Activity activity) {
    // Maps the init outcome to result codes: 101 for success and 102 for failure.
    GoogleSDK.getInstance().initSDK(activity, new GoogleSDK.InitListener() {
      @Override
      public void initSuc(String msg) {
        FastMixSDK.getInstance().onResult(101, msg);
      }

      @Override
      public void initFailed(String msg) {
        FastMixSDK.getInstance().onResult(102, msg);
      }
    });
  }

  void login() {
    // Maps the login outcome to result codes: 111 with the account, 112 for failure.
    GoogleSDK.getInstance().login(new GoogleSDK.LoginListener() {
      @Override
      public void loginSuc(String userId, String token) {
        // Builds the account as JSON with userId and token keys. If building it fails, the login
        // is reported as 112 with the exception's message.
        try {
          JSONObject account = new JSONObject();
          account.put("userId", userId);
          account.put("token", token);
          FastMixSDK.getInstance().onResult(111, account.toString());
        } catch (JSONException e) {
          e.printStackTrace();
          Logger.e(TAG, "loginSuc json-->" + e.getMessage());
          FastMixSDK.getInstance().onResult(112, e.getMessage());
        }
      }

      @Override
      public void loginFailed(String msg) {
        FastMixSDK.getInstance().onResult(112, msg);
      }
    });
  }

  void switchAccount() {
    // Login starts as soon as logout() returns and does not wait for logout's 131 callback.
    logout();
    login();
  }

  void logout() {
    // This listener has only a success path, so logout never reports a failure code from here.
    GoogleSDK.getInstance().logout(new GoogleSDK.LogoutListener() {
      @Override
      public void logoutSuc(String msg) {
        FastMixSDK.getInstance().onResult(131, msg);
      }
    });
  }

}
