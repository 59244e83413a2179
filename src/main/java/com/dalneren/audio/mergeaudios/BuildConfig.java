package com.dalneren.audio.mergeaudios;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dalneren.audio.mergeaudios";
  public static final String BUILD_TYPE = "release";
  public static final String BASE64_ENCODED_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsu6R0s0TykC8GlYW4M49YU290fAIUHn6";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "1.7";
}
