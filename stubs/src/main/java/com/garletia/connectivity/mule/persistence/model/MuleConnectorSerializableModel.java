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

    public Builder name(String name) {
      m.name = name;
      return this;
    }

    public Builder displayName(String displayName) {
      m.displayName = displayName;
      return this;
    }

    public Builder version(String version) {
      m.version = version;
      return this;
    }

    public Builder description(String description) {
      m.description = description;
      return this;
    }

    public Builder vendor(String vendor) {
      m.vendor = vendor;
      return this;
    }

    public Builder category(Category category) {
      m.category = category;
      return this;
    }

    public Builder connectionProviders(List<MuleConnectionProviderSerializableModel> connectionProviders) {
      m.connectionProviders = connectionProviders;
      return this;
    }

    public Builder testConnection(MuleTestConnectionSerializableModel testConnection) {
      m.testConnection = testConnection;
      return this;
    }

    public Builder operations(List<MuleOperationSerializableModel> operations) {
      m.operations = operations;
      return this;
    }

    public Builder sources(List<MuleSourceSerializableModel> sources) {
      m.sources = sources;
      return this;
    }

    public Builder valueProviders(List<MuleValueProviderSerializableModel> valueProviders) {
      m.valueProviders = valueProviders;
      return this;
    }

    public Builder modelReference(String modelReference) {
      m.modelReference = modelReference;
      return this;
    }

    public MuleConnectorSerializableModel build() {
      return m;
    }
  }
}
