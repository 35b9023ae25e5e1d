/*
 * Default answers for a parameter parser: a null default value, every optional aspect empty, every
 * list or set empty and every flag false. An implementor such as ProxyParser supplies the core
 * details itself (name, description, type, requirement, role, expression support) and overrides
 * only what differs.
 */
package org.mule.runtime.extension.ic.internal.parser;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.mule.runtime.api.meta.model.ModelProperty;
import org.mule.runtime.api.meta.model.ParameterDslConfiguration;
import org.mule.runtime.api.meta.model.deprecated.DeprecationModel;
import org.mule.runtime.api.meta.model.display.DisplayModel;
import org.mule.runtime.api.meta.model.display.LayoutModel;
import org.mule.runtime.api.meta.model.stereotype.StereotypeModel;
import org.mule.runtime.api.util.Pair;
import org.mule.runtime.extension.api.connectivity.oauth.OAuthParameterModelProperty;
import org.mule.runtime.extension.api.loader.parser.FieldValueProviderModelParser;
import org.mule.runtime.extension.api.loader.parser.MinMuleVersionParser;
import org.mule.runtime.extension.api.loader.parser.ParameterModelParser;
import org.mule.runtime.extension.api.loader.parser.StereotypeModelFactory;
import org.mule.runtime.extension.api.loader.parser.ValueProviderModelParser;
import org.mule.runtime.extension.api.loader.parser.metadata.InputResolverModelParser;

public interface ParameterModelParserWithDefaults extends ParameterModelParser {

  /**
   * Null means the parameter has no default value.
   */
  default Object getDefaultValue() {
    return null;
  }

  default Optional<LayoutModel> getLayoutModel() {
    return Optional.empty();
  }

  @Override
  default Optional<ParameterDslConfiguration> getDslConfiguration() {
    return Optional.empty();
  }

  /**
   * No value provider by default; a parameter that offers selectable values has to override this.
   */
  @Override
  default Optional<ValueProviderModelParser> getValueProviderModelParser() {
    return Optional.empty();
  }

  @Override
  default List<FieldValueProviderModelParser> getFieldValueProvidersModelParser() {
    return List.of();
  }

  /**
   * Parameters stay in the connectivity schema unless an implementor overrides this.
   */
  @Override
  default boolean isExcludedFromConnectivitySchema() {
    return false;
  }

  /**
   * By default a parameter is neither a config override nor a component id.
   */
  @Override
  default boolean isConfigOverride() {
    return false;
  }

  @Override
  default boolean isComponentId() {
    return false;
  }

  @Override
  default Optional<DeprecationModel> getDeprecationModel() {
    return Optional.empty();
  }

  @Override
  default Optional<DisplayModel> getDisplayModel() {
    return Optional.empty();
  }

  @Override
  default Optional<OAuthParameterModelProperty> getOAuthParameterModelProperty() {
    return Optional.empty();
  }

  @Override
  default Optional<MinMuleVersionParser> getResolvedMinMuleVersion() {
    return Optional.empty();
  }

  /**
   * No input resolver, so nothing resolves this parameter's type dynamically.
   */
  @Override
  default Optional<InputResolverModelParser> getInputResolverModelParser() {
    return Optional.empty();
  }

  /**
   * An empty result means the parameter is not part of a metadata key.
   */
  @Override
  default Optional<Pair<Integer, Boolean>> getMetadataKeyPart() {
    return Optional.empty();
  }

  @Override
  default List<ModelProperty> getAdditionalModelProperties() {
    return List.of();
  }

  /**
   * No allowed stereotypes, and the given factory is not used.
   */
  @Override
  default List<StereotypeModel> getAllowedStereotypes(StereotypeModelFactory stereotypeModelFactory) {
    return List.of();
  }

  @Override
  default Set<String> getSemanticTerms() {
    return Set.of();
  }
}
