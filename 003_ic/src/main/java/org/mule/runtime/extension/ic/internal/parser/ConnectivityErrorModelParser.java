/*
 * Holds one error type as a plain value for the extension loader: its type name, namespace,
 * suppressed flag and an optional parent of the same class. Parents therefore chain into a
 * hierarchy that getParent walks one step at a time.
 */
package org.mule.runtime.extension.ic.internal.parser;

import java.util.Optional;

import org.mule.runtime.extension.api.loader.parser.ErrorModelParser;

/**
 * One error type of the extension: its name, namespace and parent.
 */
public class ConnectivityErrorModelParser implements ErrorModelParser {

  private final String type;
  private final String namespace;
  private final boolean muleError;
  private final boolean suppressed;
  private final ConnectivityErrorModelParser parent;

  public ConnectivityErrorModelParser(String type, String namespace, boolean isMuleError, boolean isSuppressed,
                                      ConnectivityErrorModelParser parent) {
    this.type = type;
    this.namespace = namespace;
    this.muleError = isMuleError;
    this.suppressed = isSuppressed;
    this.parent = parent;
  }

  @Override
  public String getType() {
    return type;
  }

  @Override
  public String getNamespace() {
    return namespace;
  }

  /**
   * This flag sits outside the overridden ErrorModelParser methods, as an extra accessor.
   */
  public boolean isMuleError() {
    return muleError;
  }

  @Override
  public boolean isSuppressed() {
    return suppressed;
  }

  @Override
  public Optional<ErrorModelParser> getParent() {
    // A null parent gives an empty Optional, which marks the root of the chain.
    return Optional.ofNullable(parent);
  }
}
