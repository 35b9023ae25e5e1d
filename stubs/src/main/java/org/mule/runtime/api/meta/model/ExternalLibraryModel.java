// Stand-in for the host extension model: an external library an extension needs.
package org.mule.runtime.api.meta.model;

public interface ExternalLibraryModel {

  String getName();
}
