// Stand-in for the host extension model: tells that a component is deprecated.
package org.mule.runtime.api.meta.model.deprecated;

public interface DeprecationModel {

  String getMessage();
}
