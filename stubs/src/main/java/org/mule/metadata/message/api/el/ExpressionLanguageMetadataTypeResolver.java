// Stand-in for the host's expression-language type resolver: the callback that receives its messages.
package org.mule.metadata.message.api.el;

public interface ExpressionLanguageMetadataTypeResolver {

  interface MessageCallback {

    void error(String message, MessageLocation location);

    void warning(String message, MessageLocation location);
  }

  /** Where in the expression a message points. */
  class MessageLocation {
  }
}
