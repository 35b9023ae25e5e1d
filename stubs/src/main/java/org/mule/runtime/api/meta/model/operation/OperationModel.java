// Stand-in for the host extension model: an operation of an extension.
package org.mule.runtime.api.meta.model.operation;

import org.mule.runtime.api.meta.model.ComponentModel;

public interface OperationModel extends ComponentModel {

  boolean isBlocking();

  boolean isAutoPaging();
}
