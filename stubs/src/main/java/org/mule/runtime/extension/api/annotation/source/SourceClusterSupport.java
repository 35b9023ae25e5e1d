// Stand-in for the host extension API: where a source runs in a cluster.
package org.mule.runtime.extension.api.annotation.source;

public enum SourceClusterSupport {
  NOT_SUPPORTED, DEFAULT_ALL_NODES, DEFAULT_PRIMARY_NODE_ONLY
}
