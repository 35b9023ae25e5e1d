// Stand-in for the interpreter's persistence model: the value provider and metadata provider of one field (either may be absent).
package com.garletia.connectivity.mule.persistence.model.provider;

import java.util.Optional;

public class SerializedProviderReferences {

  private final SerializedProviderReference valueProvider;
  private final SerializedProviderReference metadataProvider;

  public SerializedProviderReferences(SerializedProviderReference valueProvider, SerializedProviderReference metadataProvider) {
    this.valueProvider = valueProvider;
    this.metadataProvider = metadataProvider;
  }

  public Optional<SerializedProviderReference> getValueProviderReference() {
    return Optional.ofNullable(valueProvider);
  }

  public Optional<SerializedProviderReference> getMetadataProviderReference() {
    return Optional.ofNullable(metadataProvider);
  }
}
