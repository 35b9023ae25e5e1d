package com.garletia.mule.runtime.core.api.license;

import com.garletia.licm.EnterpriseLicenseKey;

/**
 * A platform license, as returned by {@link MuleLicenseUtils#getLicense()}.
 */
public class MuleLicense
{

    private final EnterpriseLicenseKey key;

    public MuleLicense(EnterpriseLicenseKey key)
    {
        this.key = key;
    }
}
