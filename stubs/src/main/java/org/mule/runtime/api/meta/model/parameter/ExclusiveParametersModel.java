// Stand-in for the host extension model: a set of parameters of which at most one may be given.
package org.mule.runtime.api.meta.model.parameter;

import java.util.Set;

public interface ExclusiveParametersModel {

  Set<String> getExclusiveParameterNames();

  boolean isOneRequired();
}
