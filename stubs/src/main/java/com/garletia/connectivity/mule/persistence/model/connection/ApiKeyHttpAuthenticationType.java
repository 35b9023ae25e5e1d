// Stand-in for the interpreter's persistence model: API key authentication: where the key goes and under which name.
package com.garletia.connectivity.mule.persistence.model.connection;

public class ApiKeyHttpAuthenticationType extends HttpAuthenticationType {

  private final In in;
  private final String name;

  public ApiKeyHttpAuthenticationType(String subType, In in, String name) {
    super(Type.apiKey, subType);
    this.in = in;
    this.name = name;
  }

  public In getIn() {
    return in;
  }

  public String getName() {
    return name;
  }

  public enum In {
    header, query, cookie;

    public static In fromString(String text) {
      for (In i : values()) {
        if (i.name().equalsIgnoreCase(text)) {
          return i;
        }
      }
      throw new IllegalArgumentException("Unknown API key location: " + text);
    }
  }
}
