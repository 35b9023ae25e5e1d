/*
 * Maps each TLS setting of one exporter to its configuration property name by appending a fixed
 * suffix to the record's prefix. This lets several exporters share the mapper type while each
 * reads its own keys. Every getter is a plain string concatenation with no validation, so a null
 * prefix yields names starting with "null".
 */
package org.mule.runtime.module.observability.configuration.tls;

import org.mule.runtime.module.observability.configuration.ObservabilitySignalExporterConfigurator.TlsConfigurationMapper;

/**
 * The TLS keys of an exporter under its prefix (for example {@code mule.openTelemetry.meter.exporter}):
 * {@code .tls.certificatesStrategy}, the PEM locations and Base64 values, the key and trust stores, and {@code .name} as
 * the rotation id.
 */
public record PrefixedTlsConfigurationMapper(String prefix) implements TlsConfigurationMapper {

  @Override
  public String getTlsStrategyConfigPropertyName() {
    // With prefix "otel.trace" this gives "otel.trace.tls.certificatesStrategy". Each suffix
    // brings its own leading dot and nothing else is inserted, so a prefix ending in a dot would
    // produce a doubled dot.
    return prefix + ".tls.certificatesStrategy";
  }

  @Override
  public String getCaFilePathConfigPropertyName() {
    return prefix + ".tls.caFileLocation";
  }

  @Override
  public String getCertFileConfigPropertyName() {
    return prefix + ".tls.certFileLocation";
  }

  @Override
  public String getCertKeyFilePathConfigPropertyName() {
    return prefix + ".tls.keyFileLocation";
  }

  @Override
  public String getCaBase64ConfigPropertyName() {
    return prefix + ".tls.caBase64";
  }

  @Override
  public String getCertBase64ConfigPropertyName() {
    return prefix + ".tls.certBase64";
  }

  @Override
  public String getCertKeyBase64ConfigPropertyName() {
    return prefix + ".tls.keyBase64";
  }

  @Override
  public String getKeyStoreLocationConfigPropertyName() {
    return prefix + ".tls.keyStoreLocation";
  }

  @Override
  public String getKeyStorePasswordConfigPropertyName() {
    return prefix + ".tls.keyStorePassword";
  }

  @Override
  public String getKeyStoreTypeConfigPropertyName() {
    return prefix + ".tls.keyStoreType";
  }

  @Override
  public String getKeyStoreAliasConfigPropertyName() {
    return prefix + ".tls.keyStoreAlias";
  }

  @Override
  public String getKeyStoreKeyPasswordConfigPropertyName() {
    return prefix + ".tls.keyStoreKeyPassword";
  }

  @Override
  public String getTrustStoreLocationConfigPropertyName() {
    return prefix + ".tls.trustStoreLocation";
  }

  @Override
  public String getTrustStorePasswordConfigPropertyName() {
    return prefix + ".tls.trustStorePassword";
  }

  @Override
  public String getTrustStoreTypeConfigPropertyName() {
    return prefix + ".tls.trustStoreType";
  }

  @Override
  public String getTlsConfigurationId() {
    // Unlike the other keys, this one sits directly under the prefix and outside the ".tls" group,
    // e.g. "otel.trace.name".
    return prefix + ".name";
  }
}
