/*
 * Wraps another ParameterModel and answers every interface read by forwarding it, so a subclass
 * overrides only the reads it changes. It inherits the rest unchanged, including the type, default
 * value, DSL configuration and value providers. The wrapped model stays reachable through
 * getDecorated, which lets a caller read past the decoration. Identity is the name alone: equals
 * and hashCode both use getName, so an override of getName changes how decorators compare and
 * hash.
 */
package org.mule.runtime.ast.internal.model;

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
import org.mule.runtime.api.meta.model.parameter.FieldValueProviderModel;
import org.mule.runtime.api.meta.model.parameter.ParameterModel;
import org.mule.runtime.api.meta.model.parameter.ParameterRole;
import org.mule.runtime.api.meta.model.parameter.ValueProviderModel;
import org.mule.runtime.api.meta.model.stereotype.StereotypeModel;

/**
 * Base for decorators of a {@link ParameterModel}: every read is forwarded to the decorated model, whose own values come
 * back as they are. Two decorators are equal when their parameters have the same name.
 */
public abstract class BaseParameterModelDecorator implements ParameterModel {

  /**
   * Set once by the constructor, and every forwarding read goes to it.
   */
  private final ParameterModel decorated;

  protected BaseParameterModelDecorator(ParameterModel decorated) {
    this.decorated = decorated;
  }

  /**
   * Returns the wrapped model field itself. Reads made on it bypass whatever the subclass
   * overrides.
   */
  public ParameterModel getDecorated() {
    return decorated;
  }

  @Override
  public String getName() {
    return decorated.getName();
  }

  @Override
  public String getDescription() {
    return decorated.getDescription();
  }

  @Override
  public Optional<DeprecationModel> getDeprecationModel() {
    return decorated.getDeprecationModel();
  }

  @Override
  public Optional<DisplayModel> getDisplayModel() {
    return decorated.getDisplayModel();
  }

  @Override
  public MetadataType getType() {
    return decorated.getType();
  }

  @Override
  public boolean hasDynamicType() {
    return decorated.hasDynamicType();
  }

  @Override
  public boolean isDeprecated() {
    return decorated.isDeprecated();
  }

  /**
   * Forwards the typed lookup to the wrapped model. A property added only by a subclass override
   * of getModelProperties is not found here unless the subclass also overrides this method.
   */
  @Override
  public <T extends ModelProperty> Optional<T> getModelProperty(Class<T> propertyType) {
    return decorated.getModelProperty(propertyType);
  }

  @Override
  public boolean isRequired() {
    return decorated.isRequired();
  }

  @Override
  public boolean isOverrideFromConfig() {
    return decorated.isOverrideFromConfig();
  }

  @Override
  public Set<ModelProperty> getModelProperties() {
    return decorated.getModelProperties();
  }

  @Override
  public ExpressionSupport getExpressionSupport() {
    return decorated.getExpressionSupport();
  }

  /**
   * Returns the wrapped model's default as it is. A subclass that changes isRequired or getType
   * leaves this default untouched unless it overrides this method too.
   */
  @Override
  public Object getDefaultValue() {
    return decorated.getDefaultValue();
  }

  @Override
  public ParameterDslConfiguration getDslConfiguration() {
    return decorated.getDslConfiguration();
  }

  @Override
  public ParameterRole getRole() {
    return decorated.getRole();
  }

  @Override
  public Optional<LayoutModel> getLayoutModel() {
    return decorated.getLayoutModel();
  }

  @Override
  public List<StereotypeModel> getAllowedStereotypes() {
    return decorated.getAllowedStereotypes();
  }

  @Override
  public Optional<ValueProviderModel> getValueProviderModel() {
    return decorated.getValueProviderModel();
  }

  @Override
  public List<FieldValueProviderModel> getFieldValueProviderModels() {
    return decorated.getFieldValueProviderModels();
  }

  @Override
  public boolean isComponentId() {
    return decorated.isComponentId();
  }

  @Override
  public Set<String> getSemanticTerms() {
    return decorated.getSemanticTerms();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // Instances of any subclass of this base compare by name. Other ParameterModel
    // implementations, the wrapped one included, are never equal to a decorator.
    if (!(obj instanceof BaseParameterModelDecorator)) {
      return false;
    }
    // Two decorators around parameters both named "timeout" are equal even when their types or
    // defaults differ. A null name on this side throws a NullPointerException.
    return getName().equals(((BaseParameterModelDecorator) obj).getName());
  }

  @Override
  public int hashCode() {
    // Matches equals, since equal names give equal hashes. This lets decorators work as keys in
    // hash sets and maps.
    return getName().hashCode();
  }
}
