// Stand-in for the host extension model: the XML prefix and namespace of an extension.
package org.mule.runtime.api.meta.model;

public class XmlDslModel {

  private final String prefix;
  private final String namespace;

  public XmlDslModel(String prefix, String namespace) {
    this.prefix = prefix;
    this.namespace = namespace;
  }

  public String getPrefix() {
    return prefix;
  }

  public String getNamespace() {
    return namespace;
  }
}
