/*
 * Presents one JSON object, read from an indexed token stream, as a lazy sequence of key/value
 * pairs. The object's entries are the inclusive range firstLcIndex..lastLcIndex of the location
 * cache one level deeper than the object's start token. Each access turns a cache entry into a key
 * token plus the value token right after it. Key lookups build a filtered iterator over that same
 * range, using JSON-specific name hashing, and return the first match or all matches.
 */
package org.mule.weave.v2.module.json.reader.indexed

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.IndexedObjectSeq
import org.mule.weave.v2.model.structure.KeyValuePair
import org.mule.weave.v2.model.structure.ObjectSeq
import org.mule.weave.v2.model.structure.QualifiedName
import org.mule.weave.v2.model.structure.SimpleObjectSeq
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.reader.ILongArray
import org.mule.weave.v2.module.xml.reader.indexed.FilteredIndexedIterator
import org.mule.weave.v2.module.xml.reader.indexed.LocationCaches
import org.mule.weave.v2.module.xml.reader.indexed.TokenArray
import org.mule.weave.v2.module.reader.SourceReader
import org.mule.weave.v2.module.xml.reader.indexed.TokenHelpers.LocationCacheEntryWrapper

class JsonObjectSeq(startTokenIndex: Long,
                    firstLcIndex: Long,
                    lastLcIndex: Long,
                    tokens: TokenArray,
                    locationCaches: LocationCaches,
                    input: SourceReader,
                    inputName: String) extends SimpleObjectSeq with IndexedObjectSeq {

  /**
   * Lazy so that it reads depth only after construction; a strict val here would run before
   * depth's initializer below and see 0.
   */
  private lazy val childrenLC: ILongArray = locationCaches(depth + 1)

  /**
   * Entries are already read on demand from the token index, so no copy is made.
   */
  override def materialize()(implicit ctx: EvaluationContext): ObjectSeq = this

  override def toIterator()(implicit ctx: EvaluationContext): Iterator[KeyValuePair] = new Iterator[KeyValuePair] {

    // Starts one before the first entry because next() advances before reading.
    private var currentLcIndex = firstLcIndex - 1

    override def hasNext: Boolean = {
      currentLcIndex < lastLcIndex
    }

    override def next(): KeyValuePair = {
      advance()
      getKvpValue(currentLcIndex)
    }

    private def advance(): Long = {
      currentLcIndex = currentLcIndex + 1
      currentLcIndex
    }
  }

  override def apply(index: Long)(implicit ctx: EvaluationContext): KeyValuePair = {
    // Out-of-range positions give null instead of throwing.
    if (index < 0 || index >= size()) {
      null
    } else {
      getKvpValue(firstLcIndex + index)
    }
  }

  override def allKeyValuesOf(key: Value[QualifiedName])(implicit ctx: EvaluationContext): Option[ObjectSeq] = {
    val objectSeq = filter(key)
    if (objectSeq.isEmpty) None else Some(objectSeq)
  }

  override def size()(implicit ctx: EvaluationContext): Long = {
    // The range is inclusive: first=5, last=7 gives 7-(5-1)=3 entries, and last=first-1 gives 0.
    lastLcIndex - (firstLcIndex - 1)
  }

  override def isEmpty()(implicit ctx: EvaluationContext): Boolean = {
    size == 0
  }

  private def getKvpValue(lcIndex: Long) = {
    // The child cache entry points at the key's token; its index locates both key and value.
    val entry = childrenLC(lcIndex)
    val keyTokenIndex = entry.getTokenIndex
    val keyToken = tokens(keyTokenIndex)
    val key = new JsonKey(keyToken, input)
    // The value token directly follows its key token
    val value = JsonValue(keyTokenIndex + 1, tokens, locationCaches, input, Some(lcIndex), inputName)
    KeyValuePair(key, value)
  }

  private def filter(k: Value[QualifiedName])(implicit ctx: EvaluationContext): ObjectSeq = {
    // Wraps the filtered iterator, so every duplicate key is included, in object order.
    ObjectSeq(createFilteredIterator(k))
  }

  override def keyValueOfWithIndex(key: Value[QualifiedName])(implicit ctx: EvaluationContext): IndexedSelection[KeyValuePair] = {
    val iterator: FilteredIndexedIterator = createFilteredIterator(key)
    if (iterator.isEmpty) {
      null
    } else {
      // Only the first matching key is used; elementIndex then holds its position within this
      // object.
      val keyValuePair: KeyValuePair = iterator.next()
      val index = iterator.elementIndex
      IndexedSelection(index, keyValuePair)
    }
  }

  override def selectKeyValue(key: Value[QualifiedName])(implicit ctx: EvaluationContext): KeyValuePair = {
    val iterator: FilteredIndexedIterator = createFilteredIterator(key)
    if (iterator.isEmpty) {
      null
    } else {
      iterator.next()
    }
  }

  private def createFilteredIterator(key: Value[QualifiedName])(implicit ctx: EvaluationContext) = {
    new FilteredIndexedIterator(key,
      tokens,
      childrenLC,
      firstLcIndex,
      lastLcIndex) {

      // Keys are matched by hash and length first; these overrides give the JSON token layout for
      // both.
      override def hashCodeCalculator: String => Int = {
        JsonTokenHelper.hash
      }

      override def getTokenIndex(lCEntry: Long): Long = lCEntry.getTokenIndex

      override def getKeyLength(token: Array[Long]): Long = JsonTokenHelper.getKeyLength(token)

      override def getTokenHash(token: Array[Long]): Int = JsonTokenHelper.getNameHash(token)

      // Qualified with JsonObjectSeq.this so the call reaches the outer builder and not this
      // override itself.
      override def getKvpValue(index: Long): KeyValuePair = JsonObjectSeq.this.getKvpValue(index)
    }
  }

  override def selectValueWithIndex(key: Value[QualifiedName])(implicit ctx: EvaluationContext): IndexedSelection[Value[_]] = {
    val iterator: FilteredIndexedIterator = createFilteredIterator(key)
    if (iterator.isEmpty) {
      null
    } else {
      val keyValuePair: KeyValuePair = iterator.next()
      val index = iterator.elementIndex
      IndexedSelection(index, keyValuePair.value)
    }
  }

  /**
   * Depth is read from the object's own start token; its entries sit in the cache at depth + 1.
   */
  private val depth: Int = JsonTokenHelper.getDepth(tokens(startTokenIndex))
}
