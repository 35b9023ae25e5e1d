package org.mule.runtime.module.observability.configuration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.mule.api.annotation.NoExtend;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.module.observability.configuration.anypoint.AnypointMetadataConfigurationResolver;
import org.mule.runtime.module.observability.configuration.tls.ObservabilityTlsHelper;

/**
 * Base class for configuring a signal exporter.
 */
@NoExtend
public class ObservabilitySignalExporterConfigurator {

  /**
   * The strategy property value must equal one of these three strings exactly, including case. Any
   * other value, or no value, ends in MuleRuntimeException.
   */
  public static final String CERTIFICATES_FILE_PATHS_TLS_STRATEGY = "CERTIFICATES_PATH";
  public static final String CERTIFICATES_BASE64_TLS_STRATEGY = "CERTIFICATES_BASE64";
  public static final String CERTIFICATES_KEYSTORE_TLS_STRATEGY = "CERTIFICATES_KEYSTORE";
  /**
   * Basic RFC 4648 decoder. Input with line breaks or characters outside the standard alphabet
   * throws IllegalArgumentException. One instance can be shared across threads.
   */
  public static final Base64.Decoder BASE64_DECODER = Base64.getDecoder();

  protected final ObservabilitySignalConfiguration configuration;

  /**
   * @param configuration used to retrieve the signal configuration.
   */
  protected ObservabilitySignalExporterConfigurator(ObservabilitySignalConfiguration configuration) {
    this.configuration = configuration;
  }

  /**
   * The constructor is protected, and this factory always builds the base class.
   */
  public static ObservabilitySignalExporterConfigurator forConfiguration(ObservabilitySignalConfiguration configuration) {
    return new ObservabilitySignalExporterConfigurator(configuration);
  }

  /**
   * Callers of this overload pass no SSL context configurer, so the CERTIFICATES_KEYSTORE strategy
   * fails for them with NullPointerException.
   */
  public ObservabilitySignalExporterConfigurator configureTlsCertificates(TlsConfigurationMapper tlsConfigurationMapper,
                                                                          TlsCertificatesConfigurer tlsCertificatesConfigurer)
      throws IOException {
    return configureTlsCertificates(tlsConfigurationMapper, tlsCertificatesConfigurer, null);
  }

  /**
   * Configures the TLS certificates for the signal exporter.
   *
   * @param tlsConfigurationMapper      the mapper to resolve the TLS configuration {@link TlsConfigurationMapper}
   * @param tlsCertificatesConfigurer   the configurer to apply the TLS certificates {@link TlsCertificatesConfigurer}
   * @param tlsSslContextConfigurer optional configurer to handle 'CERTIFICATES_KEYSTORE' strategy using an {@link javax.net.ssl.SSLContext}.
   * @return the current {@link ObservabilitySignalExporterConfigurator} instance for method chaining.
   * @throws IOException if an error occurs while reading the TLS certificates.
   */
  public ObservabilitySignalExporterConfigurator configureTlsCertificates(TlsConfigurationMapper tlsConfigurationMapper,
                                                                          TlsCertificatesConfigurer tlsCertificatesConfigurer,
                                                                          TlsSslContextConfigurer tlsSslContextConfigurer)
      throws IOException {

    // The mapper supplies the property name, and the value of that property selects the strategy.
    String configurationStrategy = configuration.getStringValue(tlsConfigurationMapper.getTlsStrategyConfigPropertyName());
    if (CERTIFICATES_FILE_PATHS_TLS_STRATEGY.equals(configurationStrategy)) {
      return configureFilePathsStrategy(tlsConfigurationMapper, tlsCertificatesConfigurer, tlsSslContextConfigurer);
    } else if (CERTIFICATES_BASE64_TLS_STRATEGY.equals(configurationStrategy)) {
      return configureTlsCertsByBase64(tlsConfigurationMapper, tlsCertificatesConfigurer);
    } else if (CERTIFICATES_KEYSTORE_TLS_STRATEGY.equals(configurationStrategy)) {
      // Fails before any keystore property is read when no configurer was given.
      Objects.requireNonNull(tlsSslContextConfigurer,
                             "The 'CERTIFICATES_KEYSTORE' TLS strategy is not supported for this signal.");
      return configureKeystoreStrategy(tlsConfigurationMapper, tlsSslContextConfigurer);
    }
    // Also reached for a null strategy, because equals on a constant never matches null. The
    // message includes the value.
    throw new MuleRuntimeException(I18nMessageFactory
        .createStaticMessage("Unrecognized TLS configuration strategy: %s", configurationStrategy));
  }

