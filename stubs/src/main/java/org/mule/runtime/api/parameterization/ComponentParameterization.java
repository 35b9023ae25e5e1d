// Stand-in for the host API: the parameter values given to a component, by group and name.
package org.mule.runtime.api.parameterization;

import org.mule.runtime.api.meta.model.parameter.ParameterGroupModel;
import org.mule.runtime.api.meta.model.parameter.ParameterModel;

public interface ComponentParameterization<M> {

  M getModel();

  Object getParameter(String groupName, String parameterName);

  void forEachParameter(ParameterConsumer action);

  @FunctionalInterface
  interface ParameterConsumer {

    void accept(ParameterGroupModel group, ParameterModel parameter, Object value);
  }
}
