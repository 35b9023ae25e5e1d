// Stand-in for the host API: a value offered by a value provider.
package org.mule.runtime.api.value;

public interface Value {

  String getId();

  String getDisplayName();
}
