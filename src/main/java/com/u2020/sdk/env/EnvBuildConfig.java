/*
 * Build-time constants for the env module; Tattoo seeds its changeable DEBUG flag from DEBUG here.
 */
package com.u2020.sdk.env;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class EnvBuildConfig {
  public static final boolean DEBUG = false;
  public static final String PACKAGE_NAME = "com.u2020.sdk.env";
  public static final String BUILD_FLAVOR = "rc";
  public static final String EXTRA = "";
  public static final int MAX_RETRY = 5;
  public static final String VERSION_NAME = "1.2.4";
}
