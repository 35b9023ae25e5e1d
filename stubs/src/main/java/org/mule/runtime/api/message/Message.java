// Stand-in for the host's message: the payload an event carries.
package org.mule.runtime.api.message;

public interface Message {

  Object getPayloadValue();

  static Message of(Object payload) {
    return new Message() {

      @Override
      public Object getPayloadValue() {
        return payload;
      }

      @Override
      public String toString() {
        return "Message{payload=" + payload + "}";
      }
    };
  }
}
