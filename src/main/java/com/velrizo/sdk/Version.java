/*
 * Holds the wrapper version string that GHome returns from getGHomeSDKVersion.
 */
package com.velrizo.sdk;

public class Version {
  public static final String VERSION = "5.0.0.24";
}
