// Stand-in for the host extension API: the parser of one connection provider.
package org.mule.runtime.extension.api.loader.parser;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.mule.runtime.api.meta.model.ExternalLibraryModel;
import org.mule.runtime.api.meta.model.ModelProperty;
import org.mule.runtime.api.meta.model.connection.ConnectionManagementType;
import org.mule.runtime.api.meta.model.deprecated.DeprecationModel;
import org.mule.runtime.api.meta.model.display.DisplayModel;
import org.mule.runtime.api.meta.model.stereotype.StereotypeModel;
import org.mule.runtime.extension.api.connectivity.oauth.OAuthModelProperty;
import org.mule.runtime.extension.api.runtime.connectivity.ConnectionProviderFactory;

public interface ConnectionProviderModelParser {

  String getName();

  String getDescription();

  List<ParameterGroupModelParser> getParameterGroupModelParsers();

  List<ExternalLibraryModel> getExternalLibraryModels();

  ConnectionManagementType getConnectionManagementType();

  Optional<ConnectionProviderFactory<?>> getConnectionProviderFactory();

  boolean supportsConnectivityTesting();

  boolean supportsXa();

  boolean isExcludedFromConnectivitySchema();

  Optional<OAuthModelProperty> getOAuthModelProperty();

  List<ModelProperty> getAdditionalModelProperties();

  Optional<DeprecationModel> getDeprecationModel();

  Optional<DisplayModel> getDisplayModel();

  Optional<MinMuleVersionParser> getResolvedMinMuleVersion();

  Set<String> getSemanticTerms();

  Optional<StereotypeModel> getStereotype(StereotypeModelFactory factory);
}
