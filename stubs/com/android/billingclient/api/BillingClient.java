// Stand-in for Play Billing's client (a billing service, not served here). The store's catalogue
// is filled with addProduct. The store answers unpaid (USER_CANCELED, no purchases) unless a
// test's own call setPaid(true) lets a billing flow buy the product; after setPending(true) it
// pays by a deferred method, and the purchase stays pending until completePendingPurchases. A
// bought purchase stays owned until consumed. Listeners are answered on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {
  public static final class BillingResponseCode {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int ITEM_NOT_OWNED = 8;
  }

  public static final class ProductType {
    public static final String INAPP = "inapp";
  }

  private static final BillingResult OK_RESULT = new BillingResult(BillingResponseCode.OK, "");
  private static final Map<String, ProductDetails> catalogue = new HashMap<>();
  private static final List<Purchase> owned = new ArrayList<>();
  private static final Random random = new Random();
  private static boolean paid;
  private static boolean pending;

  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final PurchasesUpdatedListener listener;
  private boolean ready;

  private BillingClient(PurchasesUpdatedListener listener) {
    this.listener = listener;
  }

  /** Puts a product on sale in the store. */
  public static void addProduct(
      String productId, String title, String formattedPrice, String currencyCode) {
    catalogue.put(productId, new ProductDetails(productId, title, formattedPrice, currencyCode));
  }

  /** Only a test's own call may set this; the store answers unpaid otherwise. */
  public static void setPaid(boolean paid) {
    BillingClient.paid = paid;
  }

  /** Only a test's own call may set this: the next purchases are paid by a deferred method. */
  public static void setPending(boolean pending) {
    BillingClient.pending = pending;
  }

  /** The deferred payments arrive: pending purchases become purchased and are delivered. */
  public void completePendingPurchases() throws JSONException {
    List<Purchase> completed = new ArrayList<>();
    for (int i = 0; i < owned.size(); i++) {
      Purchase purchase = owned.get(i);
      if (purchase.getPurchaseState() == Purchase.PENDING) {
        String json = new JSONObject(purchase.getOriginalJson())
            .put("purchaseState", Purchase.PURCHASED).toString();
        owned.set(i, new Purchase(json, sign(json)));
        completed.add(owned.get(i));
      }
    }
    mainHandler.post(() -> listener.onPurchasesUpdated(OK_RESULT, completed));
  }

  /**
   * The context is ignored in this stub, whereas Play Billing's builder uses it to bind to the
   * Play Store's billing service.
   */
  public static Builder newBuilder(Context context) {
    return new Builder();
  }

  public void startConnection(BillingClientStateListener stateListener) {
    mainHandler.post(() -> {
      ready = true;
      stateListener.onBillingSetupFinished(OK_RESULT);
    });
  }

  public boolean isReady() {
    return ready;
  }

  public void queryProductDetailsAsync(
      QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
    List<ProductDetails> found = new ArrayList<>();
    for (QueryProductDetailsParams.Product product : params.productList) {
      if (catalogue.containsKey(product.productId)) {
        found.add(catalogue.get(product.productId));
      }
    }
    mainHandler.post(() -> responseListener.onProductDetailsResponse(OK_RESULT, found));
  }

  /**
   * Answers without checking isReady() and shows no purchase screen, unlike Play Billing, which
   * returns SERVICE_DISCONNECTED when the client is not connected.
   */
  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    if (!paid) {
      mainHandler.post(() -> listener.onPurchasesUpdated(
          new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null));
      return OK_RESULT;
    }
    ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
    Purchase purchase;
    try {
      String json = new JSONObject()
          .put("orderId", String.format("GPA.%04d-%04d-%04d-%05d", random.nextInt(10000),
              random.nextInt(10000), random.nextInt(10000), random.nextInt(100000)))
          .put("productId", details.getProductId())
          .put("purchaseToken", UUID.randomUUID().toString())
          .put("purchaseState", pending ? Purchase.PENDING : Purchase.PURCHASED)
          .put("obfuscatedAccountId", params.obfuscatedAccountId)
          .put("obfuscatedProfileId", params.obfuscatedProfileId)
          .toString();
      purchase = new Purchase(json, sign(json));
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    owned.add(purchase);
    mainHandler.post(
        () -> listener.onPurchasesUpdated(OK_RESULT, Collections.singletonList(purchase)));
    return OK_RESULT;
  }

  public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
    boolean consumed = owned.removeIf(p -> p.getPurchaseToken().equals(params.purchaseToken));
    BillingResult result = consumed
        ? OK_RESULT
        : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
    mainHandler.post(() -> responseListener.onConsumeResponse(result, params.purchaseToken));
  }

  /**
   * The product type is ignored, so every owned purchase is returned; Play Billing returns only
   * purchases of the requested type.
   */
  public void queryPurchasesAsync(
      QueryPurchasesParams params, PurchasesResponseListener responseListener) {
    List<Purchase> purchases = new ArrayList<>(owned);
    mainHandler.post(() -> responseListener.onQueryPurchasesResponse(OK_RESULT, purchases));
  }

  /**
   * Returns a Base64 SHA-256 digest of the JSON, unlike Play Billing's RSA signature, which is
   * checked against the app's public license key.
   */
  private static String sign(String json) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256")
          .digest(json.getBytes(StandardCharsets.UTF_8));
      return Base64.getEncoder().encodeToString(digest);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  public static final class Builder {
    private PurchasesUpdatedListener listener;

    public Builder setListener(PurchasesUpdatedListener listener) {
      this.listener = listener;
      return this;
    }

    /**
     * Does nothing in this stub, and build() accepts a builder without it; Play Billing's build()
     * rejects such a builder.
     */
    public Builder enablePendingPurchases() {
      return this;
    }

    public BillingClient build() {
      return new BillingClient(listener);
    }
  }
}
