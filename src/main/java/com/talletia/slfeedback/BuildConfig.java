package com.talletia.slfeedback;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.welvitor.zlife.fttr";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fttr";
  public static final String LIBRARY_PACKAGE_NAME = "com.talletia.slfeedback";
}
