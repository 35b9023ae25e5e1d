// Stand-in for the host's extension model: the name and XML namespace of an extension, its operations and global
// elements (each with its parameter names) and the annotations it adds to other components.
package org.mule.runtime.api.meta.model;

import java.util.List;
import java.util.Map;

public interface ExtensionModel {

  String getName();

  String getNamespace();

  String getNamespaceUri();

  Map<String, List<String>> getOperations();

  Map<String, List<String>> getGlobalElements();

  List<String> getComponentAnnotations();
}
