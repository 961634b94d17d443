package com.fast.mixsdk;

import android.app.Activity;

import com.fast.mixsdk.interfaces.IPay;
import com.fast.mixsdk.model.pay.FastPayParams;

/**
 * 功能： 支付相关的 IPay 接口实现
 */
public class GooglePay implements IPay {

  public GooglePay(Activity activity) {
  }

  @Override
  public void pay(FastPayParams payParams) {
    // Results come back through FastMixSDK.onResult with codes 121 and 122.
    MultiPlatformLoginManager.getInstance().pay(payParams);
  }

}
