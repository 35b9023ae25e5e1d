// Stand-in for the host extension API: an operation's output and attributes, with their media types.
package org.mule.runtime.extension.api.runtime.operation;

import java.util.Optional;

import org.mule.runtime.api.metadata.MediaType;

/**
 * This stub carries no byte length, unlike the host's Result, which also reports the output's
 * length through getByteLength.
 */
public class Result<T, A> {

  private T output;
  private A attributes;
  private MediaType mediaType;
  private MediaType attributesMediaType;

  public static <T, A> Builder<T, A> builder() {
    return new Builder<>();
  }

  public T getOutput() {
    return output;
  }

  public Optional<A> getAttributes() {
    return Optional.ofNullable(attributes);
  }

  public Optional<MediaType> getMediaType() {
    return Optional.ofNullable(mediaType);
  }

  public Optional<MediaType> getAttributesMediaType() {
    return Optional.ofNullable(attributesMediaType);
  }

  public static class Builder<T, A> {

    private final Result<T, A> product = new Result<>();

    public Builder<T, A> output(T output) {
      product.output = output;
      return this;
    }

    public Builder<T, A> attributes(A attributes) {
      product.attributes = attributes;
      return this;
    }

    public Builder<T, A> mediaType(MediaType mediaType) {
      product.mediaType = mediaType;
      return this;
    }

    public Builder<T, A> attributesMediaType(MediaType mediaType) {
      product.attributesMediaType = mediaType;
      return this;
    }

    public Result<T, A> build() {
      return product;
    }
  }
}
