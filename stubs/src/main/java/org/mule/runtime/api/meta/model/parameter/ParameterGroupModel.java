// Stand-in for the host extension model: a named group of parameters.
package org.mule.runtime.api.meta.model.parameter;

import java.util.List;
import java.util.Optional;

import org.mule.runtime.api.meta.model.EnrichableModel;
import org.mule.runtime.api.meta.model.display.DisplayModel;
import org.mule.runtime.api.meta.model.display.LayoutModel;

public interface ParameterGroupModel extends EnrichableModel {

  String DEFAULT_GROUP_NAME = "General";

  String getName();

  String getDescription();

  List<ParameterModel> getParameterModels();

  List<ExclusiveParametersModel> getExclusiveParametersModels();

  Optional<ParameterModel> getParameter(String name);

  boolean isShowInDsl();

  Optional<DisplayModel> getDisplayModel();

  Optional<LayoutModel> getLayoutModel();
}
