/*
 * Runs one session the way a host would. It stocks the store, creates the channel objects, signs
 * in by passing the sign-in result back through FastMixSDK.onActivityResult, passes the login
 * extension and the product list, tries an unpaid purchase, submits role data and logs out.
 * Nothing is asserted; the printed onResult lines are the output.
 */
package com.fast.mixsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.fast.mixsdk.model.pay.FastPayParams;
import com.fast.mixsdk.model.user.FastGameData;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part, run under Robolectric: `mvn -q test -Dtest=GoogleChannelExample`. The results
 * that the game receives are the lines `I/FastMixSDK: onResult <code> <message>`.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleChannelExample {

  @Test
  public void run() {
    ShadowLog.stream = System.out;
    BillingClient.addProduct("gem_60", "60 Gems", "$0.99", "USD");
    BillingClient.addProduct("gem_300", "300 Gems", "$4.99", "USD");
    // setup() takes the activity through to resumed, so the sign-in and billing flows have a live
    // activity to start from.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    GoogleUser user = new GoogleUser(activity);
    GooglePay pay = new GooglePay(activity);
    // The billing connection opened by GoogleUser completes only when the main looper runs. As
    // GoogleChannelTest shows, paying before that fails with "Billing client is not ready".
    idle();

    user.login();
    // The sign-in activity answers with an account; the host forwards its result.
    FastMixSDK.getInstance().onActivityResult(0, Activity.RESULT_OK, new Intent()
        .putExtra(GoogleSignIn.EXTRA_ID, "117834921")
        .putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "example-id-token"));

    user.setLoginExtension("{\"notify_url\":\"http://localhost:8080/notify\","
        + "\"fast_token\":\"example-token\",\"fast_uid\":\"10001\"}");
    user.dealProductList(
        "{\"product_list\":[{\"product_id\":\"gem_60\"},{\"product_id\":\"gem_300\"}]}");
    idle();

    // The store answers unpaid.
    pay.pay(new FastPayParams("gem_60", "order-1001",
        "{\"notify_url\":\"http://localhost:8080/notify\",\"fast_uid\":\"10001\"}"));
    idle();

    user.submitGameData(new FastGameData("role-1", "Li Mubai", 12, "s1", "Wudang"));
    user.logout();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }
}
