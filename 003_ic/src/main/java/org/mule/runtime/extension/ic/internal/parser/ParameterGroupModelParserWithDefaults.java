/*
 * Fills in the optional parts of a parameter group parser with empty or negative answers. An
 * implementation then only writes the group-specific members and overrides what it needs.
 */
package org.mule.runtime.extension.ic.internal.parser;

import java.util.List;
import java.util.Optional;

import org.mule.runtime.api.meta.model.ModelProperty;
import org.mule.runtime.api.meta.model.display.DisplayModel;
import org.mule.runtime.api.meta.model.display.LayoutModel;
import org.mule.runtime.extension.api.loader.parser.ParameterGroupModelParser;

/**
 * Same interface like {@link ParameterGroupModelParser} but takes advantage of default behavior to ease implementation.
 */
public interface ParameterGroupModelParserWithDefaults extends ParameterGroupModelParser {

  default Optional<DisplayModel> getDisplayModel() {
    return Optional.empty();
  }

  default Optional<LayoutModel> getLayoutModel() {
    return Optional.empty();
  }

  default Optional<ExclusiveOptionalDescriptor> getExclusiveOptionals() {
    return Optional.empty();
  }

  /**
   * Groups that use these defaults are not shown in the DSL unless they override this.
   */
  default boolean showsInDsl() {
    return false;
  }

  default List<ModelProperty> getAdditionalModelProperties() {
    return List.of();
  }
}
