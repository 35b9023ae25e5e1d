/*
 * Builds a host message from a failed operation's result so the message can carry the error. The
 * output becomes the payload and the attributes become the message attributes. Each value is typed
 * by its runtime class and its declared media type.
 */
package org.mule.runtime.extension.ic.internal.error;

import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.extension.api.runtime.operation.Result;

/**
 * Turns the result of a failed operation into the message of its error.
 */
public final class ErrorMessageBuilder {

  private ErrorMessageBuilder() {}

  public static Message buildErrorMessage(Result<Object, Object> result) {
    Object output = result.getOutput();
    Object attributes = result.getAttributes().orElse(null);
    // A null value gets the Object data type. A missing media type falls back to any for the
    // payload and to Java for the attributes.
    return Message.builder()
        .payload(new TypedValue<>(output, DataType.builder().type(output == null ? Object.class : output.getClass())
            .mediaType(result.getMediaType().orElse(MediaType.ANY)).build()))
        .attributes(new TypedValue<>(attributes, DataType.builder()
            .type(attributes == null ? Object.class : attributes.getClass())
            .mediaType(result.getAttributesMediaType().orElse(MediaType.APPLICATION_JAVA)).build()))
        .build();
  }
}
