package org.mule.runtime.extension.ic.internal.parser;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.extension.api.loader.parser.OutputModelParser;

/**
 * An output (or attributes) type, flagged dynamic when a metadata provider resolves it.
 */
public class ConnectivityOutputModelParser implements OutputModelParser {

  private final MetadataType type;
  private final boolean dynamic;

  public ConnectivityOutputModelParser(MetadataType type, boolean dynamic) {
    this.type = type;
    this.dynamic = dynamic;
  }

  @Override
  public MetadataType getType() {
    return type;
  }

  @Override
  public boolean hasDynamicType() {
    return dynamic;
  }
}
