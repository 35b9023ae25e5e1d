// Stand-in for the interpreter's persistence model: the connectivity test, known by its selector.
package com.garletia.connectivity.mule.persistence.model.connection;

import java.util.Optional;

import com.garletia.connectivity.mule.persistence.model.SerializableModel;

public class MuleTestConnectionSerializableModel implements SerializableModel {

  private String modelReference;

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public Optional<String> getModelReference() {
    return Optional.ofNullable(modelReference);
  }

  public static class Builder {

    private final MuleTestConnectionSerializableModel m = new MuleTestConnectionSerializableModel();

    public Builder modelReference(String modelReference) {
      m.modelReference = modelReference;
      return this;
    }

    public MuleTestConnectionSerializableModel build() {
      return m;
    }
  }
}
