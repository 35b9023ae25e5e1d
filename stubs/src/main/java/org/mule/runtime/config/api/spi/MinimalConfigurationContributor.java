// Stand-in for the host's SPI of contributors of objects to each application's registry (found through ServiceLoader).
package org.mule.runtime.config.api.spi;

public interface MinimalConfigurationContributor {

  void contribute(MinimalConfigurationContext context) throws Exception;
}
