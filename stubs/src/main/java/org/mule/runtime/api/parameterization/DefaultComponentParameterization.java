// Stand-in for the host's parameterization: values given by parameter name are placed in the groups
// of the component's model that declare them. Names the model does not declare are refused.
package org.mule.runtime.api.parameterization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.runtime.api.meta.model.parameter.ParameterGroupModel;
import org.mule.runtime.api.meta.model.parameter.ParameterModel;
import org.mule.runtime.api.meta.model.parameter.ParameterizedModel;

public class DefaultComponentParameterization<M extends ParameterizedModel> implements ComponentParameterization<M> {

  private final M model;
  private final List<Object[]> entries = new ArrayList<>();
  private final Map<String, Object> byKey = new HashMap<>();

  public DefaultComponentParameterization(M model, Map<String, ?> values) {
    this.model = model;
    Map<String, Object> left = new HashMap<>(values);
    for (ParameterGroupModel group : model.getParameterGroupModels()) {
      for (ParameterModel parameter : group.getParameterModels()) {
        if (left.containsKey(parameter.getName())) {
          Object value = left.remove(parameter.getName());
          entries.add(new Object[] {group, parameter, value});
          byKey.put(group.getName() + "/" + parameter.getName(), value);
        }
      }
    }
    if (!left.isEmpty()) {
      throw new IllegalArgumentException("Parameters " + left.keySet() + " are not declared by " + model.getName());
    }
  }

  @Override
  public M getModel() {
    return model;
  }

  @Override
  public Object getParameter(String groupName, String parameterName) {
    String key = groupName + "/" + parameterName;
    if (!byKey.containsKey(key) && !model.getParameterGroupModels().stream()
        .anyMatch(g -> g.getName().equals(groupName) && g.getParameter(parameterName).isPresent())) {
      throw new IllegalArgumentException("No parameter " + parameterName + " in group " + groupName);
    }
    return byKey.get(key);
  }

  @Override
  public void forEachParameter(ParameterConsumer action) {
    for (Object[] entry : entries) {
      action.accept((ParameterGroupModel) entry[0], (ParameterModel) entry[1], entry[2]);
    }
  }
}
