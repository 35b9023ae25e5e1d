// Stand-in for the host API: a message: payload and attributes as typed values.
package org.mule.runtime.api.message;

import org.mule.runtime.api.metadata.TypedValue;

public interface Message {

  <T> TypedValue<T> getPayload();

  <T> TypedValue<T> getAttributes();

  default Object getPayloadValue() {
    return getPayload().getValue();
  }

  static Builder builder() {
    return new Builder();
  }

  static Message of(Object payload) {
    return builder().payload(TypedValue.of(payload)).build();
  }

  class Builder {

    private TypedValue<?> payload = TypedValue.of(null);
    private TypedValue<?> attributes = TypedValue.of(null);

    public Builder payload(TypedValue<?> payload) {
      this.payload = payload;
      return this;
    }

    public Builder attributes(TypedValue<?> attributes) {
      this.attributes = attributes;
      return this;
    }

    @SuppressWarnings("unchecked")
    public Message build() {
      final TypedValue<?> p = payload;
      final TypedValue<?> a = attributes;
      return new Message() {

        @Override
        public <T> TypedValue<T> getPayload() {
          return (TypedValue<T>) p;
        }

        @Override
        public <T> TypedValue<T> getAttributes() {
          return (TypedValue<T>) a;
        }

        @Override
        public String toString() {
          return "Message{payload=" + p.getValue() + ", attributes=" + a.getValue() + "}";
        }
      };
    }
  }
}
