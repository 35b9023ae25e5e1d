// Stand-in for the interpreter's persistence model: one connection provider.
package com.garletia.connectivity.mule.persistence.model.connection;

import java.util.Optional;

import org.mule.metadata.api.model.MetadataType;

import com.garletia.connectivity.mule.persistence.model.SerializableModel;

public class MuleConnectionProviderSerializableModel implements SerializableModel {

  private MetadataType inputType;
  private MuleTestConnectionSerializableModel testConnection;
  private HttpAuthenticationType authenticationType;
  private boolean hasExtensions;
  private String modelReference;
  private String name;

  public static Builder builder() {
    return new Builder();
  }

  public MetadataType getInputType() {
    return inputType;
  }

  public MuleTestConnectionSerializableModel getTestConnection() {
    return testConnection;
  }

  public HttpAuthenticationType getAuthenticationType() {
    return authenticationType;
  }

  /** The type name, followed by "-" and the sub type when there is one (for example "oauth2-clientCredentials"). */
  public String getAuthenticationTypeName() {
    return authenticationType.toString();
  }

  public boolean hasExtensions() {
    return hasExtensions;
  }

  public String getName() {
    return name;
  }

  @Override
  public Optional<String> getModelReference() {
    return Optional.ofNullable(modelReference);
  }

  public static class Builder {

    private final MuleConnectionProviderSerializableModel m = new MuleConnectionProviderSerializableModel();

    public Builder inputType(MetadataType inputType) {
      m.inputType = inputType;
      return this;
    }

    public Builder testConnection(MuleTestConnectionSerializableModel testConnection) {
      m.testConnection = testConnection;
      return this;
    }

    public Builder authenticationType(HttpAuthenticationType authenticationType) {
      m.authenticationType = authenticationType;
      return this;
    }

    public Builder hasExtensions(boolean hasExtensions) {
      m.hasExtensions = hasExtensions;
      return this;
    }

    public Builder modelReference(String modelReference) {
      m.modelReference = modelReference;
      return this;
    }

    public Builder name(String name) {
      m.name = name;
      return this;
    }

    public MuleConnectionProviderSerializableModel build() {
      return m;
    }
  }
}
