// Stand-in for the host extension API: the parser of one parameter.
package org.mule.runtime.extension.api.loader.parser;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.meta.model.ModelProperty;
import org.mule.runtime.api.meta.model.ParameterDslConfiguration;
import org.mule.runtime.api.meta.model.deprecated.DeprecationModel;
import org.mule.runtime.api.meta.model.display.DisplayModel;
import org.mule.runtime.api.meta.model.display.LayoutModel;
import org.mule.runtime.api.meta.model.parameter.ParameterRole;
import org.mule.runtime.api.meta.model.stereotype.StereotypeModel;
import org.mule.runtime.api.util.Pair;
import org.mule.runtime.extension.api.connectivity.oauth.OAuthParameterModelProperty;
import org.mule.runtime.extension.api.loader.parser.metadata.InputResolverModelParser;

public interface ParameterModelParser {

  String getName();

  String getDescription();

  MetadataType getType();

  boolean isRequired();

  Object getDefaultValue();

  ParameterRole getRole();

  ExpressionSupport getExpressionSupport();

  Optional<LayoutModel> getLayoutModel();

  Optional<ParameterDslConfiguration> getDslConfiguration();

  Optional<ValueProviderModelParser> getValueProviderModelParser();

  List<FieldValueProviderModelParser> getFieldValueProvidersModelParser();

  boolean isExcludedFromConnectivitySchema();

  boolean isConfigOverride();

  boolean isComponentId();

  Optional<DeprecationModel> getDeprecationModel();

  Optional<DisplayModel> getDisplayModel();

  Optional<OAuthParameterModelProperty> getOAuthParameterModelProperty();

  Optional<MinMuleVersionParser> getResolvedMinMuleVersion();

  Optional<InputResolverModelParser> getInputResolverModelParser();

  Optional<Pair<Integer, Boolean>> getMetadataKeyPart();

  List<ModelProperty> getAdditionalModelProperties();

  List<StereotypeModel> getAllowedStereotypes(StereotypeModelFactory stereotypeModelFactory);

  Set<String> getSemanticTerms();
}
