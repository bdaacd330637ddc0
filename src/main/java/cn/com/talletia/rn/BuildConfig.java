/**
 * Automatically generated file. DO NOT MODIFY
 */
package cn.com.talletia.rn;

public final class BuildConfig {
  public static final String BUILD_TYPE = "release";
}
