// Stand-in for the licence manager's licence key: the product it is for, the key file it was loaded from and whether
// it is an evaluation key.
package com.garletia.licm;

public class EnterpriseLicenseKey {

  private final String product;
  private String licenseKeyFile;
  private boolean evaluation;

  public EnterpriseLicenseKey(String product) {
    this.product = product;
  }

  public String getLicenseKeyFile() {
    return licenseKeyFile;
  }

  public void setLicenseKeyFile(String licenseKeyFile) {
    this.licenseKeyFile = licenseKeyFile;
  }

  public boolean isEvaluation() {
    return evaluation;
  }

  public void setEvaluation(boolean evaluation) {
    this.evaluation = evaluation;
  }

  @Override
  public String toString() {
    return "product: " + product + (evaluation ? " (evaluation)" : "") + (licenseKeyFile != null ? ", file: " + licenseKeyFile : "");
  }
}
