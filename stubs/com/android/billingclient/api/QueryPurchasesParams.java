// Stand-in for Play Billing's owned purchases query parameters (a billing service, not served
// here).
package com.android.billingclient.api;

public class QueryPurchasesParams {
  private QueryPurchasesParams() {}

  public static Builder newBuilder() {
    return new Builder();
  }

  public static final class Builder {
    /** The store sells in-app products alone, so the type is not kept. */
    public Builder setProductType(String productType) {
      return this;
    }

    public QueryPurchasesParams build() {
      return new QueryPurchasesParams();
    }
  }
}
