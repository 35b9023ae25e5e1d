// Stand-in for the licence manager's refusal: thrown when a key is invalid or cannot be installed.
package com.garletia.licm;

public class LicenseKeyException extends Exception {

  private static final long serialVersionUID = 1L;

  public LicenseKeyException() {
    super("Invalid license key");
  }

  public LicenseKeyException(String message) {
    super(message);
  }
}
