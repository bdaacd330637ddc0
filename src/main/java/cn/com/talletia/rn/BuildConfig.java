/**
 * The rn module's build settings (the Android build generates this class; here it is written out).
 */
package cn.com.talletia.rn;

public final class BuildConfig {
  public static final String BUILD_TYPE = "release";
}
