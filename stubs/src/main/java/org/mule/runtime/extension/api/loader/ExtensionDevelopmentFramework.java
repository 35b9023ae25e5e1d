// Stand-in for the host extension API: the framework an extension was written with.
package org.mule.runtime.extension.api.loader;

public enum ExtensionDevelopmentFramework {
  JAVA_SDK, XML_SDK, IC_SDK
}
