// Stand-in for Google's PAL SDK (an ad service, not served): the consent given for nonce loads,
// which the stand-in's nonces do not depend on.
package com.google.ads.interactivemedia.pal;

public final class ConsentSettings {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    public Builder allowStorage(boolean allowStorage) {
      return this;
    }

    public ConsentSettings build() {
      return new ConsentSettings();
    }
  }
}
