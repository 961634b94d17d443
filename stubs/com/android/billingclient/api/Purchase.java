// Stand-in for Play Billing's purchase (a billing service, not served here): read from its
// original JSON.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
  static final int PURCHASED = 1;
  static final int PENDING = 2;

  private final String originalJson;
  private final String signature;
  private final JSONObject parsed;

  public Purchase(String originalJson, String signature) throws JSONException {
    this.originalJson = originalJson;
    this.signature = signature;
    this.parsed = new JSONObject(originalJson);
  }

  public String getOrderId() {
    return parsed.optString("orderId");
  }

  /**
   * Reads only the single productId field, whereas Play Billing's Purchase also reads a productIds
   * array when the JSON has one.
   */
  public List<String> getProducts() {
    return Collections.singletonList(parsed.optString("productId"));
  }

  public String getPurchaseToken() {
    return parsed.optString("purchaseToken");
  }

  public int getPurchaseState() {
    return parsed.optInt("purchaseState");
  }

  public String getOriginalJson() {
    return originalJson;
  }

  public String getSignature() {
    return signature;
  }
}
