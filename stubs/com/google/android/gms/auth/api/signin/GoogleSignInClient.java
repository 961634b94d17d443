// Stand-in for Google Sign-In's client (a sign-in service, not served here): gives the sign-in
// Intent and signs out.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.util.Log;

public class GoogleSignInClient {
  public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

  private final GoogleSignInOptions options;

  GoogleSignInClient(GoogleSignInOptions options) {
    this.options = options;
  }

  public Intent getSignInIntent() {
    return new Intent(ACTION_SIGN_IN).putExtra("serverClientId", options.serverClientId);
  }

  public void signOut() {
    Log.i("GoogleSignInClient", "signOut");
  }
}
