/*
 * Turns a JSON object key token into a qualified name by reading its text from the source on first
 * use.
 */
package org.mule.weave.v2.module.json.reader.indexed

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.EmptyLocationCapable
import org.mule.weave.v2.model.structure.QualifiedName
import org.mule.weave.v2.model.values.KeyValue
import org.mule.weave.v2.module.reader.SourceReader

class JsonKey(keyToken: Array[Long], val sourceReader: SourceReader) extends JsonStreamPointerValue with KeyValue with EmptyLocationCapable {

  def getLength(): Long = JsonTokenHelper.getKeyLength(keyToken)

  def getOffset(): Long = JsonTokenHelper.getOffset(keyToken)

  /**
   * Computed once: the text at the token's offset and length is read, its escapes are undone, and
   * it is wrapped with no namespace.
   */
  lazy val key: QualifiedName = {
    val rawText = sourceReader.readEncodedString(getOffset, getLength)
    val keyName = JsonString.unescapeChars(rawText)
    QualifiedName(keyName, None)
  }

  override def evaluate(implicit ctx: EvaluationContext): QualifiedName = key

  override def materialize(implicit ctx: EvaluationContext): KeyValue = this
}
