/*
 * Wraps another ParameterGroupModel and answers every interface read by handing it to the wrapped
 * group, so a subclass overrides only the reads it wants to change. Identity is the name alone:
 * equals and hashCode both go through getName. A subclass may override getName, and then
 * comparison and hashing follow the overriding name, not the wrapped one.
 */
package org.mule.runtime.ast.internal.model;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.mule.runtime.api.meta.model.ModelProperty;
import org.mule.runtime.api.meta.model.display.DisplayModel;
import org.mule.runtime.api.meta.model.display.LayoutModel;
import org.mule.runtime.api.meta.model.parameter.ExclusiveParametersModel;
import org.mule.runtime.api.meta.model.parameter.ParameterGroupModel;
import org.mule.runtime.api.meta.model.parameter.ParameterModel;

/**
 * Base for decorators of a {@link ParameterGroupModel}: every read is forwarded to the decorated group, whose own values
 * come back as they are. Two decorators are equal when their groups have the same name.
 */
public abstract class BaseParameterGroupModelDecorator implements ParameterGroupModel {

  /**
   * The wrapped group. It is set once by the constructor, and every overridden read below forwards
   * to it unchanged.
   */
  private final ParameterGroupModel decorated;

  protected BaseParameterGroupModelDecorator(ParameterGroupModel decorated) {
    this.decorated = decorated;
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
  public Optional<LayoutModel> getLayoutModel() {
    return decorated.getLayoutModel();
  }

  @Override
  public Optional<DisplayModel> getDisplayModel() {
    return decorated.getDisplayModel();
  }

  @Override
  public <T extends ModelProperty> Optional<T> getModelProperty(Class<T> propertyType) {
    return decorated.getModelProperty(propertyType);
  }

  @Override
  public List<ParameterModel> getParameterModels() {
    return decorated.getParameterModels();
  }

  @Override
  public List<ExclusiveParametersModel> getExclusiveParametersModels() {
    return decorated.getExclusiveParametersModels();
  }

  @Override
  public Set<ModelProperty> getModelProperties() {
    return decorated.getModelProperties();
  }

  @Override
  public Optional<ParameterModel> getParameter(String name) {
    return decorated.getParameter(name);
  }

  @Override
  public boolean isShowInDsl() {
    return decorated.isShowInDsl();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // A plain ParameterGroupModel with the same name is never equal to a decorator, and that
    // includes the wrapped group itself. Decorators of different subclasses of this base can be
    // equal.
    if (!(obj instanceof BaseParameterGroupModelDecorator)) {
      return false;
    }
    // Only the names are compared. Two decorators around different groups that are both named
    // "General" are equal. A null name on this side throws a NullPointerException.
    return getName().equals(((BaseParameterGroupModelDecorator) obj).getName());
  }

  /**
   * Hashes the name, which keeps hashCode consistent with equals: decorators that compare equal
   * get the same hash.
   */
  @Override
  public int hashCode() {
    return getName().hashCode();
  }
}
