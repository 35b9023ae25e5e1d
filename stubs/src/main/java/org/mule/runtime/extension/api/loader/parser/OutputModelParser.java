// Stand-in for the host extension API: the output type of a component, and whether it is resolved at design time.
package org.mule.runtime.extension.api.loader.parser;

import org.mule.metadata.api.model.MetadataType;

public interface OutputModelParser {

  MetadataType getType();

  boolean hasDynamicType();
}
