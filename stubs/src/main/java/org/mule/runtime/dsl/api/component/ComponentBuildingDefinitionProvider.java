// Stand-in for the host's service contract through which a part hands the host the DSL definitions of its namespace.
package org.mule.runtime.dsl.api.component;

import java.util.List;

public interface ComponentBuildingDefinitionProvider {

  void init();

  List<ComponentBuildingDefinition> getComponentBuildingDefinitions();
}
