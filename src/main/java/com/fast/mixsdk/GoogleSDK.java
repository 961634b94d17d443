/*
 * Wraps Google Sign-In, Google Play Billing and Facebook App Events behind one singleton, and
 * initSDK must run before any other method because it sets the activity and builds every client.
 * pay stores the listener, notify URL, user id and order id, then queries the product and launches
 * the billing flow. The outcome comes back through the PurchasesUpdatedListener, which reports to
 * payListener and posts the purchase to notifyUrl. A purchase is consumed only after the server
 * answers with status 1, so owned purchases are posted again by queryInAppPurchasesAsync, which
 * pay and getLoginExtension call. dealProductList adds local price data to a JSON product list and
 * returns it through FastMixSDK.onResult.
 */
package com.fast.mixsdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.fast.listener.ResponseListener;
import com.fast.mixsdk.interfaces.IActivityCallback;
import com.fast.mixsdk.model.pay.FastPayParams;
import com.fast.mixsdk.utils.Logger;
import com.fast.mixsdk.utils.ResourceUtil;
import com.fast.util.HttpUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSDK {
  /**
   * Set only by initSDK and used to build the clients, start the sign-in activity and launch the
   * billing flow.
   */
  private Activity mActivity;
  private static final String TAG = "GoogleSDK";

  /**
   * userId and orderId are written by pay and read by launchBillingFlow, so they always hold the
   * values from the most recent pay call.
   */
  String userId;
  String orderId;
  private LoginListener loginListener;

  GoogleSignInClient googleSignInClient;

  /**
   * Null until the first pay call, and replaced on each call; the purchases-updated listener
   * reports to whichever listener was set last.
   */
  private PayListener payListener;
  AppEventsLogger appEventsLogger;

  BillingClient billingClient;

  /**
   * The holder class is loaded on the first getInstance call, and JVM class initialisation creates
   * INSTANCE exactly once without explicit locking.
   */
  private static class SingletonInstance {
    private static final GoogleSDK INSTANCE = new GoogleSDK();
  }

  private GoogleSDK() {}

  public static GoogleSDK getInstance() {
    return SingletonInstance.INSTANCE;
  }

  /**
   * initSuc is called synchronously at the end, before the billing connection started here has
   * finished, so success does not mean billing is ready.
   */
  void initSDK(Activity activity, InitListener initListener) {
    this.mActivity = activity;
    FastMixSDK.getInstance().setChannelCache("is_GuestLogin", false);

    FastMixSDK.getInstance().setActivityCallback(
        new IActivityCallback() {
          @Override
          public void onCreate() {}

          @Override
          public void onStart() {}

          @Override
          public void onRestart() {}

          @Override
          public void onResume() {}

          @Override
          public void onPause() {}

          @Override
          public void onStop() {}

          @Override
          public void onDestroy() {}

          @Override
          public void onBackPressed() {}

          @Override
          public void onNewIntent(Intent intent) {}

          @Override
          public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Request code 0 matches the code login passes to startActivityForResult; results for
            // any other request code are ignored.
            if (requestCode == 0) {
              Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
              try {
                // getResult throws ApiException when sign-in failed or was cancelled, which routes
                // the flow to loginFailed with the exception message.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                String id = account.getId();
                String idToken = account.getIdToken();
                Logger.i(TAG, "id-->" + id);
                Logger.i(TAG, "idToken received-->" + (idToken != null));
                loginListener.loginSuc(id, idToken);
              } catch (ApiException e) {
                e.printStackTrace();
                Logger.e(TAG, "ApiException-->" + e.getMessage());
                loginListener.loginFailed(e.getMessage());
              }
            }
          }

          @Override
          public void onWindowFocusChanged(boolean hasFocus) {}

          @Override
          public void onRequestPermissionsResult(
              int requestCode, String[] permissions, int[] grantResults) {}

          @Override
          public void onConfigurationChanged(Configuration newConfig) {}
        });

    // Configure sign-in to request the user's ID token. ID and basic profile
    // are included in DEFAULT_SIGN_IN.
    GoogleSignInOptions gso =
        new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(
                activity.getString(
                    ResourceUtil.getStringId(this.mActivity, "server_client_id")))
            .build();

    // Build a GoogleSignInClient with the options specified by gso.
    googleSignInClient = GoogleSignIn.getClient(mActivity, gso);

    // 支付
    billingClient =
        BillingClient.newBuilder(mActivity)
            .setListener(
                new PurchasesUpdatedListener() {
                  @Override
                  public void onPurchasesUpdated(
                      BillingResult billingResult, List<Purchase> purchases) {
                    Logger.i(
                        TAG, "onPurchasesUpdated c-->" + billingResult.getResponseCode());
                    Logger.i(TAG, "onPurchasesUpdated m-->" + billingResult.getDebugMessage());

                    // Any non-OK response code, or an OK code with a null or empty list (for
                    // example a cancelled flow), is reported as a failure carrying "code:
                    // message".
                    boolean isBilledError = billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK;
                    boolean isPurchasesEmpty = purchases == null || purchases.size() <= 0;
                    if (isBilledError || isPurchasesEmpty) {
                      Logger.w(
                          TAG,
                          "Purchases Failed, code: "
                              + billingResult.getResponseCode()
                              + " Message: "
                              + billingResult.getDebugMessage());

                      if (payListener != null) {
                        payListener.payFailed(
                            billingResult.getResponseCode()
                                + ": "
                                + billingResult.getDebugMessage());
                      }
                    } else if (purchases.get(0).getPurchaseState() != 1) {
                      // PURCHASED = 1. A pending purchase is not paid yet; it is sent once it
                      // completes.
                      if (payListener != null) {
                        payListener.payFailed("Purchase is pending");
                      }
                    } else {
                      // Success is reported before the server has seen the purchase. Only the
                      // first purchase in the list is forwarded, and it is consumed only once the
                      // server answers with status 1. An update in a session where pay() has not
                      // run has no payListener, and is only forwarded.
                      if (payListener != null) {
                        payListener.paySuc("pay suc.");
                      }
                      // The server post is asynchronous, so the purchase event below is logged
                      // before any server reply.
                      notifyPurchaseToServer(purchases.get(0));
                      logEventPurchased(purchases.get(0).getOrderId(), purchases.get(0).getProducts().get(0));
                    }
                  }
                })
            .enablePendingPurchases()
            .build();
    // The connection is asynchronous; later callers check isReady instead of relying on the setup
    // callback, which only logs.
    billingClient.startConnection(billingClientStateListener);

    appEventsLogger = AppEventsLogger.newLogger(mActivity);

    initListener.initSuc("初始化成功");
  }

    /**
     * A field initializer runs at construction, so this listener exists before initSDK uses it; it
     * is reused for every reconnect. Because it only logs, a reconnect never replays the request
     * that triggered it.
     */
    BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(BillingResult billingResult) {
        Log.d(TAG, "onBillingSetupFinished-->");
      }

      @Override
      public void onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected-->");
      }
    };

  /**
   * Looks up a single INAPP product and launches the billing flow with the first match. If the
   * client is not ready, it reconnects and reports payFailed, and a later pay() call has to retry.
   */
  private void queryInAppProductDetailsAsync(String productId) {
    List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
    productList.add(
        QueryProductDetailsParams.Product.newBuilder()
            .setProductId(productId)
            .setProductType(BillingClient.ProductType.INAPP)
            .build());
    QueryProductDetailsParams finalParams =
        QueryProductDetailsParams.newBuilder().setProductList(productList).build();

    // When not ready, the query is skipped and payFailed is reported at once, while the connection
    // restarts in the background.
    if (!billingClient.isReady()) {
      // Try again
      billingClient.startConnection(billingClientStateListener);
      payListener.payFailed("Billing client is not ready");
      return;
    }

    billingClient.queryProductDetailsAsync(
        finalParams,
        new ProductDetailsResponseListener() {
          @Override
          public void onProductDetailsResponse(
              BillingResult billingResult, List<ProductDetails> productDetailsList) {
            Logger.i(TAG, "onProductDetailsResponse-->" + productDetailsList.size());
            // Only one product id was requested, so only the first entry is launched; an empty
            // list means the id is unknown to Play and is reported as a failure.
            if (productDetailsList.size() > 0) {
              launchBillingFlow(productDetailsList.get(0));
            } else {
              Log.e(TAG, "onProductDetailsResponse list.size() = 0!!!");
              payListener.payFailed("Unable to find product");
            }

          }
        });
  }

  /**
   * The BillingResult returned by launchBillingFlow is only logged; the real purchase outcome
   * arrives later through onPurchasesUpdated.
   */
  private void launchBillingFlow(ProductDetails productDetails) {
    Logger.i(TAG, "getProductId-->" + productDetails.getProductId());
    Logger.i(TAG, "getName-->" + productDetails.getName());

    List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
    productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(productDetails)
            .build()
        );

    // 使用 ProductDetails 启动付款流程
    BillingFlowParams billingFlowParams =
        BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .setObfuscatedAccountId(userId)
            .setObfuscatedProfileId(orderId)
            .build();

    // Launch the billing flow
    Log.i(TAG, "launchBillingFlow-->");
    BillingResult billingResult = billingClient.launchBillingFlow(mActivity, billingFlowParams);
    Logger.d(TAG, "billingResult c-->" + billingResult.getResponseCode());
    Logger.d(TAG, "billingResult m-->" + billingResult.getDebugMessage());

  }

  // 消耗商品
  private void consumePurchase(Purchase purchase) {
    ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
    billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
      @Override
      public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        Logger.d(TAG, "onConsumeResponse-->" + billingResult.getResponseCode());
      }
    });
  }

  /**
   * 查询应用内购买，把已购买的订单通知服务器
   */
  private void queryInAppPurchasesAsync() {
    QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
        .setProductType(BillingClient.ProductType.INAPP)
        .build();
    billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
      @Override
      public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
        Logger.d(TAG, "INAPP onQueryPurchasesResponse-->" + billingResult.getResponseCode());
        Logger.d(TAG, "INAPP list.size-->" + list.size());
        // Only purchases in state 1 are posted; pending ones are skipped until a later query finds
        // them completed.
        if (list.size() > 0) {
          for (Purchase purchase : list) {
            Logger.d(TAG, "INAPP getPurchaseState-->" + purchase.getPurchaseState());
            Logger.d(TAG, "INAPP getProducts[0]-->" + purchase.getProducts().get(0));
            // PURCHASED = 1
            if (purchase.getPurchaseState() == 1) {
              notifyPurchaseToServer(purchase);
            }
          }
        }
      }
    });
  }

  /**
   * Stores the listener and then starts the sign-in activity with request code 0; the result is
   * handled by the activity callback registered in initSDK.
   */
  void login(LoginListener loginListener) {
    Log.i(TAG, "login-->");
    this.loginListener = loginListener;
    Intent signInIntent = googleSignInClient.getSignInIntent();
    mActivity.startActivityForResult(signInIntent, 0);
  }

  /**
   * Only logs; no client is released.
   */
  void exit() {
    Log.i(TAG, "exit-->");
  }

  /**
   * signOut runs asynchronously and is not awaited, so logoutSuc is called immediately with an
   * empty message.
   */
  void logout(LogoutListener logoutListener) {
    Log.i(TAG, "logout-->");
    googleSignInClient.signOut();
    logoutListener.logoutSuc("");
  }

  /**
   * Order matters: the extension is read first, and a missing notify_url or fast_uid throws
   * JSONException, which reports payFailed before any query starts. Otherwise the product query,
   * the checkout event and the owned-purchase query all start. The checkout event is logged even
   * when the client was not ready.
   */
  void pay(FastPayParams params, PayListener payListener) {
    Logger.d(TAG, "pay-->" + params.toString());
    this.payListener = payListener;

    try {
      JSONObject extension = params.getExtension();
      // The same field is also written by getLoginExtension; whichever call runs last decides
      // where purchases are posted.
      notifyUrl = extension.getString("notify_url");
      userId = extension.getString("fast_uid");
      orderId = params.getOrderID();
      Logger.i(TAG, "notifyUrl-->" + notifyUrl);
      Logger.i(TAG, "userId-->" + userId);
      Logger.i(TAG, "orderId-->" + orderId);

      queryInAppProductDetailsAsync(params.getProductId());
      logEventCheckOut(params.getProductId());
      queryInAppPurchasesAsync();

    } catch (JSONException e) {
      e.printStackTrace();
      Log.e(TAG, "pay fail," + e.getMessage());
      this.payListener.payFailed(e.getMessage());
    }
  }

  /**
   * 付款前
   */
  private void logEventCheckOut(String productId) {
    Bundle parameters = new Bundle();
    parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
    parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, productId);
    parameters.putString(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, "1");
    parameters.putString(AppEventsConstants.EVENT_PARAM_PAYMENT_INFO_AVAILABLE, "1");
    parameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "USD");
    appEventsLogger.logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT, parameters);
  }

  /**
   * 付款后
   */
  private void logEventPurchased(String orderID, String productId) {
    Bundle parameters = new Bundle();
    parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
    parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, orderID);
    parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT, productId);
    parameters.putString(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, "1");
    parameters.putString(AppEventsConstants.EVENT_PARAM_PAYMENT_INFO_AVAILABLE, "1");
    parameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "USD");
    appEventsLogger.logEvent(AppEventsConstants.EVENT_NAME_PURCHASED, parameters);
  }

  /**
   * Empty until pay or getLoginExtension sets it, so a purchase posted before either of them runs
   * goes to an empty URL.
   */
  String notifyUrl = "";

  /**
   * 支付成功后，通知平台服务端
   */
  private void notifyPurchaseToServer(Purchase purchase) {
    Map<String, String> params = new HashMap<String, String>();

    Logger.d(TAG, "getOriginalJson-->" + purchase.getOriginalJson());
    Logger.d(TAG, "getSignature-->" + purchase.getSignature());

    params.put("data", purchase.getOriginalJson());
    params.put("signature", purchase.getSignature());
    HttpUtil.INSTANCE.post(
        notifyUrl,
        params,
        new ResponseListener() {
          @Override
          public void onResponse(String json) {
            Logger.i(TAG, "onResponse-->" + json);
            try {
              JSONObject jsonObject = new JSONObject(json);
              // getInt throws when "status" is missing or not numeric; the catch below then logs
              // the reply and does not consume.
              if (jsonObject.getInt("status") == 1) {
                consumePurchase(purchase);
              }
            } catch (JSONException e) {
              e.printStackTrace();
              Log.e(TAG, "通知服务器支付完成 onResponse-exception，json=" + json);
            }
          }

          @Override
          public void onFailure(final String message) {
            Log.e(TAG, "onFailure-->" + message);
            Log.e(TAG, "通知服务器支付完成 onFailure，message=" + message);
          }
        });

  }

  /**
   * 向 Google Play 查询产品列表中商品的本地货币和价格，
   * 把结果放到对应产品的 "local" 字段后返回
   */
  public void dealProductList(final String originData) {
    Logger.i(TAG, "dealProductList----> " + originData);
    FastMixSDK.getInstance().runOnMainThread(() -> actuallyDealProductList(originData));

  }

  /**
   * Empty input is reported with code 1502; every other outcome uses 1501 with either the
   * untouched input or the enriched list. Example:
   * {"product_list":[{"product_id":"a"},{"product_id":"b"}]} where Play knows only "a" returns "a"
   * with a "local" object holding title, price and currencyCode, and "b" unchanged.
   */
  private void actuallyDealProductList(String originData) {
    if (originData == null || originData.isEmpty()) {
      FastMixSDK.getInstance()
          .onResult(1502, "product list is empty");
      return;
    }

    try {
      // optJSONArray returns null when the key is missing or not an array, so both cases fall into
      // the empty-list branch.
      JSONArray originProductList = new JSONObject(originData).optJSONArray("product_list");
      if (originProductList == null || originProductList.length() <= 0) {
        FastMixSDK.getInstance()
            .onResult(1502, "product list is empty");
        return;
          }
      // When billing is not ready, the caller gets its original data back unchanged while the
      // connection restarts in the background.
      if (!billingClient.isReady()) {
        billingClient.startConnection(billingClientStateListener);
        FastMixSDK.getInstance().onResult(1501, originData);
          return;
        }
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
      for (int i = 0; i < originProductList.length(); i++) {
        JSONObject product = originProductList.getJSONObject(i);
        // getString throws if any entry lacks "product_id", and the outer catch then returns the
        // original data.
        String productId = product.getString("product_id");
        productList.add(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(BillingClient.ProductType.INAPP)
                .build());
      }

      QueryProductDetailsParams finalParamsList =
        QueryProductDetailsParams.newBuilder().setProductList(productList).build();
        billingClient.queryProductDetailsAsync(
            finalParamsList,
            new ProductDetailsResponseListener() {
              @Override
              public void onProductDetailsResponse(
                BillingResult billingResult, List<ProductDetails> productDetailsList) {

                try {
                  Log.i(TAG,
                      "onProductDetailsResponse--> responseCode: " + billingResult.getResponseCode()
                          + " Message: "
                          + billingResult.getDebugMessage());
                  boolean isLoadProductSuc = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                  boolean isProductEmpty = productDetailsList.isEmpty();
                  // A failed query or an empty result returns the original string, so the caller
                  // always gets a product list.
                  if (!isLoadProductSuc || isProductEmpty) {
                    FastMixSDK.getInstance().onResult(1501, originData);
                    return;
                  }

                  // Each original entry is matched against every returned detail, and "local" is
                  // written into originProductList in place; ids that Play did not return keep no
                  // "local" key.
                  for (int i = 0; i < originProductList.length(); i++) {
                    JSONObject itemObject = originProductList.getJSONObject(i);
                    String productId = itemObject.getString("product_id");
                    // 遍历Google返回的数据
                    for (ProductDetails productDetails : productDetailsList) {
                      if (productId.equals(productDetails.getProductId())) {
                        JSONObject localObject = new JSONObject();
                        localObject.put("title", productDetails.getTitle());
                        // An exception here, such as a product without a one-time offer, lands in
                        // the catch below, which returns the original string and discards the
                        // entries already filled.
                        localObject.put("price", productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
                        localObject.put("currencyCode", productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                        itemObject.put("local", localObject);
                      }
                    }
                  }

                  // Only "product_list" is written back, so any other top-level keys in the input
                  // are dropped from the result.
                  FastMixSDK.getInstance().onResult(1501, new JSONObject().put("product_list", originProductList).toString());
                } catch (Exception e) {
                  Log.w(TAG, e.getMessage());
                  e.printStackTrace();
                  FastMixSDK.getInstance().onResult(1501, originData);
              }

            }
          });
    } catch (Exception e) {
      // Parse errors before the query, and errors thrown while building it, also return the
      // original data under 1501.
      Log.w(TAG, e.getMessage());
      e.printStackTrace();
      FastMixSDK.getInstance().onResult(1501, originData);
    }
  }

  private void queryProductDetailsFromGoogle(JSONArray productList) {
  }

  /**
   * Keys are read in order, so if fast_token or fast_uid is missing, notifyUrl has already changed
   * but nothing is cached. The owned-purchase query runs only when all three keys parse,
   * re-posting purchases now that notifyUrl is known.
   */
  public void getLoginExtension(String extension) {
    Logger.i(TAG, "getLoginExtension-->" + extension);
    try {
      JSONObject loginObject = new JSONObject(extension);
      notifyUrl = loginObject.getString("notify_url");
      String token = loginObject.getString("fast_token");
      String uid = loginObject.getString("fast_uid");
      // Stores fast_uid and fast_token in the channel cache.
      FastMixSDK.getInstance().setChannelCache("fast_uid", uid);
      FastMixSDK.getInstance().setChannelCache("fast_token", token);

      //补漏掉单的订单给服务器补单
      queryInAppPurchasesAsync();

    } catch (JSONException e) {
      e.printStackTrace();
      Log.e(TAG, "getLoginExtension f-->" + e.getMessage());
    }
  }

  /**
   * initSDK only ever calls initSuc.
   */
  interface InitListener {
    void initSuc(String msg);

    void initFailed(String msg);
  }

  /**
   * loginSuc receives the Google account id and the ID token, which may be null.
   */
  interface LoginListener {
    void loginSuc(String userId, String token);

    void loginFailed(String msg);
  }

  interface LogoutListener {
    void logoutSuc(String msg);
  }

  /**
   * paySuc is called before the server confirms the purchase; payFailed covers JSON errors,
   * billing not ready, unknown products, billing errors and pending purchases.
   */
  interface PayListener {
    void paySuc(String msg);

    void payFailed(String msg);
  }
}
