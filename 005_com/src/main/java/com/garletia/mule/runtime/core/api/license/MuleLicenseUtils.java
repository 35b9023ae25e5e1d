package com.garletia.mule.runtime.core.api.license;

import com.garletia.licm.EnterpriseLicenseKey;
import com.garletia.licm.LicenseManagementFactory;
import com.garletia.licm.impl.MuleLicenseKey;

import org.mule.runtime.module.reboot.MuleContainerBootstrap;

/**
 * Utilities to interact with a platform license.
 */
public class MuleLicenseUtils
{

    private static final String MULE_EE_LICENSE = "mule-ee";

    private MuleLicenseUtils()
    {
    }

    /**
     * Gets the current license installed. When the license check is bypassed, an evaluation license is returned if no valid
     * license is installed.
     *
     * @return the current license.
     * @throws NoValidLicenseFoundException if the license check is not bypassed and no valid license is installed
     */
    public static MuleLicense getLicense() throws NoValidLicenseFoundException {
        // The bypass flags are set by the license validation thread in the bootstrap, so the
        // result depends on whether that validation has already run.
        return MuleContainerBootstrap.isBypassLicenseCheck() ? getDefaultEvaluationLicense() : getInstalledLicense();
    }

    private static MuleLicense getInstalledLicense() throws NoValidLicenseFoundException {
        ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            // The license manager is created and looked up under this class's loader. Otherwise
            // the caller's context loader may not see the licensing classes.
            Thread.currentThread().setContextClassLoader(MuleLicenseUtils.class.getClassLoader());
            EnterpriseLicenseKey key = LicenseManagementFactory.getInstance().createLicenseManager(MULE_EE_LICENSE).validate(MULE_EE_LICENSE);
            return new MuleLicense(key);
        } catch (Exception e) {
            throw new NoValidLicenseFoundException("Invalid EE license");
        } finally {
            // The caller's context loader is restored on success and on failure, so this method
            // leaves the thread as it found it.
            Thread.currentThread().setContextClassLoader(currentClassLoader);
        }
    }

    /**
     * An installed valid license still wins. The evaluation key is built only when the installed
     * license cannot be validated.
     */
    private static MuleLicense getDefaultEvaluationLicense() {
        try {
            return getInstalledLicense();
        } catch (Exception e) {
            MuleLicenseKey key = new MuleLicenseKey();
            key.setEvaluation(true);
            return new MuleLicense(key);
        }
    }


}
