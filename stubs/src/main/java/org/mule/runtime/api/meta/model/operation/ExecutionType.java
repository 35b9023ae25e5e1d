// Stand-in for the host extension model: the kind of work an operation does.
package org.mule.runtime.api.meta.model.operation;

public enum ExecutionType {
  CPU_LITE, CPU_INTENSIVE, BLOCKING
}
