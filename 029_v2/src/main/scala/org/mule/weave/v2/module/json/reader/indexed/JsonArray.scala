/*
 * Presents a JSON array from the indexed token stream as a lazily read sequence. Evaluating
 * returns an empty sequence when no first-element index exists; otherwise it returns a
 * JsonArraySeq over the shared tokens, location caches and source reader.
 */
package org.mule.weave.v2.module.json.reader.indexed

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.LocationCapable
import org.mule.weave.v2.model.structure.ArraySeq
import org.mule.weave.v2.model.values.AlreadyMaterializedArrayValue
import org.mule.weave.v2.module.reader.{ReaderLocation, SourceReader}
import org.mule.weave.v2.module.xml.reader.indexed.{LocationCaches, TokenArray}
import org.mule.weave.v2.parser.location.Location

class JsonArray(startTokenIndex: Long, firstLcIndex: Long, lastLcIndex: Long, tokens: TokenArray, locationCaches: LocationCaches, input: SourceReader, inputName: String, startToken: Array[Long]) extends JsonValue with AlreadyMaterializedArrayValue with LocationCapable {

  override def evaluate(implicit ctx: EvaluationContext): ArraySeq = {
    // A first index of -1 marks an array with no elements, so no JsonArraySeq is built.
    if (firstLcIndex == -1) {
      ArraySeq.empty
    } else {
      JsonArraySeq(startTokenIndex, firstLcIndex, lastLcIndex, tokens, locationCaches, input, inputName, startToken)
    }
  }

  override def location(): Location = {
    val offset = JsonTokenHelper.getOffset(startToken)
    new JsonLocation(inputName, ReaderLocation(offset, input))
  }
}
