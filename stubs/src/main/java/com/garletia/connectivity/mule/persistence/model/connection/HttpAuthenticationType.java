// Stand-in for the interpreter's persistence model: how a connection authenticates (type and optional sub type).
package com.garletia.connectivity.mule.persistence.model.connection;

import java.util.Optional;

public class HttpAuthenticationType {

  private final Type type;
  private final String subType;

  public HttpAuthenticationType(Type type, String subType) {
    this.type = type;
    this.subType = subType;
  }

  public Type getType() {
    return type;
  }

  public Optional<String> getSubType() {
    return Optional.ofNullable(subType);
  }

  @Override
  public String toString() {
    return type + (subType == null ? "" : "-" + subType);
  }

  public enum Type {
    basic, bearer, apiKey, oauth2;

    public static Type fromString(String text) {
      for (Type t : values()) {
        if (t.name().equalsIgnoreCase(text)) {
          return t;
        }
      }
      throw new IllegalArgumentException("Unknown authentication type: " + text);
    }
  }
}
