// Stand-in for the host API: a key that selects dynamic metadata.
package org.mule.runtime.api.metadata;

public interface MetadataKey {

  String getId();

  String getDisplayName();
}
