// Stand-in for the host's core extension contract.
package org.mule.runtime.container.api;

public interface MuleCoreExtension {
}
