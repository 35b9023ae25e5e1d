package org.mule.runtime.connectivity.internal.connection;

/**
 * Registered beside the {@link DefaultConnectionManager} of each application; nothing in the runtime reads it yet.
 */
public class DefaultConnectivityTesterFactory {
}
