// Stand-in for the licence manager. It always refuses: no key can be installed and validation never succeeds.
// Uninstalling removes the key file of the product from the licence directory (<mule.home>/conf, or ./conf).
package com.garletia.licm;

import java.io.File;
import java.io.IOException;

public class LicenseManager {

  private final String product;

  public LicenseManager(String product) {
    this.product = product;
  }

  public EnterpriseLicenseKey validate(String product) throws LicenseKeyException {
    throw new LicenseKeyException("No valid license key installed for " + product);
  }

  public EnterpriseLicenseKey install(EnterpriseLicenseKey key) throws LicenseKeyException {
    throw new LicenseKeyException("License key refused: " + key.getLicenseKeyFile());
  }

  public void unInstall() throws IOException {
    File installed = getInstalledKeyFile();
    if (installed.exists() && !installed.delete()) {
      throw new IOException("Could not remove license key file " + installed);
    }
  }

  private File getInstalledKeyFile() {
    return new File(new File(System.getProperty("mule.home", "."), "conf"), product + ".lic");
  }
}
