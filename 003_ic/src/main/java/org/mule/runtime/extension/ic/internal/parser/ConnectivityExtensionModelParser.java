/*
 * Describes a whole extension to the SDK from one serialized connector model. The connector name,
 * lowercased in the constructor, serves as the extension name, the XML prefix and the suffix of
 * the namespace. Category and vendor are read straight from the model. The only nested parser it
 * creates is a single configuration parser over the same connector model. Operation, source,
 * connection provider, function and error lists at this level are empty, as are exported, imported
 * and sub-type declarations.
 */
package org.mule.runtime.extension.ic.internal.parser;

import com.garletia.connectivity.mule.persistence.model.MuleConnectorSerializableModel;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.meta.Category;
import org.mule.runtime.api.meta.model.ExternalLibraryModel;
import org.mule.runtime.api.meta.model.ModelProperty;
import org.mule.runtime.api.meta.model.deprecated.DeprecationModel;
import org.mule.runtime.api.meta.model.notification.NotificationModel;
import org.mule.runtime.extension.api.loader.ExtensionDevelopmentFramework;
import org.mule.runtime.extension.api.loader.parser.ConfigurationModelParser;
import org.mule.runtime.extension.api.loader.parser.ConnectionProviderModelParser;
import org.mule.runtime.extension.api.loader.parser.ErrorModelParser;
import org.mule.runtime.extension.api.loader.parser.ExtensionModelParser;
import org.mule.runtime.extension.api.loader.parser.FunctionModelParser;
import org.mule.runtime.extension.api.loader.parser.LicenseModelParser;
import org.mule.runtime.extension.api.loader.parser.MinMuleVersionParser;
import org.mule.runtime.extension.api.loader.parser.OperationModelParser;
import org.mule.runtime.extension.api.loader.parser.SourceModelParser;
import org.mule.runtime.extension.api.loader.parser.XmlDslConfiguration;
import org.mule.runtime.extension.api.runtime.exception.SdkExceptionHandlerFactory;
import org.mule.runtime.extension.ic.internal.loader.ExtensionConstants;
import org.mule.sdk.api.artifact.lifecycle.ArtifactLifecycleListener;

/**
 * An `ExtensionModelParser` that returns the model of the
 * extension.
 */
public class ConnectivityExtensionModelParser implements ExtensionModelParser {

  private final MuleConnectorSerializableModel muleConnectorSerializableModel;
  private final String extensionName;

  public ConnectivityExtensionModelParser(MuleConnectorSerializableModel muleConnectorSerializableModel) {
    this.muleConnectorSerializableModel = muleConnectorSerializableModel;
    // Locale.ROOT keeps lowercasing independent of the default locale, so a name like "MyApi"
    // always becomes "myapi". The connector name must be non-null.
    this.extensionName = this.muleConnectorSerializableModel.getName().toLowerCase(Locale.ROOT);
  }

  @Override
  public String getName() {
    return extensionName;
  }

  @Override
  public Category getCategory() {
    return muleConnectorSerializableModel.getCategory();
  }

  @Override
  public String getVendor() {
    return muleConnectorSerializableModel.getVendor();
  }

  @Override
  public List<ConfigurationModelParser> getConfigurationParsers() {
    // Each call builds a new configuration parser over the whole connector model.
    return Collections.singletonList(new ConnectivityConfigurationModelParser(muleConnectorSerializableModel));
  }

  @Override
  public List<OperationModelParser> getOperationModelParsers() {
    return List.of();
  }

  @Override
  public List<SourceModelParser> getSourceModelParsers() {
    return List.of();
  }

  @Override
  public List<ConnectionProviderModelParser> getConnectionProviderModelParsers() {
    return List.of();
  }

  @Override
  public List<FunctionModelParser> getFunctionModelParsers() {
    return List.of();
  }

  @Override
  public List<ErrorModelParser> getErrorModelParsers() {
    return List.of();
  }

  @Override
  public LicenseModelParser getLicensingParser() {
    // Licensing is delegated to a parser created with both of its flags set to true.
    return new ConnectivityLicenseModelParser(true, true);
  }

  @Override
  public List<ExternalLibraryModel> getExternalLibraryModels() {
    return List.of();
  }

  @Override
  public Optional<SdkExceptionHandlerFactory> getExceptionHandlerFactory() {
    return Optional.empty();
  }

  @Override
  public Optional<DeprecationModel> getDeprecationModel() {
    return Optional.empty();
  }

  @Override
  public Optional<XmlDslConfiguration> getXmlDslConfiguration() {
    // For a connector named "MyApi" the XML prefix is "myapi", and the namespace is the constant
    // prefix followed by "myapi".
    return Optional.of(new XmlDslConfiguration(extensionName, ExtensionConstants.EXTENSION_NAMESPACE_PREFIX + extensionName));
  }

  @Override
  public List<MetadataType> getExportedTypes() {
    return List.of();
  }

  @Override
  public List<String> getExportedResources() {
    return List.of();
  }

  @Override
  public List<MetadataType> getImportedTypes() {
    return List.of();
  }

  @Override
  public List<String> getPrivilegedExportedArtifacts() {
    return List.of();
  }

  @Override
  public List<String> getPrivilegedExportedPackages() {
    return List.of();
  }

  @Override
  public Map<MetadataType, List<MetadataType>> getSubTypes() {
    return Map.of();
  }

  @Override
  public List<NotificationModel> getNotificationModels() {
    return List.of();
  }

  @Override
  public String getNamespace() {
    // Built from the same two pieces as the namespace in getXmlDslConfiguration, so the two always
    // agree.
    return ExtensionConstants.EXTENSION_NAMESPACE_PREFIX + extensionName;
  }

  @Override
  public Optional<MinMuleVersionParser> getResolvedMinMuleVersion() {
    return Optional.empty();
  }

  @Override
  public ExtensionDevelopmentFramework getDevelopmentFramework() {
    // Marks the extension as built with the IC SDK framework rather than another development
    // framework.
    return ExtensionDevelopmentFramework.IC_SDK;
  }

  @Override
  public Optional<Class<? extends ArtifactLifecycleListener>> getArtifactLifecycleListenerClass() {
    return Optional.empty();
  }

  @Override
  public Set<String> getSupportedJavaVersions() {
    // Declares support for Java 17 and 21 only.
    return Set.of("17","21");
  }

  @Override
  public List<ModelProperty> getAdditionalModelProperties() {
    return List.of();
  }

}
