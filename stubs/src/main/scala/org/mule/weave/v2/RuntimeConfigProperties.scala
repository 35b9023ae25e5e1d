// Stand-in for the weave engine's runtime settings, read from system properties.
package org.mule.weave.v2

object RuntimeConfigProperties {
  val FILL_STACKTRACE: Boolean = java.lang.Boolean.getBoolean("weave.fillStacktrace")
  val SUPPORT_DTD_DEFAULT_VALUE: Boolean = java.lang.Boolean.getBoolean("weave.xml.supportDtd")
}
