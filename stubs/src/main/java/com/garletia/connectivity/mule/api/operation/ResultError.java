// Stand-in for the interpreter API: a failure: its kind, description, content and cause.
package com.garletia.connectivity.mule.api.operation;

import java.util.Optional;

import com.garletia.connectivity.mule.api.Content;

public class ResultError {

  private final String kind;
  private final String description;
  private final Content content;
  private final ResultError cause;

  public ResultError(String kind, String description, Content content, ResultError cause) {
    this.kind = kind;
    this.description = description;
    this.content = content;
    this.cause = cause;
  }

  public String getKind() {
    return kind;
  }

  public Optional<String> getDescription() {
    return Optional.ofNullable(description);
  }

  public Optional<Content> getContent() {
    return Optional.ofNullable(content);
  }

  public Optional<ResultError> getCause() {
    return Optional.ofNullable(cause);
  }

  /** The error's value as shown to users: its kind and description. */
  public Object getValue() {
    return kind + (description == null ? "" : ": " + description);
  }

  @Override
  public String toString() {
    return "ResultError{" + getValue() + "}";
  }
}
