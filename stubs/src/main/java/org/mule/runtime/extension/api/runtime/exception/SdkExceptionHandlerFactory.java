// Stand-in for the host extension API: creates the exception handler of an extension.
package org.mule.runtime.extension.api.runtime.exception;

public interface SdkExceptionHandlerFactory {
}
