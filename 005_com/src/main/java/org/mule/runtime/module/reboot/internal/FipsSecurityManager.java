package org.mule.runtime.module.reboot.internal;

import java.security.Provider;
import java.security.Security;

/**
 * FIPS mode of the container. It is enabled by the system property {@value #FIPS_ENABLED_PROPERTY}; configuring it puts the
 * security provider named by {@value #FIPS_PROVIDER_PROPERTY} (a {@link Provider} class) first in the JVM's provider list.
 */
public class FipsSecurityManager {

    public static final String FIPS_ENABLED_PROPERTY = "mule.fips.enabled";
    public static final String FIPS_PROVIDER_PROPERTY = "mule.fips.provider";

    public boolean isFipsEnabled() {
        return Boolean.getBoolean(FIPS_ENABLED_PROPERTY);
    }

    public void configureFips() throws Exception {
        String providerClass = System.getProperty(FIPS_PROVIDER_PROPERTY);
        if (providerClass == null || providerClass.trim().isEmpty()) {
            throw new IllegalStateException("No FIPS security provider set in " + FIPS_PROVIDER_PROPERTY);
        }
        Provider provider = (Provider) Class.forName(providerClass.trim()).getDeclaredConstructor().newInstance();
        Security.removeProvider(provider.getName());
        Security.insertProviderAt(provider, 1);
    }
}
