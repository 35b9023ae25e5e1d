/*
 * Picks, per TLS strategy, between the superclass setup and a refreshable one. When rotation is
 * active, the file-path and keystore strategies read the configured material, build a
 * RefreshableTlsContext, install its SSL context and trust manager through the supplied
 * configurer, then register a refresher for that same context and the files to watch under a TLS
 * configuration id. The CertificateRotationManager decides whether rotation is active and owns the
 * registrations; this class only produces the context, the refresher and the watched file list.
 * Otherwise both strategies fall through to the superclass.
 */
package org.mule.runtime.module.observability.internal.configuration.tls;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.mule.runtime.api.tls.RefreshableTlsContext;
import org.mule.runtime.module.observability.configuration.ObservabilitySignalConfiguration;
import org.mule.runtime.module.observability.configuration.ObservabilitySignalExporterConfigurator;
import org.mule.runtime.module.observability.configuration.tls.ObservabilityTlsHelper;

/**
 * An {@link ObservabilitySignalExporterConfigurator} which, when certificate rotation is active, builds the exporter's TLS
 * context from refreshable certificate material and hands a {@link CertificateRefresher} to the
 * {@link CertificateRotationManager}, so rotated certificate/key/trust files are hot-reloaded without a runtime restart.
 *
 * <p>When rotation is not active it delegates to the plain, non-rotating base behavior.
 */
public class RotatingObservabilitySignalExporterConfigurator extends ObservabilitySignalExporterConfigurator {

  /**
   * May be null; rotationActive then reports false, so registerCertificateRotation is only reached
   * when this is non-null.
   */
  private final CertificateRotationManager certificateRotationManager;

  protected RotatingObservabilitySignalExporterConfigurator(
                                                            ObservabilitySignalConfiguration observabilitySignalConfiguration,
                                                            CertificateRotationManager certificateRotationManager) {
    super(observabilitySignalConfiguration);
    this.certificateRotationManager = certificateRotationManager;
  }

  /**
   * The registrar becomes the rotation manager and may be null, which keeps every strategy on the
   * superclass path.
   */
  public static ObservabilitySignalExporterConfigurator forConfiguration(ObservabilitySignalConfiguration configuration,
                                                                        CertificateRotationManager registrar) {
    return new RotatingObservabilitySignalExporterConfigurator(configuration, registrar);
  }

  @Override
  protected ObservabilitySignalExporterConfigurator configureFilePathsStrategy(TlsConfigurationMapper tlsConfigurationMapper,
                                                                               TlsCertificatesConfigurer tlsCertificatesConfigurer,
                                                                               TlsSslContextConfigurer tlsSslContextConfigurer)
      throws IOException {
    // Rotation state is queried on every call rather than cached; tlsCertificatesConfigurer is
    // only needed on the superclass path.
    if (rotationActive(tlsSslContextConfigurer)) {
      return configureTlsCertsByFilesRefreshable(tlsConfigurationMapper, tlsSslContextConfigurer);
    }
    return super.configureFilePathsStrategy(tlsConfigurationMapper, tlsCertificatesConfigurer, tlsSslContextConfigurer);
  }

  @Override
  protected ObservabilitySignalExporterConfigurator configureKeystoreStrategy(TlsConfigurationMapper tlsConfigurationMapper,
                                                                              TlsSslContextConfigurer tlsSslContextConfigurer) {
    if (rotationActive(tlsSslContextConfigurer)) {
      // Same rule as the file-path strategy: refreshable only with a configurer and an active
      // manager.
      return configureTlsCertsByKeystoreRefreshable(tlsConfigurationMapper, tlsSslContextConfigurer);
    }
    return super.configureKeystoreStrategy(tlsConfigurationMapper, tlsSslContextConfigurer);
  }

  /**
   * Rotation plumbing is only used when the exporter has an SSL context configurer and the
   * {@link CertificateRotationManager} reports rotation as active.
   */
  private boolean rotationActive(TlsSslContextConfigurer tlsSslContextConfigurer) {
    return tlsSslContextConfigurer != null
        && certificateRotationManager != null
        && certificateRotationManager.isCertificateRotationActive();
  }

  private ObservabilitySignalExporterConfigurator configureTlsCertsByFilesRefreshable(
                                                                                     TlsConfigurationMapper tlsConfigurationMapper,
                                                                                     TlsSslContextConfigurer tlsSslContextConfigurer)
      throws IOException {
    // Any of the three values may be null when its property is unset; the CA and the client
    // identity are handled independently below.
    final var tlsCertPath = this.configuration.getStringValue(tlsConfigurationMapper.getCertFileConfigPropertyName());
    final var tlsCertKeyPath = this.configuration.getStringValue(tlsConfigurationMapper.getCertKeyFilePathConfigPropertyName());
    final var tlsCaPath = this.configuration.getStringValue(tlsConfigurationMapper.getCaFilePathConfigPropertyName());

    final Path caPath = tlsCaPath != null ? Paths.get(tlsCaPath) : null;
    // Client identity needs both certificate and key: with only the certificate set, both paths
    // stay null, so neither file is read or watched and only the CA, if any, is used.
    final var hasClientIdentity = tlsCertPath != null && tlsCertKeyPath != null;
    final Path certPath = hasClientIdentity ? Paths.get(tlsCertPath) : null;
    final Path certKeyPath = hasClientIdentity ? Paths.get(tlsCertKeyPath) : null;

    // Each present file is read once now; a missing or unreadable file throws IOException out of
    // this method, so no context is installed and nothing is registered.
    RefreshableTlsContext context = ObservabilityTlsHelper.buildRefreshablePemTlsContext(
                                                                                         readBytesOrNull(caPath),
                                                                                         readBytesOrNull(certPath),
                                                                                         readBytesOrNull(certKeyPath));
    // Installed before registration, so the exporter has working TLS even when no registration
    // follows.
    tlsSslContextConfigurer.apply(context.getSslContext(), context.getTrustManager());

    // Captures the paths, not the bytes: each call rereads the files and refreshes the same
    // context object installed above. An IOException here propagates out of refresh().
    CertificateRefresher refresher = () -> ObservabilityTlsHelper.refreshRefreshablePemTlsContext(context,
                                                                                                  readBytesOrNull(caPath),
                                                                                                  readBytesOrNull(certPath),
                                                                                                  readBytesOrNull(certKeyPath));
    // Watches exactly the files read above, in CA, certificate, key order; a CA-only setup yields
    // a one-element list.
    registerCertificateRotation(tlsConfigurationMapper, watchedFiles(caPath, certPath, certKeyPath), refresher);
    return this;
  }

