package org.mule.runtime.module.observability.internal.configuration.tls;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * Manages certificate rotation for TLS-configured exporters: tracks which exporter is registered and on which certificate
 * files.
 */
public interface CertificateRotationManager {

  /**
   * @return {@code true} when certificate rotation is enabled and available, so certificate files reload on rotation
   *         without a restart.
   */
  boolean isCertificateRotationActive();

  /**
   * Registers (or replaces) certificate rotation for one TLS-configured exporter. {@code refresher} rebuilds the
   * exporter's refreshable TLS context from the currently configured material and is called whenever any of
   * {@code files} changes.
   *
   * @param tlsConfigurationId
   *           id of the owning TLS configuration, used as the registration key.
   * @param files
   *           the certificate/key/trust files to watch for rotation.
   * @param refresher
   *           rebuilds the exporter's refreshable TLS context.
   */
  void register(String tlsConfigurationId, List<File> files, CertificateRefresher refresher);

  /**
   * Drops the certificate-rotation registration of every exporter whose TLS configuration id is absent in
   * {@code liveIds}.
   */
  void retainRegistrations(Set<String> liveIds);
}
