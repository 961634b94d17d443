// Stand-in for the mix-SDK host's pay parameters: the game's product, its order and the JSON
// extension that the game's server gives.
package com.fast.mixsdk.model.pay;

import org.json.JSONException;
import org.json.JSONObject;

public class FastPayParams {
  private final String productId;
  private final String orderID;
  private final String extension;

  public FastPayParams(String productId, String orderID, String extension) {
    this.productId = productId;
    this.orderID = orderID;
    this.extension = extension;
  }

  public String getProductId() {
    return productId;
  }

  public String getOrderID() {
    return orderID;
  }

  public JSONObject getExtension() throws JSONException {
    return new JSONObject(extension);
  }

  @Override
  public String toString() {
    return "FastPayParams{productId=" + productId + ", orderID=" + orderID + ", extension="
        + extension + "}";
  }
}
