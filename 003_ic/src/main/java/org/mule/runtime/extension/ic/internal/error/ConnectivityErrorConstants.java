/*
 * Holds the namespace and identifier strings for the MULE:ANY error type used in error handling.
 */
package org.mule.runtime.extension.ic.internal.error;

public final class ConnectivityErrorConstants {

  public static final String ANY_ERROR_TYPE = "ANY";

  public static final String MULE_NAMESPACE = "MULE";

  private ConnectivityErrorConstants() {}

}