  private ObservabilitySignalExporterConfigurator configureTlsCertsByKeystoreRefreshable(
                                                                                         TlsConfigurationMapper tlsConfigurationMapper,
                                                                                         TlsSslContextConfigurer tlsSslContextConfigurer) {
    // These values are read once; the settings objects built from them are passed unchanged on
    // every refresh, so later changes to locations or passwords do not reach the refresher.
    final var keyStoreLocation = this.configuration.getStringValue(tlsConfigurationMapper.getKeyStoreLocationConfigPropertyName());
    final var keyStorePassword = this.configuration.getStringValue(tlsConfigurationMapper.getKeyStorePasswordConfigPropertyName());
    final var keyStoreType = this.configuration.getStringValue(tlsConfigurationMapper.getKeyStoreTypeConfigPropertyName());
    final var keyStoreAlias = this.configuration.getStringValue(tlsConfigurationMapper.getKeyStoreAliasConfigPropertyName());
    final var keyStoreKeyPassword =
        this.configuration.getStringValue(tlsConfigurationMapper.getKeyStoreKeyPasswordConfigPropertyName());

    final var trustStoreLocation =
        this.configuration.getStringValue(tlsConfigurationMapper.getTrustStoreLocationConfigPropertyName());
    final var trustStorePassword =
        this.configuration.getStringValue(tlsConfigurationMapper.getTrustStorePasswordConfigPropertyName());
    final var trustStoreType = this.configuration.getStringValue(tlsConfigurationMapper.getTrustStoreTypeConfigPropertyName());

    var keyStore = new ObservabilityTlsHelper.KeyStoreSettings(keyStoreLocation, keyStorePassword, keyStoreType, keyStoreAlias,
                                                               keyStoreKeyPassword);
    var trustStore = new ObservabilityTlsHelper.TrustStoreSettings(trustStoreLocation, trustStorePassword, trustStoreType);

    // Unlike the file-path strategy this declares no checked exception; loading the stores is left
    // to ObservabilityTlsHelper.
    RefreshableTlsContext context = ObservabilityTlsHelper.buildRefreshableKeystoreTlsMaterial(keyStore, trustStore);
    tlsSslContextConfigurer.apply(context.getSslContext(), context.getTrustManager());

    CertificateRefresher refresher =
        () -> ObservabilityTlsHelper.refreshRefreshableKeystoreTlsMaterial(context, keyStore, trustStore);
    // Only the keystore and trust-store locations are watched; a null location adds no file, and
    // with both null nothing is registered.
    registerCertificateRotation(tlsConfigurationMapper,
                                watchedFiles(keyStoreLocation != null ? Paths.get(keyStoreLocation) : null,
                                             trustStoreLocation != null ? Paths.get(trustStoreLocation) : null),
                                refresher);
    return this;
  }

  private void registerCertificateRotation(TlsConfigurationMapper tlsConfigurationMapper, List<File> files,
                                           CertificateRefresher refresher) {
    // With no file to watch, the context built above stays as it is.
    if (files.isEmpty()) {
      return;
    }
    // Reusing an id replaces that id's earlier registration, as the manager's contract states.
    certificateRotationManager.register(getTlsConfigurationId(tlsConfigurationMapper), files, refresher);
  }

  private static byte[] readBytesOrNull(Path path) throws IOException {
    // Null bytes are how an unconfigured part is passed to the helper.
    return path != null ? Files.readAllBytes(path) : null;
  }

  /**
   * The configured TLS configuration id (used as the rotation registration key), or the mapper's id for an unnamed
   * exporter when none is configured.
   */
  private String getTlsConfigurationId(TlsConfigurationMapper tlsConfigurationMapper) {
    // The mapper gives a property name, not the id; the id is that property's configured value.
    final var exporterNamePropertyName = tlsConfigurationMapper.getTlsConfigurationId();
    final var exporterName = exporterNamePropertyName != null ? this.configuration.getStringValue(exporterNamePropertyName)
        : null;
    // A null or empty value falls back to the unnamed-exporter id: a property set to "" still
    // yields getUnnamedExporterRotationId(). Exporters sharing that fallback share one key, so the
    // later registration replaces the earlier one.
    return exporterName != null && !exporterName.isEmpty() ? exporterName : tlsConfigurationMapper.getUnnamedExporterRotationId();
  }

  private static List<File> watchedFiles(Path... paths) {
    // Keeps argument order and drops null paths, so the list may be empty but holds no null.
    List<File> files = new ArrayList<>(paths.length);
    for (Path path : paths) {
      if (path != null) {
        files.add(path.toFile());
      }
    }
    return files;
  }
}
