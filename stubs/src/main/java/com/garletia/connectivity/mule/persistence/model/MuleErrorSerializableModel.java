// Stand-in for the interpreter's persistence model: an error an operation or source declares.
package com.garletia.connectivity.mule.persistence.model;

import java.util.List;
import java.util.Optional;

import org.mule.metadata.api.model.MetadataType;

public class MuleErrorSerializableModel implements SerializableModel {

  private String kind;
  private List<String> categories;
  private MetadataType errorType;
  private String modelReference;

  public static Builder builder() {
    return new Builder();
  }

  public String getKind() {
    return kind;
  }

  public List<String> getCategories() {
    return categories;
  }

  public MetadataType getErrorType() {
    return errorType;
  }

  @Override
  public Optional<String> getModelReference() {
    return Optional.ofNullable(modelReference);
  }

  public static class Builder {

    private final MuleErrorSerializableModel m = new MuleErrorSerializableModel();

    public Builder kind(String kind) {
      m.kind = kind;
      return this;
    }

    public Builder categories(List<String> categories) {
      m.categories = categories;
      return this;
    }

    public Builder errorType(MetadataType errorType) {
      m.errorType = errorType;
      return this;
    }

    public Builder modelReference(String modelReference) {
      m.modelReference = modelReference;
      return this;
    }

    public MuleErrorSerializableModel build() {
      return m;
    }
  }
}
