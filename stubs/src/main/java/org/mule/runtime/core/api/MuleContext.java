// Stand-in for the host's context of an application (passed along only).
package org.mule.runtime.core.api;

public interface MuleContext {
}
