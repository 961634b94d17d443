/*
 * Tests the Google channel under Robolectric, from the host's calls on GoogleUser and GooglePay
 * down to the billing stub and a local HTTP server that takes the purchase notifications. Outcomes
 * reported to the game are read from FastMixSDK's "onResult <code> <message>" log lines through
 * results() and result(code). Billing answers on the main looper, so steps are followed by idle(),
 * or by awaitLog() where the notify call runs on another thread. The stub's paid and pending flags
 * and its owned purchases are static, so tearDown() resets the flags and consumes whatever a test
 * left owned.
 */
package com.fast.mixsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.fast.mixsdk.model.pay.FastPayParams;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

/**
 * Each job from the host's call on GoogleUser and GooglePay; results read from FastMixSDK's log.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleChannelTest {
  /**
   * Holds the form bodies the notify server received, one map per request. It is copy-on-write
   * because the server thread adds entries while the test thread reads them.
   */
  private final List<Map<String, String>> received = new CopyOnWriteArrayList<>();
  /**
   * The status the notify server answers with. With 1, a sent purchase is consumed; a test sets 0
   * to make the server refuse it, and the purchase then stays owned.
   */
  private volatile int status = 1;
  private HttpServer server;
  private String notifyUrl;
  private Activity activity;
  private GoogleUser user;

  @Before
  public void setUp() throws IOException {
    // Port 0 lets the system pick a free port, which is read back into notifyUrl below.
    server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/notify", exchange -> {
      Map<String, String> form = new HashMap<>();
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      // Splits a form-encoded body and decodes it; for example, "a=1&b=x%20y" gives a→"1" and b→"x
      // y".
      for (String pair : body.split("&")) {
        String[] parts = pair.split("=", 2);
        form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
            URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
      }
      received.add(form);
      // Reads status at the moment of each request, so a test can change the answer between calls.
      byte[] answer = ("{\"status\":" + status + "}").getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, answer.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(answer);
      }
    });
    server.start();
    notifyUrl = "http://localhost:" + server.getAddress().getPort() + "/notify";
    // The stub's catalogue is a static map, so adding the same ids again on each run just replaces
    // the entries.
    BillingClient.addProduct("gem_60", "60 Gems", "$0.99", "USD");
    BillingClient.addProduct("gem_300", "300 Gems", "$4.99", "USD");
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    user = new GoogleUser(activity);
    // Lets GoogleUser's start-up finish, including the billing connection and the 101 result that
    // initReportsSuccess checks.
    idle();
  }

  @After
  public void tearDown() {
    // These flags are static and would carry over into the next test otherwise.
    BillingClient.setPaid(false);
    BillingClient.setPending(false);
    // Owned purchases live in a static list shared by every client, so each leftover is consumed
    // here. The consume answers are posted, so idle() runs them before the server stops.
    for (Purchase purchase : owned()) {
      GoogleSDK.getInstance().billingClient.consumeAsync(
          ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
          (result, token) -> {});
    }
    idle();
    server.stop(0);
  }

  @Test
  public void initReportsSuccess() {
    // Init already ran when setUp built GoogleUser, and it is the only result so far.
    assertEquals(List.of("101 初始化成功"), results());
  }

  @Test
  public void loginReportsTheSignedInAccount() throws Exception {
    user.login();
    // login() starts the sign-in activity for a result with request code 0, which is the code the
    // host has to pass back below.
    IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(0, started.requestCode);

    FastMixSDK.getInstance().onActivityResult(0, Activity.RESULT_OK, new Intent()
        .putExtra(GoogleSignIn.EXTRA_ID, "1089")
        .putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "token-1089"));

    JSONObject account = new JSONObject(result(111));
    assertEquals("1089", account.getString("userId"));
    assertEquals("token-1089", account.getString("token"));
  }

  @Test
  public void cancelledLoginFailsAndOtherRequestCodesAreIgnored() {
    user.login();
    // Request code 5 is not the sign-in's 0, so the answer is dropped and no 111 appears.
    FastMixSDK.getInstance().onActivityResult(5, Activity.RESULT_OK,
        new Intent().putExtra(GoogleSignIn.EXTRA_ID, "1089"));
    assertNull(result(111));

    // A RESULT_CANCELED answer with no intent on code 0 fails the login as 112.
    FastMixSDK.getInstance().onActivityResult(0, Activity.RESULT_CANCELED, null);
    assertTrue(result(112).startsWith("12501"));
  }

  @Test
  public void logoutReportsSuccess() {
    user.logout();
    assertNotNull(result(131));
  }

  @Test
  public void switchAccountLogsOutThenStartsSignIn() {
    user.switchAccount();
    // Checks both halves: the 131 from logout, and a new sign-in started with code 0.
    assertNotNull(result(131));
    assertEquals(0, shadowOf(activity).getNextStartedActivityForResult().requestCode);
  }

  @Test
  public void paySendsThePurchaseAndConsumesItWhenTheServerAccepts() throws Exception {
    // Without this the stub's billing flow answers "User canceled".
    BillingClient.setPaid(true);
    new GooglePay(activity).pay(payParams("gem_60", "{\"notify_url\":\"" + notifyUrl
        + "\",\"fast_uid\":\"u42\"}"));
    // The notify call runs off the main thread, so this waits until the purchase has been both
    // sent and consumed.
    awaitLog("GoogleSDK", "onConsumeResponse-->0");

    assertEquals("pay suc.", result(121));
    assertEquals(1, received.size());
    JSONObject data = new JSONObject(received.get(0).get("data"));
    assertEquals("gem_60", data.getString("productId"));
    assertEquals("u42", data.getString("obfuscatedAccountId"));
    assertEquals("order-1", data.getString("obfuscatedProfileId"));
    assertFalse(received.get(0).get("signature").isEmpty());
    // Nothing is left owned because the purchase was consumed after the server answered status 1.
    assertTrue(owned().isEmpty());
    // The checkout event carries the product id, while the purchase event's fb_content_id is the
    // store's orderId taken from data.
    assertTrue(log("AppEventsLogger").contains(
        "logEvent fb_mobile_initiated_checkout {fb_content_id=gem_60, fb_content_type=product, "
            + "fb_currency=USD, fb_num_items=1, fb_payment_info_available=1}"));
    assertTrue(log("AppEventsLogger").contains("logEvent fb_mobile_purchase {fb_content=gem_60, "
        + "fb_content_id=" + data.getString("orderId") + ", fb_content_type=product, "
        + "fb_currency=USD, fb_num_items=1, fb_payment_info_available=1}"));
  }

  @Test
  public void payFailures() {
    GooglePay pay = new GooglePay(activity);
    String extension = "{\"notify_url\":\"" + notifyUrl + "\",\"fast_uid\":\"u42\"}";

    pay.pay(payParams("gem_60", extension));
    idle();
    // The failure message is the response code, a colon and the debug message, here 1 and "User
    // canceled".
    assertEquals("1: User canceled", result(122));

    ShadowLog.clear();
    pay.pay(payParams("no_such_gem", extension));
    idle();
    // A product the store doesn't sell also fails as 122.
    assertEquals("Unable to find product", result(122));

    ShadowLog.clear();
    pay.pay(payParams("gem_60", "{\"fast_uid\":\"u42\"}"));
    // Without notify_url the JSON error's message is reported at once, with no idle() needed, and
    // nothing reaches the server.
    assertEquals("No value for notify_url", result(122));
    assertTrue(received.isEmpty());

    // The game pays right after init, before billing has connected.
    ShadowLog.clear();
    // A fresh GoogleUser starts billing again, and it stays not ready until the looper runs, so
    // pay() is tried before any idle().
    new GoogleUser(activity);
    pay.pay(payParams("gem_60", extension));
    assertEquals("Billing client is not ready", result(122));
  }

  @Test
  public void pendingPurchaseIsSentOnlyOnceItCompletes() throws Exception {
    BillingClient.setPaid(true);
    BillingClient.setPending(true);
    new GooglePay(activity).pay(payParams("gem_60", "{\"notify_url\":\"" + notifyUrl
        + "\",\"fast_uid\":\"u42\"}"));
    idle();
    // A pending purchase is reported as a failure, and it is neither reported as paid nor sent
    // yet.
    assertEquals("Purchase is pending", result(122));
    assertNull(result(121));

    // It completes in a later session, where pay() has not run.
    Field payListener = GoogleSDK.class.getDeclaredField("payListener");
    payListener.setAccessible(true);
    payListener.set(GoogleSDK.getInstance(), null);
    // Delivers the now purchased item through the client's update listener, and GoogleSDK is
    // expected to send and consume it anyway.
    GoogleSDK.getInstance().billingClient.completePendingPurchases();
    awaitLog("GoogleSDK", "onConsumeResponse-->0");
    assertEquals(1, received.size());
    assertEquals(1, new JSONObject(received.get(0).get("data")).getInt("purchaseState"));
    assertTrue(owned().isEmpty());
  }

  @Test
  public void loginExtensionResendsAPurchaseTheServerRefused() throws Exception {
    // With status 0 the server refuses the purchase, so it is sent but stays owned.
    status = 0;
    BillingClient.setPaid(true);
    new GooglePay(activity).pay(payParams("gem_300", "{\"notify_url\":\"" + notifyUrl
        + "\",\"fast_uid\":\"u42\"}"));
    awaitLog("GoogleSDK", "onResponse-->{\"status\":0}");
    assertEquals(1, owned().size());

    // An extension without fast_token is not applied, so the cached fast_uid stays as it was.
    user.setLoginExtension("{\"notify_url\":\"" + notifyUrl + "\",\"fast_uid\":\"u7\"}");
    assertNotEquals("u7", FastMixSDK.getInstance().getChannelCache("fast_uid"));

    status = 1;
    // A full extension is cached, and the owned purchase is resent with the same data; this time
    // the server accepts it, so it is consumed.
    user.setLoginExtension("{\"notify_url\":\"" + notifyUrl
        + "\",\"fast_token\":\"t7\",\"fast_uid\":\"u7\"}");
    awaitLog("GoogleSDK", "onConsumeResponse-->0");
    assertEquals("u7", FastMixSDK.getInstance().getChannelCache("fast_uid"));
    assertEquals("t7", FastMixSDK.getInstance().getChannelCache("fast_token"));
    assertEquals(2, received.size());
    assertEquals(received.get(0).get("data"), received.get(1).get("data"));
    assertTrue(owned().isEmpty());
  }

  @Test
  public void productListGetsLocalPricesForSoldProducts() throws Exception {
    // Expects the game key to be dropped from the answer and the entry "retired", which is not in
    // the catalogue, to get no local block, with the input order kept.
    user.dealProductList("{\"game\":\"wushi\",\"product_list\":[{\"product_id\":\"gem_60\"},"
        + "{\"product_id\":\"gem_300\"},{\"product_id\":\"retired\"}]}");
    idle();

    JSONObject answer = new JSONObject(result(1501));
    assertFalse(answer.has("game"));
    JSONArray products = answer.getJSONArray("product_list");
    JSONObject local = products.getJSONObject(1).getJSONObject("local");
    assertEquals("300 Gems", local.getString("title"));
    assertEquals("$4.99", local.getString("price"));
    assertEquals("USD", local.getString("currencyCode"));
    assertEquals("$0.99", products.getJSONObject(0).getJSONObject("local").getString("price"));
    assertFalse(products.getJSONObject(2).has("local"));
  }

  @Test
  public void productListEdgeCases() {
    // Empty text, an object without product_list and an empty list all answer 1502.
    for (String empty : new String[] {"", "{}", "{\"product_list\":[]}"}) {
      ShadowLog.clear();
      user.dealProductList(empty);
      idle();
      assertEquals("product list is empty", result(1502));
    }

    ShadowLog.clear();
    String noId = "{\"product_list\":[{\"name\":\"gem_60\"}]}";
    // Entries without product_id come back unchanged as 1501.
    user.dealProductList(noId);
    idle();
    assertEquals(noId, result(1501));
  }

  @Test
  public void hostQueriesAndBindAccount() throws Exception {
    assertTrue(user.hasMethod("login"));
    assertTrue(user.hasMethod("submitGameData"));
    assertFalse(user.hasMethod("pay"));
    assertTrue(new JSONObject(user.getSDKExtension()).has("rand"));

    // Only code 152 with methodName bindAccount reaches GoogleSignInClient, which then signs out;
    // 151, and other method names, leave its log empty.
    user.notifyNative(151, "{\"methodName\":\"bindAccount\"}");
    user.notifyNative(152, "{\"methodName\":\"share\"}");
    assertTrue(log("GoogleSignInClient").isEmpty());
    user.notifyNative(152, "{\"methodName\":\"bindAccount\"}");
    assertEquals(List.of("signOut"), log("GoogleSignInClient"));
  }

  private static FastPayParams payParams(String productId, String extension) {
    return new FastPayParams(productId, "order-1", extension);
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static List<String> log(String tag) {
    return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg)
        .collect(Collectors.toList());
  }

  /** The results that the host received, as "code message". */
  private static List<String> results() {
    // Strips the "onResult " prefix from each line, so "onResult 131 msg" becomes "131 msg".
    return log("FastMixSDK").stream().map(msg -> msg.substring("onResult ".length()))
        .collect(Collectors.toList());
  }

  /** The message of the last result with this code, or null. */
  private static String result(int code) {
    String found = null;
    for (String item : results()) {
      // The trailing space keeps code 12 from matching "121 …". Later matches overwrite earlier
      // ones, so the last one wins.
      if (item.startsWith(code + " ")) {
        found = item.substring((code + " ").length());
      }
    }
    return found;
  }

  /** Runs the main looper until the tag logs the text: the notify call goes off the main thread. */
  private static void awaitLog(String tag, String text) throws InterruptedException {
    // Gives up after ten seconds. It drains the looper on each 20 ms poll so that posted callbacks
    // keep running.
    long end = System.currentTimeMillis() + 10_000;
    while (System.currentTimeMillis() < end) {
      idle();
      if (log(tag).contains(text)) {
        return;
      }
      Thread.sleep(20);
    }
    fail("no log " + text + " under " + tag);
  }

  private static List<Purchase> owned() {
    List<Purchase> owned = new ArrayList<>();
    // The answer is posted to the main looper, so the list fills only once idle() runs.
    GoogleSDK.getInstance().billingClient.queryPurchasesAsync(
        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
        (result, purchases) -> owned.addAll(purchases));
    idle();
    return owned;
  }
}