  /**
   * Configures the TLS certificates for the signal exporter using file paths.
   *
   * @param tlsConfigurationMapper    the mapper to resolve the TLS configuration {@link TlsConfigurationMapper}
   * @param tlsCertificatesConfigurer the configurer to apply the TLS certificates {@link TlsCertificatesConfigurer}
   * @return the current {@link ObservabilitySignalExporterConfigurator} instance for method chaining.
   * @throws IOException if an error occurs while reading the TLS certificates.
   */
  protected ObservabilitySignalExporterConfigurator configureFilePathsStrategy(TlsConfigurationMapper tlsConfigurationMapper,
                                                                               TlsCertificatesConfigurer tlsCertificatesConfigurer,
                                                                               TlsSslContextConfigurer tlsSslContextConfigurer)
      throws IOException {
    return configureTlsCertsByFiles(tlsConfigurationMapper, tlsCertificatesConfigurer);
  }

  /**
   * Configures the TLS keystore strategy for the signal exporter.
   */
  protected ObservabilitySignalExporterConfigurator configureKeystoreStrategy(TlsConfigurationMapper tlsConfigurationMapper,
                                                                              TlsSslContextConfigurer tlsSslContextConfigurer) {
    return configureTlsCertsByKeystore(tlsConfigurationMapper, tlsSslContextConfigurer);
  }

  /**
   * Configures Anypoint metadata for the signal exporter.
   *
   * @param anypointMetadataConfigurationMapper the mapper to resolve the Anypoint metadata configuration
   *        {@link AnypointMetadataConfigurationMapper}
   * @param anypointMetadataConfigurer          the configurer to apply the Anypoint metadata {@link AnypointMetadataConfigurer}
   * @return the current {@link ObservabilitySignalExporterConfigurator} instance for method chaining.
   */
  public ObservabilitySignalExporterConfigurator configureAnypointMetadata(AnypointMetadataConfigurationMapper anypointMetadataConfigurationMapper,
                                                                           AnypointMetadataConfigurer anypointMetadataConfigurer) {
    // A new resolver is built on each call, so system properties and environment variables are
    // read again every time. When the flag is false, the configurer is not called at all.
    if (configuration.getBooleanValue(anypointMetadataConfigurationMapper.getIsIncludeAnypointMetadataConfigPropertyName())) {
      anypointMetadataConfigurer.apply(new AnypointMetadataConfigurationResolver().resolveAnypointMetadata());
    }
    return this;
  }

  /**
   * Configures the TLS certificates for the signal exporter using Base64 encoded values.
   *
   * @param tlsConfigurationMapper    the mapper to resolve the TLS configuration {@link TlsConfigurationMapper}
   * @param tlsCertificatesConfigurer the configurer to apply the TLS certificates {@link TlsCertificatesConfigurer}
   * @return the current {@link ObservabilitySignalExporterConfigurator} instance for method chaining.
   */
  private ObservabilitySignalExporterConfigurator configureTlsCertsByBase64(TlsConfigurationMapper tlsConfigurationMapper,
                                                                            TlsCertificatesConfigurer tlsCertificatesConfigurer) {
    // These values are Base64 text, not paths, and each of the three is optional.
    String tlsCertBase64 = configuration.getStringValue(tlsConfigurationMapper.getCertBase64ConfigPropertyName());
    String tlsCertKeyBase64 = configuration.getStringValue(tlsConfigurationMapper.getCertKeyBase64ConfigPropertyName());
    String tlsCaBase64 = configuration.getStringValue(tlsConfigurationMapper.getCaBase64ConfigPropertyName());

    byte[] tlsCertBytes = null;
    byte[] tlsCertKeyBytes = null;
    byte[] tlsCaBytes = null;

    // The CA is handled on its own and may be passed with or without a client certificate.
    if (tlsCaBase64 != null) {
      tlsCaBytes = BASE64_DECODER.decode(tlsCaBase64);
    }

    // In case of one-way tls, certificate and certificate key won't be configured.
    if (tlsCertBase64 != null && tlsCertKeyBase64 != null) {
      // Certificate and key are decoded only as a pair. If just one is set, both reach the
      // configurer as null.
      tlsCertBytes = BASE64_DECODER.decode(tlsCertBase64);
      tlsCertKeyBytes = BASE64_DECODER.decode(tlsCertKeyBase64);
    }

    // Any or all of the three arrays may be null here.
    tlsCertificatesConfigurer.apply(tlsCaBytes, tlsCertBytes, tlsCertKeyBytes);
    return this;
  }


