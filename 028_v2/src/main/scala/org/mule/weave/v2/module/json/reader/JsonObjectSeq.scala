/*
 * Presents one JSON object as a key-value sequence read on demand from a token array and per-depth
 * location caches. Its entries are the inclusive range from firstLcIndex to lastLcIndex in the
 * cache level just below the object. Each cache entry points at a key token, and the value starts
 * at the next token. Iteration, indexed access and key lookup all decode entries through
 * getKvpValue. Key lookup goes through a filtered iterator fed with JSON-specific hashing and
 * token accessors.
 */
package org.mule.weave.v2.module.json.reader

import org.mule.weave.v2.model.structure._
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.reader.{ILongArray, SourceReader}
import org.mule.weave.v2.module.xml.reader.{FilteredIndexedIterator, LocationCaches, TokenArray, TokenHelpers}

class JsonObjectSeq(startTokenIndex: Int,
                    firstLcIndex: Long,
                    lastLcIndex: Long,
                    tokens: TokenArray,
                    locationCaches: LocationCaches,
                    input: SourceReader,
                    inputName: String) extends NoAttributesObjectSeq with IndexedObjectSeq {

  private val depth = IndexedJsonReaderToken.getDepth(tokens(startTokenIndex))
  /**
   * The cache level is one less than the token's depth, so childrenLC, at cacheLevel + 1, is the
   * cache indexed by depth itself.
   */
  private val cacheLevel = depth - 1

  // the children LC of the object token are at the next cache level
  lazy private val childrenLC: ILongArray = locationCaches(cacheLevel + 1)

  /**
   * Returns itself rather than building a new sequence, so entries are still decoded on each
   * access.
   */
  override def materialize()(implicit ctx: EvaluationContext): ObjectSeq = this

  override def toIterator()(implicit ctx: EvaluationContext): Iterator[KeyValuePair] = new Iterator[KeyValuePair] {

    // Starts one before the first entry because next() advances before reading.
    private var currentLcIndex = firstLcIndex - 1

    override def hasNext: Boolean = currentLcIndex < lastLcIndex

    override def next(): KeyValuePair = {
      this advance()
      getKvpValue(currentLcIndex)
    }

    private def advance(): Long = {
      currentLcIndex = currentLcIndex + 1
      currentLcIndex
    }
  }

  /**
   * Position 0 maps to firstLcIndex, so with firstLcIndex 4, index 2 reads cache entry 6.
   */
  override def apply(index: Int)(implicit ctx: EvaluationContext): Option[KeyValuePair] = {
    if (index < this.size) {
      Some(getKvpValue(firstLcIndex + index))
    } else {
      None
    }
  }

  /**
   * Wraps every entry whose key matches and gives None rather than an empty sequence when none
   * match.
   */
  override def allKeyValuesOf(key: Value[QualifiedName])(implicit ctx: EvaluationContext): Option[ObjectSeq] = {
    val objectSeq: ObjectSeq = this filter key
    if (objectSeq.isEmpty) {
      None
    } else {
      Some(objectSeq)
    }
  }

  /**
   * The range is inclusive: with firstLcIndex 4 and lastLcIndex 6 the size is 3, and lastLcIndex
   * equal to firstLcIndex - 1 gives 0.
   */
  override def size()(implicit ctx: EvaluationContext): Int = (lastLcIndex - (firstLcIndex - 1)).toInt

  override def isEmpty()(implicit ctx: EvaluationContext): Boolean = size == 0

  private def getKvpValue(lcIndex: Long): KeyValuePair = {
    val entry = childrenLC(lcIndex)
    val keyTokenIndex = TokenHelpers.LocationCacheEntryWrapper(entry).getTokenIndex
    val keyToken = tokens(keyTokenIndex)
    // The key text is decoded from the source input at the key token's offset and length.
    val keyName = input.readEncodedString(IndexedJsonReaderToken.getOffset(keyToken), IndexedJsonReaderToken.getValueLength(keyToken))
    val key = new JsonKey(keyName)
    // the value is the next token after the key and can be a complex object as well
    val value = JsonValue(keyTokenIndex + 1, tokens, locationCaches, input, Some(lcIndex), inputName)
    KeyValuePair(key, value)
  }

  private def filter(k: Value[QualifiedName])(implicit ctx: EvaluationContext): ObjectSeq = {
    ObjectSeq(createFilteredIterator(k))
  }

  /**
   * Only the first match is used, paired with the position the filtered iterator reports for it.
   */
  override def keyValueOfWithIndex(key: Value[QualifiedName])(implicit ctx: EvaluationContext): Option[(Int, KeyValuePair)] = {
    val iterator = this.createFilteredIterator(key)
    if (iterator.isEmpty) {
      None
    } else {
      val keyValuePair = iterator.next()
      val index = iterator.elementIndex
      Some((index, keyValuePair))
    }
  }

  // ---------------------------------
  // Private helpers: Creating filtered iterators shared by allKeyValuesOf and keyValueOfWithIndex
  // ---------------------------------

  /**
   * Create a filtered and indexed iterator for json token key names
   */
  private def createFilteredIterator(key: Value[QualifiedName])(implicit ctx: EvaluationContext): FilteredIndexedIterator = {
    new FilteredIndexedIterator(key, tokens, childrenLC, firstLcIndex, lastLcIndex, ctx) {

      // Supplies the hash applied to the key being searched, while getTokenHash reads the name
      // hash stored in each key token.
      def hashCodeCalculator: String => Int = JsonTokenHelper.hash _

      def getTokenIndex(lCEntry: TokenHelpers.LCEntry): Int = TokenHelpers.LocationCacheEntryWrapper(lCEntry).getTokenIndex

      def getKeyLength(token: TokenHelpers.Token): Long = IndexedJsonReaderToken.getKeyLength(token)

      def getTokenHash(token: TokenHelpers.Token): Int = IndexedJsonReaderToken.getNameHash(token)

      def getKvpValue(index: Long): KeyValuePair = JsonObjectSeq.this.getKvpValue(index)
    }
  }

}
