// Stand-in for the host extension API: the parser of one configuration and the components it holds.
package org.mule.runtime.extension.api.loader.parser;

import java.util.List;
import java.util.Optional;

import org.mule.runtime.api.meta.model.ModelProperty;
import org.mule.runtime.api.meta.model.display.DisplayModel;

public interface ConfigurationModelParser {

  String getName();

  String getDescription();

  List<ParameterGroupModelParser> getParameterGroupParsers();

  List<OperationModelParser> getOperationParsers();

  List<SourceModelParser> getSourceParsers();

  List<ConnectionProviderModelParser> getConnectionProviderParsers();

  Optional<DisplayModel> getDisplayModel();

  List<ModelProperty> getAdditionalModelProperties();
}
