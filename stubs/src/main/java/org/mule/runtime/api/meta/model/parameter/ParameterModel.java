// Stand-in for the host extension model: a parameter of a component.
package org.mule.runtime.api.meta.model.parameter;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.meta.model.EnrichableModel;
import org.mule.runtime.api.meta.model.ParameterDslConfiguration;
import org.mule.runtime.api.meta.model.deprecated.DeprecationModel;
import org.mule.runtime.api.meta.model.display.DisplayModel;
import org.mule.runtime.api.meta.model.display.LayoutModel;
import org.mule.runtime.api.meta.model.stereotype.StereotypeModel;

public interface ParameterModel extends EnrichableModel {

  String getName();

  String getDescription();

  MetadataType getType();

  boolean hasDynamicType();

  boolean isRequired();

  boolean isOverrideFromConfig();

  ExpressionSupport getExpressionSupport();

  Object getDefaultValue();

  ParameterDslConfiguration getDslConfiguration();

  ParameterRole getRole();

  Optional<LayoutModel> getLayoutModel();

  Optional<DisplayModel> getDisplayModel();

  Optional<DeprecationModel> getDeprecationModel();

  boolean isDeprecated();

  List<StereotypeModel> getAllowedStereotypes();

  Optional<ValueProviderModel> getValueProviderModel();

  List<FieldValueProviderModel> getFieldValueProviderModels();

  boolean isComponentId();

  Set<String> getSemanticTerms();
}
