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

    public Builder inputType(MetadataType v) {
      m.inputType = v;
      return this;
    }

    public Builder testConnection(MuleTestConnectionSerializableModel v) {
      m.testConnection = v;
      return this;
    }

    public Builder authenticationType(HttpAuthenticationType v) {
      m.authenticationType = v;
      return this;
    }

    public Builder hasExtensions(boolean v) {
      m.hasExtensions = v;
      return this;
    }

    public Builder modelReference(String v) {
      m.modelReference = v;
      return this;
    }

    public Builder name(String v) {
      m.name = v;
      return this;
    }

    public MuleConnectionProviderSerializableModel build() {
      return m;
    }
  }
}
