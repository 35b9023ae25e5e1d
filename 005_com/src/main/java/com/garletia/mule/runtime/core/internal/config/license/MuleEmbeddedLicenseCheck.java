package com.garletia.mule.runtime.core.internal.config.license;

import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import com.garletia.mule.runtime.core.api.license.MuleLicenseUtils;
import com.garletia.mule.runtime.core.api.license.NoValidLicenseFoundException;

import org.mule.runtime.api.exception.MuleRuntimeException;

/**
 * License check of the features embedded in the runtime: a feature that needs a license calls it before it loads.
 */
public class MuleEmbeddedLicenseCheck
{

    private MuleEmbeddedLicenseCheck()
    {
    }

    /**
     * @param classLoader the class loader of the feature that asks
     * @throws MuleRuntimeException when no valid license is installed and the license check is not bypassed
     */
    public static void checkLicense(ClassLoader classLoader)
    {
        ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
        try
        {
            // The license is looked up with the feature's loader as context loader, and restored afterwards.
            Thread.currentThread().setContextClassLoader(classLoader);
            MuleLicenseUtils.getLicense();
        }
        catch (NoValidLicenseFoundException e)
        {
            throw new MuleRuntimeException(createStaticMessage("A valid license is needed to use this feature: " + e.getMessage()), e);
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(currentClassLoader);
        }
    }
}
