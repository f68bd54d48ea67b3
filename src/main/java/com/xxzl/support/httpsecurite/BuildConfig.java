/**
 * Automatically generated file. DO NOT MODIFY
 */
package com.xxzl.support.httpsecurite;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
