// Stand-in for Google's PAL SDK (an ad service, not served): what the player tells the nonce
// loader, which the stand-in's nonces do not depend on.
package com.google.ads.interactivemedia.pal;

public final class NonceRequest {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    public Builder playerType(String playerType) {
      return this;
    }

    public Builder willAdAutoPlay(boolean willAdAutoPlay) {
      return this;
    }

    public NonceRequest build() {
      return new NonceRequest();
    }
  }
}
