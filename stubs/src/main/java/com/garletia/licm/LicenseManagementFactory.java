// Stand-in for the licence manager's factory: creates keys and managers for a product.
package com.garletia.licm;

public class LicenseManagementFactory {

  private static final LicenseManagementFactory INSTANCE = new LicenseManagementFactory();

  public static LicenseManagementFactory getInstance() {
    return INSTANCE;
  }

  public EnterpriseLicenseKey createLicenseKey(String product) {
    return new EnterpriseLicenseKey(product);
  }

  public LicenseManager createLicenseManager(String product) {
    return new LicenseManager(product);
  }
}
