// Stand-in for the interpreter's persistence model: a whole connector.
package com.garletia.connectivity.mule.persistence.model;

import java.util.List;
import java.util.Optional;

import org.mule.runtime.api.meta.Category;

import com.garletia.connectivity.mule.persistence.model.connection.MuleConnectionProviderSerializableModel;
import com.garletia.connectivity.mule.persistence.model.connection.MuleTestConnectionSerializableModel;

public class MuleConnectorSerializableModel implements SerializableModel {

  private String name;
  private String displayName;
  private String version;
  private String description;
  private String vendor;
  private Category category;
  private List<MuleConnectionProviderSerializableModel> connectionProviders;
  private MuleTestConnectionSerializableModel testConnection;
  private List<MuleOperationSerializableModel> operations;
  private List<MuleSourceSerializableModel> sources;
  private List<MuleValueProviderSerializableModel> valueProviders;
  private String modelReference;

  public static Builder builder() {
    return new Builder();
  }

  public String getName() {
    return name;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getVersion() {
    return version;
  }

  public String getDescription() {
    return description;
  }

  public String getVendor() {
    return vendor;
  }

  public Category getCategory() {
    return category;
  }

  public List<MuleConnectionProviderSerializableModel> getConnectionProviders() {
    return connectionProviders;
  }

  public MuleTestConnectionSerializableModel getTestConnection() {
    return testConnection;
  }

  public List<MuleOperationSerializableModel> getOperations() {
    return operations;
  }

  public List<MuleSourceSerializableModel> getSources() {
    return sources;
  }

  public List<MuleValueProviderSerializableModel> getValueProviders() {
    return valueProviders;
  }

  @Override
  public Optional<String> getModelReference() {
    return Optional.ofNullable(modelReference);
  }

  public static class Builder {

    private final MuleConnectorSerializableModel m = new MuleConnectorSerializableModel();

    public Builder name(String v) {
      m.name = v;
      return this;
    }

    public Builder displayName(String v) {
      m.displayName = v;
      return this;
    }

    public Builder version(String v) {
      m.version = v;
      return this;
    }

    public Builder description(String v) {
      m.description = v;
      return this;
    }

    public Builder vendor(String v) {
      m.vendor = v;
      return this;
    }

    public Builder category(Category v) {
      m.category = v;
      return this;
    }

    public Builder connectionProviders(List<MuleConnectionProviderSerializableModel> v) {
      m.connectionProviders = v;
      return this;
    }

    public Builder testConnection(MuleTestConnectionSerializableModel v) {
      m.testConnection = v;
      return this;
    }

    public Builder operations(List<MuleOperationSerializableModel> v) {
      m.operations = v;
      return this;
    }

    public Builder sources(List<MuleSourceSerializableModel> v) {
      m.sources = v;
      return this;
    }

    public Builder valueProviders(List<MuleValueProviderSerializableModel> v) {
      m.valueProviders = v;
      return this;
    }

    public Builder modelReference(String v) {
      m.modelReference = v;
      return this;
    }

    public MuleConnectorSerializableModel build() {
      return m;
    }
  }
}
