package org.mule.runtime.module.reboot.api;

import java.net.URL;

/**
 * Helpers for the container bootstrap.
 */
public class MuleContainerBootstrapUtils {

    private MuleContainerBootstrapUtils() {
    }

    /**
     * Finds a resource through the calling class's loader, then through the thread's context loader.
     *
     * @return the resource, or null when neither loader has it
     */
    public static URL getResource(String path, Class<?> callingClass) {
        URL url = null;
        ClassLoader classLoader = callingClass.getClassLoader();
        if (classLoader != null) {
            url = classLoader.getResource(path);
        }
        if (url == null && Thread.currentThread().getContextClassLoader() != null) {
            url = Thread.currentThread().getContextClassLoader().getResource(path);
        }
        return url;
    }
}
