package org.mule.runtime.module.observability.internal.configuration.tls;

/**
 * Refreshes an exporter's refreshable TLS context from the currently configured certificate material.
 */
@FunctionalInterface
public interface CertificateRefresher {

  /**
   * Refreshes the TLS context installed on the exporter in place.
   *
   * @throws Exception
   *           if the certificates (or any other referenced file) could not be loaded or refreshed
   */
  void refresh() throws Exception;
}
