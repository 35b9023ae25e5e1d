package org.mule.runtime.module.reboot.internal;

import org.mule.runtime.module.reboot.MuleContainerBootstrap;

/**
 * The container wrapper behind the license check: the container starts only once the license validation started by
 * {@link MuleContainerBootstrap} has succeeded.
 */
public class EEMuleContainerWrapper extends MuleContainerWrapper {

    @Override
    public Integer start(String[] args) {
        // Stops the process when the license is invalid.
        MuleContainerBootstrap.awaitLicenseValidation();
        return super.start(args);
    }

    @Override
    public int stop(int exitCode) {
        int code = super.stop(exitCode);
        MuleContainerBootstrap.dispose();
        return code;
    }
}
