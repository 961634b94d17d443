// Stand-in for Facebook app events' constants (an ad service, not served here): the event and
// parameter names that the plug-in logs.
package com.facebook.appevents;

public final class AppEventsConstants {
  public static final String EVENT_NAME_INITIATED_CHECKOUT = "fb_mobile_initiated_checkout";
  public static final String EVENT_NAME_PURCHASED = "fb_mobile_purchase";
  public static final String EVENT_PARAM_CONTENT_TYPE = "fb_content_type";
  public static final String EVENT_PARAM_CONTENT_ID = "fb_content_id";
  public static final String EVENT_PARAM_CONTENT = "fb_content";
  public static final String EVENT_PARAM_NUM_ITEMS = "fb_num_items";
  public static final String EVENT_PARAM_PAYMENT_INFO_AVAILABLE = "fb_payment_info_available";
  public static final String EVENT_PARAM_CURRENCY = "fb_currency";

  private AppEventsConstants() {}
}
