// Stand-in for the host extension API: the root parser of an extension.
package org.mule.runtime.extension.api.loader.parser;

import java.util.List;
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
import org.mule.runtime.extension.api.runtime.exception.SdkExceptionHandlerFactory;
import org.mule.sdk.api.artifact.lifecycle.ArtifactLifecycleListener;

public interface ExtensionModelParser {

  String getName();

  Category getCategory();

  String getVendor();

  List<ConfigurationModelParser> getConfigurationParsers();

  List<OperationModelParser> getOperationModelParsers();

  List<SourceModelParser> getSourceModelParsers();

  List<ConnectionProviderModelParser> getConnectionProviderModelParsers();

  List<FunctionModelParser> getFunctionModelParsers();

  List<ErrorModelParser> getErrorModelParsers();

  LicenseModelParser getLicensingParser();

  List<ExternalLibraryModel> getExternalLibraryModels();

  Optional<SdkExceptionHandlerFactory> getExceptionHandlerFactory();

  Optional<DeprecationModel> getDeprecationModel();

  Optional<XmlDslConfiguration> getXmlDslConfiguration();

  List<MetadataType> getExportedTypes();

  List<String> getExportedResources();

  List<MetadataType> getImportedTypes();

  List<String> getPrivilegedExportedArtifacts();

  List<String> getPrivilegedExportedPackages();

  Map<MetadataType, List<MetadataType>> getSubTypes();

  List<NotificationModel> getNotificationModels();

  String getNamespace();

  Optional<MinMuleVersionParser> getResolvedMinMuleVersion();

  ExtensionDevelopmentFramework getDevelopmentFramework();

  Optional<Class<? extends ArtifactLifecycleListener>> getArtifactLifecycleListenerClass();

  Set<String> getSupportedJavaVersions();

  List<ModelProperty> getAdditionalModelProperties();
}
