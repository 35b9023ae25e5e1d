// Stand-in for the host extension model: a message source (trigger) of an extension.
package org.mule.runtime.api.meta.model.source;

import org.mule.runtime.api.meta.model.ComponentModel;

public interface SourceModel extends ComponentModel {

  boolean isPolling();

  boolean emitsResponse();
}
