// Stand-in for the host extension model: the role of a parameter.
package org.mule.runtime.api.meta.model.parameter;

public enum ParameterRole {
  BEHAVIOUR, CONTENT, PRIMARY_CONTENT
}
