// Stand-in for the host extension model: a named model with parameter groups.
package org.mule.runtime.api.meta.model.parameter;

import java.util.List;
import java.util.stream.Collectors;

import org.mule.runtime.api.meta.model.EnrichableModel;

public interface ParameterizedModel extends EnrichableModel {

  String getName();

  String getDescription();

  List<ParameterGroupModel> getParameterGroupModels();

  default List<ParameterModel> getAllParameterModels() {
    return getParameterGroupModels().stream().flatMap(g -> g.getParameterModels().stream()).collect(Collectors.toList());
  }
}
