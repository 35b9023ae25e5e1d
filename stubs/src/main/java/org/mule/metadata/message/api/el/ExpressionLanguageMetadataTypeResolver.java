// Stand-in for the host's expression-language metadata API: resolves the types of expressions; problems are reported to a callback
// with their location.
package org.mule.metadata.message.api.el;

public interface ExpressionLanguageMetadataTypeResolver {

  interface MessageCallback {

    void warning(String message, MessageLocation location);

    void error(String message, MessageLocation location);
  }

  class MessageLocation {

    private final int line;
    private final int column;

    public MessageLocation(int line, int column) {
      this.line = line;
      this.column = column;
    }

    public int getLine() {
      return line;
    }

    public int getColumn() {
      return column;
    }
  }
}
