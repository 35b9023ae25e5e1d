// Stand-in for the host extension model: a configuration of an extension and what it holds.
package org.mule.runtime.api.meta.model.config;

import java.util.List;

import org.mule.runtime.api.meta.model.connection.ConnectionProviderModel;
import org.mule.runtime.api.meta.model.operation.OperationModel;
import org.mule.runtime.api.meta.model.parameter.ParameterizedModel;
import org.mule.runtime.api.meta.model.source.SourceModel;

public interface ConfigurationModel extends ParameterizedModel {

  List<OperationModel> getOperationModels();

  List<SourceModel> getSourceModels();

  List<ConnectionProviderModel> getConnectionProviders();
}
