/*
 * Wraps a JSON object token as an already-materialized object value. evaluate gives an empty
 * ObjectSeq when firstLcIndex is -1, and otherwise a JsonObjectSeq over the same tokens, location
 * caches and cache index range; location comes from the start token's offset.
 */
package org.mule.weave.v2.module.json.reader.indexed

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.ObjectSeq
import org.mule.weave.v2.model.values.AlreadyMaterializedObjectValue
import org.mule.weave.v2.module.reader.{ReaderLocation, SourceReader}
import org.mule.weave.v2.module.xml.reader.indexed.{LocationCaches, TokenArray}
import org.mule.weave.v2.parser.location.{Location, LocationCapable}

class JsonObject(startTokenIndex: Long,
                 firstLcIndex: Long,
                 lastLcIndex: Long,
                 tokens: TokenArray,
                 locationCaches: LocationCaches,
                 input: SourceReader,
                 inputName: String,
                 startToken: Array[Long]) extends JsonValue with AlreadyMaterializedObjectValue with LocationCapable {
  override def evaluate(implicit ctx: EvaluationContext): ObjectSeq = {
    // -1 marks an object with no entries, so no sequence over the caches is built.
    if (firstLcIndex == -1) {
      ObjectSeq.empty
    } else {
      new JsonObjectSeq(startTokenIndex,
        firstLcIndex,
        lastLcIndex,
        tokens,
        locationCaches,
        input,
        inputName)
    }
  }

  /**
   * Rebuilt on each call by resolving the start token's offset against the input reader.
   */
  override def location(): Location = {
    val offset = JsonTokenHelper.getOffset(startToken)
    new JsonLocation(inputName, ReaderLocation(offset, input))
  }
}
