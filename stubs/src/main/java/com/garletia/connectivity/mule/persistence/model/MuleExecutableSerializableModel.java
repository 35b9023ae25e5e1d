// Stand-in for the interpreter's persistence model: what operations and sources share (types, errors, resolved providers).
package com.garletia.connectivity.mule.persistence.model;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.mule.metadata.api.model.MetadataType;

import com.garletia.connectivity.mule.persistence.model.provider.SerializedObjectFieldSelector;
import com.garletia.connectivity.mule.persistence.model.provider.SerializedProviderReferences;

public abstract class MuleExecutableSerializableModel implements SerializableModel {

  String name;
  String displayName;
  MetadataType inputType;
  MetadataType outputType;
  MetadataType errorOutputType;
  List<MuleErrorSerializableModel> errorModelList;
  Map<SerializedObjectFieldSelector, SerializedProviderReferences> inputResolvedProviders;
  Map<SerializedObjectFieldSelector, SerializedProviderReferences> outputResolvedProviders;
  String modelReference;
  boolean paginated;

  public String getName() {
    return name;
  }

  public String getDisplayName() {
    return displayName;
  }

  public MetadataType getInputType() {
    return inputType;
  }

  public MetadataType getOutputType() {
    return outputType;
  }

  public MetadataType getErrorOutputType() {
    return errorOutputType;
  }

  public List<MuleErrorSerializableModel> getErrorModelList() {
    return errorModelList;
  }

  public Map<SerializedObjectFieldSelector, SerializedProviderReferences> getInputResolvedProviders() {
    return inputResolvedProviders;
  }

  public Map<SerializedObjectFieldSelector, SerializedProviderReferences> getOutputResolvedProviders() {
    return outputResolvedProviders;
  }

  public boolean isPaginated() {
    return paginated;
  }

  @Override
  public Optional<String> getModelReference() {
    return Optional.ofNullable(modelReference);
  }

  @SuppressWarnings("unchecked")
  public abstract static class Builder<M extends MuleExecutableSerializableModel, B extends Builder<M, B>> {

    protected final M m;

    protected Builder(M m) {
      this.m = m;
    }

    public B name(String name) {
      m.name = name;
      return (B) this;
    }

    public B displayName(String displayName) {
      m.displayName = displayName;
      return (B) this;
    }

    public B inputType(MetadataType type) {
      m.inputType = type;
      return (B) this;
    }

    public B outputType(MetadataType type) {
      m.outputType = type;
      return (B) this;
    }

    public B errorOutputType(MetadataType type) {
      m.errorOutputType = type;
      return (B) this;
    }

    public B errorModelList(List<MuleErrorSerializableModel> errors) {
      m.errorModelList = errors;
      return (B) this;
    }

    public B inputResolvedProviders(Map<SerializedObjectFieldSelector, SerializedProviderReferences> providers) {
      m.inputResolvedProviders = providers;
      return (B) this;
    }

    public B outputResolvedProviders(Map<SerializedObjectFieldSelector, SerializedProviderReferences> providers) {
      m.outputResolvedProviders = providers;
      return (B) this;
    }

    public B modelReference(String modelReference) {
      m.modelReference = modelReference;
      return (B) this;
    }

    public B isPaginated(boolean paginated) {
      m.paginated = paginated;
      return (B) this;
    }

    public M build() {
      return m;
    }
  }
}
