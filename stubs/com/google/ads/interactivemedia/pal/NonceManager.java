// Stand-in for Google's PAL SDK (an ad service, not served): holds one loaded nonce.
package com.google.ads.interactivemedia.pal;

public final class NonceManager {
  private final String nonce;

  NonceManager(String nonce) {
    this.nonce = nonce;
  }

  public String getNonce() {
    return nonce;
  }
}
