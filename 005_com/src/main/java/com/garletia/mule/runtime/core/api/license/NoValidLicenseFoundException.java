package com.garletia.mule.runtime.core.api.license;

/**
 * Thrown when no valid license is installed and the license check is not bypassed.
 */
public class NoValidLicenseFoundException extends Exception
{

    private static final long serialVersionUID = 1L;

    public NoValidLicenseFoundException(String message)
    {
        super(message);
    }
}
