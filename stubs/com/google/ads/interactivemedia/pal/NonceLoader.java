// Stand-in for Google's PAL SDK (an ad service, not served): loads a nonce manager with a fresh
// random nonce for each request.
package com.google.ads.interactivemedia.pal;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.math.BigInteger;
import java.security.SecureRandom;

public final class NonceLoader {
  private final SecureRandom random = new SecureRandom();

  public NonceLoader(Context context, ConsentSettings consentSettings) {}

  public Task<NonceManager> loadNonceManager(NonceRequest nonceRequest) {
    return Tasks.forResult(new NonceManager(new BigInteger(256, random).toString(36)));
  }
}
