package org.mule.weave.v2.module.json.reader.indexed

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.EmptyLocationCapable
import org.mule.weave.v2.model.values._
import org.mule.weave.v2.module.reader.SourceReader

class JsonString(token: Array[Long], input: SourceReader) extends JsonValue with StringValue with EmptyLocationCapable {

  override def evaluate(implicit ctx: EvaluationContext): T = value

  /**
   * The string is decoded once, on first evaluation, and then reused.
   */
  private lazy val value: String = {
    val length = IndexedJsonReaderToken.getValueLength(token)
    JsonString.unescapeChars(input.readEncodedString(IndexedJsonReaderToken.getOffset(token), length))
  }
}

object JsonString {

  /*
   Replaces the JSON escape sequences in the given string with the characters they stand for
 */
  def unescapeChars(str: String): String = {

    val charIterator = str.iterator
    val result = new java.lang.StringBuilder()
    while (charIterator.hasNext) {
      val next = charIterator.next()
      if (next != '\\' || !charIterator.hasNext) {
        /*
         * we are not in an escape sequence, we just add the char to the result.
         * This also covers cases where the backslash is the last char to check.
         */
        result.append(next)
      } else {
        // Any escape letter not listed below matches no case and throws a MatchError.
        val controlChar = charIterator.next()
        controlChar match {
          case '"' => result.append(controlChar)
          case '\\' => result.append(controlChar)
          case '/' => result.append(controlChar)
          case 'b' => result.append('\b')
          case 'f' => result.append('\f')
          case 'n' => result.append('\n')
          case 'r' => result.append('\r')
          case 't' => result.append('\t')
          case 'u' => //unicode should end up with a length equals to 4
            val hexChars = new Array[Char](4)
            var index: Int = 0
            // With fewer than four characters left, the unfilled slots stay NUL and parseInt
            // throws a NumberFormatException.
            while (index < 4 && charIterator.hasNext) {
              hexChars(index) = charIterator.next()
              index += 1
            }
            // return the hexa value as a char to an int that represents the
            // Unicode code point of the character
            val codePoint = Integer.parseInt(new String(hexChars), 16)
            result.appendCodePoint(codePoint)
        }
      }
    }
    result.toString()
  }
}
