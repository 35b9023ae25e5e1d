// Stand-in for the host extension API: what a source does when the flow is busy.
package org.mule.runtime.extension.api.runtime.source;

public enum BackPressureMode {
  WAIT, FAIL, DROP
}
