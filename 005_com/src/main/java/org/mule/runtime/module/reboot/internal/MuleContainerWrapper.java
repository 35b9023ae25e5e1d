package org.mule.runtime.module.reboot.internal;

import org.mule.runtime.module.launcher.MuleContainer;
import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

/**
 * The service wrapper's listener: starts the container with the remaining command line arguments and stops it when the
 * wrapper stops.
 */
public class MuleContainerWrapper implements WrapperListener {

    private MuleContainer container;

    @Override
    public Integer start(String[] args) {
        try {
            container = new MuleContainer(args);
            container.start();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
    }

    @Override
    public int stop(int exitCode) {
        if (container != null) {
            container.stop();
            container = null;
        }
        return exitCode;
    }

    @Override
    public void controlEvent(int event) {
        // Without the native wrapper nothing else handles console events, so they stop the container.
        if (!WrapperManager.isControlledByNativeWrapper()) {
            WrapperManager.stop(0);
        }
    }
}
