/*
 * A singleton that passes login, switch-account and logout to its own UserAuth, and passes pay,
 * product-list and login-extension calls to the GoogleSDK singleton. pay maps success to
 * FastMixSDK.onResult code 121 and failure to code 122, passing the listener message through.
 */
package com.fast.mixsdk;

import android.app.Activity;
import android.util.Log;

import com.fast.mixsdk.model.pay.FastPayParams;
import com.fast.mixsdk.model.user.FastGameData;
import com.fast.mixsdk.utils.Logger;

/**
 * 功能： 登录管理类
 */
public class MultiPlatformLoginManager {
  private static final String TAG = "GoogleSDK";

  private MultiPlatformLoginManager() {
  }

  private static class SingletonInstance {
    private static final MultiPlatformLoginManager INSTANCE = new MultiPlatformLoginManager();
  }

  public static MultiPlatformLoginManager getInstance() {
    return SingletonInstance.INSTANCE;
  }

  /**
   * Created along with the singleton; initSDK must pass the activity to it before login,
   * switchAccount or logout are used.
   */
  private UserAuth userAuth = new UserAuth();

  void initSDK(Activity activity) {
    userAuth.init(activity);
  }

  void login() {
    userAuth.login();
  }

  void switchAccount() {
    userAuth.switchAccount();
  }

  void logout() {
    userAuth.logout();
  }

  /**
   * Only logs the game data; nothing is sent anywhere.
   */
  void reportRoleInfo(FastGameData gameData) {
    Logger.i(TAG, "reportRoleInfo-->" + gameData.toString());
  }

  void pay(FastPayParams payParams) {
    // Each call installs a new listener in GoogleSDK, so only the latest pay call's listener
    // receives later purchase updates.
    GoogleSDK.getInstance().pay(payParams,new GoogleSDK.PayListener() {
      @Override
      public void paySuc(String msg) {
        FastMixSDK.getInstance().onResult(121, msg);
      }

      @Override
      public void payFailed(String msg) {
        FastMixSDK.getInstance().onResult(122, msg);
      }
    });
  }

  /**
   * 商品列表处理(查询 Google Play 中的货币和金额)
   */
  public void dealProductList(String data) {
    GoogleSDK.getInstance().dealProductList(data);
  }

  public void getLoginExtension(String extension) {
    GoogleSDK.getInstance().getLoginExtension(extension);
  }

  /**
   * Only logs; neither UserAuth nor GoogleSDK is told to exit.
   */
  void exit() {
    Log.i(TAG, "exit-->");
  }

}
