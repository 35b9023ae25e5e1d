package org.mule.runtime.extension.ic.internal.parser;

import org.mule.runtime.extension.api.loader.parser.LicenseModelParser;

/**
 * Carries the two licence flags the extension declares to the host, which is the one that enforces them.
 */
public class ConnectivityLicenseModelParser implements LicenseModelParser {

  private final boolean requiresEnterpriseLicense;
  private final boolean allowsEvaluationLicense;

  public ConnectivityLicenseModelParser(boolean requiresEnterpriseLicense, boolean allowsEvaluationLicense) {
    this.requiresEnterpriseLicense = requiresEnterpriseLicense;
    this.allowsEvaluationLicense = allowsEvaluationLicense;
  }

  public boolean requiresEnterpriseLicense() {
    return requiresEnterpriseLicense;
  }

  public boolean allowsEvaluationLicense() {
    return allowsEvaluationLicense;
  }
}
