// Stand-in for the host's extension model (the description of a connector).
package org.mule.runtime.api.meta.model;

public interface ExtensionModel {

  String getName();
}