  /**
   * Configures the TLS certificates for the signal exporter using file paths.
   *
   * @param tlsConfigurationMapper    the mapper to resolve the TLS configuration {@link TlsConfigurationMapper}
   * @param tlsCertificatesConfigurer the configurer to apply the TLS certificates {@link TlsCertificatesConfigurer}
   * @return the current {@link ObservabilitySignalExporterConfigurator} instance for method chaining.
   * @throws IOException if an error occurs while reading the TLS certificates.
   */
  private ObservabilitySignalExporterConfigurator configureTlsCertsByFiles(TlsConfigurationMapper tlsConfigurationMapper,
                                                                           TlsCertificatesConfigurer tlsCertificatesConfigurer)
      throws IOException {
    // Same pairing rules as the Base64 variant. Relative paths resolve against the working
    // directory.
    String tlsCertPath = configuration.getStringValue(tlsConfigurationMapper.getCertFileConfigPropertyName());
    String tlsCertKeyPath = configuration.getStringValue(tlsConfigurationMapper.getCertKeyFilePathConfigPropertyName());
    String tlsCaPath = configuration.getStringValue(tlsConfigurationMapper.getCaFilePathConfigPropertyName());

    byte[] tlsCertBytes = null;
    byte[] tlsCertKeyBytes = null;
    byte[] tlsCaBytes = null;

    if (tlsCaPath != null) {
      // A missing or unreadable file propagates as IOException before the configurer is called.
      tlsCaBytes = Files.readAllBytes(Paths.get(tlsCaPath));
    }

    // In case of one-way tls, certificate and certificate key won't be configured.
    if (tlsCertPath != null && tlsCertKeyPath != null) {
      // Both files are read only when both paths are set, and a lone path is ignored.
      tlsCertBytes = Files.readAllBytes(Paths.get(tlsCertPath));
      tlsCertKeyBytes = Files.readAllBytes(Paths.get(tlsCertKeyPath));
    }

    tlsCertificatesConfigurer.apply(tlsCaBytes, tlsCertBytes, tlsCertKeyBytes);
    return this;
  }

  private ObservabilitySignalExporterConfigurator configureTlsCertsByKeystore(TlsConfigurationMapper configurationMapper,
                                                                              TlsSslContextConfigurer tlsSslContextConfigurer) {

    // The names of these properties come from mapper defaults that return null unless overridden.
    String keyStoreLocation = configuration.getStringValue(configurationMapper.getKeyStoreLocationConfigPropertyName());
    String keyStorePassword = configuration.getStringValue(configurationMapper.getKeyStorePasswordConfigPropertyName());
    String keyStoreType = configuration.getStringValue(configurationMapper.getKeyStoreTypeConfigPropertyName());
    String keyStoreAlias = configuration.getStringValue(configurationMapper.getKeyStoreAliasConfigPropertyName());
    String keyStoreKeyPassword = configuration.getStringValue(configurationMapper.getKeyStoreKeyPasswordConfigPropertyName());

    String trustStoreLocation = configuration.getStringValue(configurationMapper.getTrustStoreLocationConfigPropertyName());
    String trustStorePassword = configuration.getStringValue(configurationMapper.getTrustStorePasswordConfigPropertyName());
    String trustStoreType = configuration.getStringValue(configurationMapper.getTrustStoreTypeConfigPropertyName());

    // All values, null ones included, go to the helper, which builds the SSLContext and the trust
    // manager.
    ObservabilityTlsHelper.TlsMaterial material = ObservabilityTlsHelper
        .buildKeystoreTlsMaterial(new ObservabilityTlsHelper.KeyStoreSettings(keyStoreLocation,
                                                                              keyStorePassword,
                                                                              keyStoreType,
                                                                              keyStoreAlias,
                                                                              keyStoreKeyPassword),
                                  new ObservabilityTlsHelper.TrustStoreSettings(trustStoreLocation, trustStorePassword,
                                                                                trustStoreType));

    // The context and trust manager from the same material are passed together.
    tlsSslContextConfigurer.apply(material.sslContext(), material.trustManager());
    return this;
  }

