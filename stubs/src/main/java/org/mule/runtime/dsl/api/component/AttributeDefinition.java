// Stand-in for the host's DSL attribute definition: where a setter's value comes from (an XML attribute, or the map
// built from the child key/value elements).
package org.mule.runtime.dsl.api.component;

public final class AttributeDefinition {

  private final String parameterName;
  private final boolean childMap;

  private AttributeDefinition(String parameterName, boolean childMap) {
    this.parameterName = parameterName;
    this.childMap = childMap;
  }

  public String getParameterName() {
    return parameterName;
  }

  public boolean isChildMap() {
    return childMap;
  }

  public static final class Builder {

    private final String parameterName;
    private final boolean childMap;

    private Builder(String parameterName, boolean childMap) {
      this.parameterName = parameterName;
      this.childMap = childMap;
    }

    public static Builder fromSimpleParameter(String parameterName) {
      return new Builder(parameterName, false);
    }

    public static Builder fromChildMapConfiguration(Class<?> keyType, Class<?> valueType) {
      return new Builder(null, true);
    }

    public AttributeDefinition build() {
      return new AttributeDefinition(parameterName, childMap);
    }
  }
}
