package org.mule.runtime.module.reboot.internal;

import com.garletia.licm.EnterpriseLicenseKey;
import com.garletia.licm.LicenseManagementFactory;
import com.garletia.licm.LicenseManager;

/**
 * Installs, uninstalls and validates the container's license key through the license manager.
 */
public class LicenseKeyHandler {

    private static final String MULE_EE_LICENSE = "mule-ee";

    private final LicenseManager licenseManager = LicenseManagementFactory.getInstance().createLicenseManager(MULE_EE_LICENSE);

    /**
     * @return the installed key when it is valid
     * @throws Exception when the key is invalid or none is installed
     */
    public EnterpriseLicenseKey validate() throws Exception {
        return licenseManager.validate(MULE_EE_LICENSE);
    }

    public EnterpriseLicenseKey install(EnterpriseLicenseKey key) throws Exception {
        return licenseManager.install(key);
    }

    public void unInstall() throws Exception {
        licenseManager.unInstall();
    }
}
