// Stand-in for Google Sign-In (a sign-in service, not served here): the result Intent of the
// sign-in activity carries the account's id and ID token in the extras EXTRA_ID and
// EXTRA_ID_TOKEN; without an id the sign-in counts as cancelled.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
  public static final String EXTRA_ID = "com.google.android.gms.auth.api.signin.EXTRA_ID";
  public static final String EXTRA_ID_TOKEN = "com.google.android.gms.auth.api.signin.EXTRA_ID_TOKEN";
  /** Status code of a cancelled sign-in. */
  public static final int SIGN_IN_CANCELLED = 12501;

  private GoogleSignIn() {}

  public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
    return new GoogleSignInClient(options);
  }

  public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
    String id = data == null ? null : data.getStringExtra(EXTRA_ID);
    if (id == null) {
      return Task.forException(new ApiException(SIGN_IN_CANCELLED, "Sign-in cancelled"));
    }
    return Task.forResult(new GoogleSignInAccount(id, data.getStringExtra(EXTRA_ID_TOKEN)));
  }
}
