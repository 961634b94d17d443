// Stand-in for Google Play services' API exception (a sign-in service, not served here): its
// message starts with the status code.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
  public ApiException(int statusCode, String message) {
    super(statusCode + ": " + message);
  }
}