  /**
   * Maps each TLS setting to the name of the configuration property that holds it. The getters
   * return names, not values.
   */
  public interface TlsConfigurationMapper {

    /**
     * Rotation id returned by getUnnamedExporterRotationId unless that method is overridden.
     */
    String DEFAULT_UNNAMED_EXPORTER_ROTATION_ID = "mule-default-observability-exporter";

    String getTlsStrategyConfigPropertyName();

    String getCaFilePathConfigPropertyName();

    String getCertFileConfigPropertyName();

    String getCertKeyFilePathConfigPropertyName();

    String getCaBase64ConfigPropertyName();

    String getCertBase64ConfigPropertyName();

    String getCertKeyBase64ConfigPropertyName();

    /**
     * Keystore and truststore names are read only by the CERTIFICATES_KEYSTORE strategy, so
     * mappers for signals without it can keep these null defaults.
     */
    default String getKeyStoreLocationConfigPropertyName() {
      return null;
    }

    default String getKeyStorePasswordConfigPropertyName() {
      return null;
    }

    default String getKeyStoreTypeConfigPropertyName() {
      return null;
    }

    default String getKeyStoreAliasConfigPropertyName() {
      return null;
    }

    default String getKeyStoreKeyPasswordConfigPropertyName() {
      return null;
    }

    default String getTrustStoreLocationConfigPropertyName() {
      return null;
    }

    default String getTrustStorePasswordConfigPropertyName() {
      return null;
    }

    default String getTrustStoreTypeConfigPropertyName() {
      return null;
    }

    /**
     * Null by default. getUnnamedExporterRotationId covers the case with no id.
     */
    default String getTlsConfigurationId() {
      return null;
    }

    /**
     * The rotation id to be used when there's no tls config id in a configuration.
     *
     * @return the default rotation id to be used
     */
    default String getUnnamedExporterRotationId() {
      return DEFAULT_UNNAMED_EXPORTER_ROTATION_ID;
    }
  }

  /**
   * Receives raw bytes: file contents for CERTIFICATES_PATH, decoded bytes for
   * CERTIFICATES_BASE64. Certificate and key are either both null or both set, and the CA may be
   * null independently.
   */
  @FunctionalInterface
  public interface TlsCertificatesConfigurer {

    /**
     * Configures the TLS certificates for the signal exporter.
     *
     * @param trustCertificates the trusted certificates (CA) as a byte array.
     * @param userCertificate   the user certificate as a byte array.
     * @param userPrivateKey    the user private key as a byte array.
     */
    void apply(byte[] trustCertificates, byte[] userCertificate, byte[] userPrivateKey);
  }

  /**
   * Used only by the CERTIFICATES_KEYSTORE strategy.
   */
  @FunctionalInterface
  public interface TlsSslContextConfigurer {

    /**
     * Configures the TLS SSL context for the signal exporter.
     *
     * @param sslContext   the SSL context for the signal exporter.
     * @param trustManager the trust manager for the SSL context.
     */
    void apply(SSLContext sslContext, X509TrustManager trustManager);
  }

  public interface AnypointMetadataConfigurationMapper {

    String getIsIncludeAnypointMetadataConfigPropertyName();
  }

  /**
   * Receives a fresh HashMap that may be empty. Each resolved value appears under both its short
   * key and its dotted key.
   */
  @FunctionalInterface
  public interface AnypointMetadataConfigurer {

    /**
     * Configures the Anypoint metadata for the signal exporter.
     *
     * @param globalConfigs the global configurations for Anypoint metadata.
     */
    void apply(Map<String, String> globalConfigs);
  }
}
