// Stand-in for the host extension model: an operation or source: parameters, output, errors.
package org.mule.runtime.api.meta.model;

import java.util.Set;

import org.mule.runtime.api.meta.model.error.ErrorModel;
import org.mule.runtime.api.meta.model.parameter.ParameterizedModel;

public interface ComponentModel extends ParameterizedModel {

  OutputModel getOutput();

  OutputModel getOutputAttributes();

  Set<ErrorModel> getErrorModels();

  boolean supportsStreaming();
}
