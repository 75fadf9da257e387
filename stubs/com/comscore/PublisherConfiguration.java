// Stand-in for comScore (its AAR is an Android-native library that cannot load on the JVM): a
// publisher's configuration.
package com.comscore;

public final class PublisherConfiguration {
  final String publisherId;

  private PublisherConfiguration(String publisherId) {
    this.publisherId = publisherId;
  }

  public static final class Builder {
    private String publisherId;

    public Builder publisherId(String publisherId) {
      this.publisherId = publisherId;
      return this;
    }

    public PublisherConfiguration build() {
      return new PublisherConfiguration(publisherId);
    }
  }
}
