// Stand-in for the interpreter's persistence model: a metadata provider, known by its selector.
package com.garletia.connectivity.mule.persistence.model;

import java.util.Optional;

public class MuleMetadataProviderSerializableModel implements SerializableModel {

  private final String modelReference;

  public MuleMetadataProviderSerializableModel(String modelReference) {
    this.modelReference = modelReference;
  }

  @Override
  public Optional<String> getModelReference() {
    return Optional.ofNullable(modelReference);
  }
}
