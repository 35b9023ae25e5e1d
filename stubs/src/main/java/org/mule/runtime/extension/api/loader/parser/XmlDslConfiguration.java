// Stand-in for the host extension API: the XML prefix and namespace a parser declares.
package org.mule.runtime.extension.api.loader.parser;

public class XmlDslConfiguration {

  private final String prefix;
  private final String namespace;

  public XmlDslConfiguration(String prefix, String namespace) {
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
