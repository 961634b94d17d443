// Stand-in for Play Billing's product details (a billing service, not served here): a one-time
// product of the store's catalogue.
package com.android.billingclient.api;

public class ProductDetails {
  private final String productId;
  private final String title;
  private final OneTimePurchaseOfferDetails offerDetails;

  ProductDetails(String productId, String title, String formattedPrice, String currencyCode) {
    this.productId = productId;
    this.title = title;
    this.offerDetails = new OneTimePurchaseOfferDetails(formattedPrice, currencyCode);
  }

  public String getProductId() {
    return productId;
  }

  /**
   * Returns the same text as getTitle in this stub, whereas in Play Billing the title also carries
   * the app's name.
   */
  public String getName() {
    return title;
  }

  public String getTitle() {
    return title;
  }

  public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
    return offerDetails;
  }

  public static final class OneTimePurchaseOfferDetails {
    private final String formattedPrice;
    private final String priceCurrencyCode;

    OneTimePurchaseOfferDetails(String formattedPrice, String priceCurrencyCode) {
      this.formattedPrice = formattedPrice;
      this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getFormattedPrice() {
      return formattedPrice;
    }

    public String getPriceCurrencyCode() {
      return priceCurrencyCode;
    }
  }
}
