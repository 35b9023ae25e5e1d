// Stand-in for the interpreter's persistence model: a value provider.
package com.garletia.connectivity.mule.persistence.model;

import java.util.Optional;

import org.mule.metadata.api.model.MetadataType;

public class MuleValueProviderSerializableModel implements SerializableModel {

  private String name;
  private MetadataType inputType;
  private MetadataType errorOutputType;
  private String modelReference;
  private MetadataType providedValueType;
  private MetadataType displayPropertiesType;
  private boolean paginated;

  public static Builder builder() {
    return new Builder();
  }

  public String getName() {
    return name;
  }

  public MetadataType getInputType() {
    return inputType;
  }

  public MetadataType getErrorOutputType() {
    return errorOutputType;
  }

  public MetadataType getProvidedValueType() {
    return providedValueType;
  }

  public MetadataType getDisplayPropertiesType() {
    return displayPropertiesType;
  }

  public boolean isPaginated() {
    return paginated;
  }

  @Override
  public Optional<String> getModelReference() {
    return Optional.ofNullable(modelReference);
  }

  public static class Builder {

    private final MuleValueProviderSerializableModel m = new MuleValueProviderSerializableModel();

    public Builder name(String name) {
      m.name = name;
      return this;
    }

    public Builder inputType(MetadataType type) {
      m.inputType = type;
      return this;
    }

    public Builder errorOutputType(MetadataType type) {
      m.errorOutputType = type;
      return this;
    }

    public Builder modelReference(String modelReference) {
      m.modelReference = modelReference;
      return this;
    }

    public Builder providedValueType(MetadataType type) {
      m.providedValueType = type;
      return this;
    }

    public Builder displayPropertiesType(MetadataType type) {
      m.displayPropertiesType = type;
      return this;
    }

    public Builder isPaginated(boolean paginated) {
      m.paginated = paginated;
      return this;
    }

    public MuleValueProviderSerializableModel build() {
      return m;
    }
  }
}
