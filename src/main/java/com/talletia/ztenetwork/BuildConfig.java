package com.talletia.ztenetwork;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.talletia.ztenetwork";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fttr";
  public static final String BASE_URI = "https://api.vendor.example:443/";
  public static final String BASE_TEST_URI = "https://saas-test.vendor.example/";
  public static final Boolean trustAllCertificate = Boolean.FALSE;
}
