// Stand-in for the host extension API: the context of one message a source emitted.
package org.mule.runtime.extension.api.runtime.source;

public interface SourceCallbackContext {
}
