/*
 * Exposes the key-value pairs at one XML nesting depth as a lazily evaluated object sequence over
 * an existing parse result. The pairs are that depth's location cache entries from firstLcIndex
 * through lastLcIndex inclusive. getKvpValue turns each entry into a token index and wraps it in
 * an XmlKeyValuePairValue, which is evaluated only when the pair is iterated, indexed or selected.
 * Key lookups build a FilteredIndexedIterator over the same range, supplying XML-specific hashing
 * and token decoding, and take either all matches or only the first.
 */
package org.mule.weave.v2.module.xml.reader.indexed

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.IndexedObjectSeq
import org.mule.weave.v2.model.structure.KeyValuePair
import org.mule.weave.v2.model.structure.ObjectSeq
import org.mule.weave.v2.model.structure.QualifiedName
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.reader.ILongArray
import org.mule.weave.v2.module.xml.reader.indexed.TokenHelpers.LocationCacheEntryWrapper
import org.mule.weave.v2.module.writer.WriterHelper

/**
 * firstLcIndex and lastLcIndex bound an inclusive range of the depth's location cache, so
 * lastLcIndex one below firstLcIndex gives an empty sequence.
 */
class XmlObjectSeq(depth: Int,
                   firstLcIndex: Long,
                   lastLcIndex: Long,
                   pr: ParseResult,
                   retriever: TokenValueRetriever)
  extends ObjectSeq with IndexedObjectSeq {

  /**
   * Indexed by absolute cache position, not by position within this sequence, and shared by every
   * iterator and lookup built here.
   */
  private val locationCache: ILongArray = pr.locationCaches(depth)


  /**
   * Takes an absolute cache index, and the pair it builds reads the tokens only once it is
   * evaluated.
   */
  def getKvpValue(index: Long): XmlKeyValuePairValue = {
    val entry = locationCache(index)
    val tokenIndex = LocationCacheEntryWrapper(entry).getTokenIndex
    new XmlKeyValuePairValue(tokenIndex, index, pr, retriever)
  }

  override def materialize()(implicit ctx: EvaluationContext): ObjectSeq = this

  override def toIterator()(implicit ctx: EvaluationContext): Iterator[KeyValuePair] = {
    new Iterator[KeyValuePair] {
      // Each iterator keeps its own cursor, so the sequence can be walked more than once.
      private var currentLcIndex = firstLcIndex - 1

      private def advance(): Long = {
        currentLcIndex += 1
        currentLcIndex
      }

      override def hasNext: Boolean = currentLcIndex < lastLcIndex

      // Past the end, this throws NoSuchElementException through the empty iterator, as the
      // Iterator contract expects.
      override def next(): KeyValuePair = {
        if (hasNext) {
          advance()
          getKvpValue(currentLcIndex).evaluate
        } else {
          Iterator.empty.next()
        }
      }
    }
  }

  /**
   * The index is relative to the sequence: with firstLcIndex 5, index 2 reads cache entry 7, and
   * an out-of-range index gives null instead of throwing.
   */
  override def apply(index: Long)(implicit ctx: EvaluationContext): KeyValuePair = {
    if (index < 0 || index >= size) {
      null
    } else {
      getKvpValue(firstLcIndex + index).evaluate
    }
  }

  private def filter(key: Value[QualifiedName])(implicit ctx: EvaluationContext): ObjectSeq = {
    ObjectSeq(createFilteredIterator(key), isInMemory = true)
  }

  private def createFilteredIterator(k: Value[QualifiedName])(implicit ctx: EvaluationContext) = {
    new FilteredIndexedIterator(k, this.pr.tokens, this.locationCache, this.firstLcIndex, this.lastLcIndex) {
      override def hashCodeCalculator: String => Int = XmlTokenHelper.hash

      override def getTokenIndex(lCEntry: Long): Long = LocationCacheEntryWrapper(lCEntry).getTokenIndex

      override def getKeyLength(token: Array[Long]): Long = XmlTokenHelper.getQnameLength(token)

      override def getTokenHash(token: Array[Long]): Int = XmlTokenHelper.get16BitHashCode(token)

      override def getKvpValue(index: Long): KeyValuePair = XmlObjectSeq.this.getKvpValue(index).evaluate

      override def matchesPreCheck(token: Array[Long], localNameToSearchHashCode: Int, qualifiedNameToSearch: QualifiedName): Boolean = {
        // Read on each pre-check, so the setting in the current context applies to every token
        // tested.
        val honourMixedContentStructure = ctx.serviceManager.settingsService.xmlReader.honourMixedContentStructure
        // With mixed content honoured, text and CDATA tokens only match the text field name
        if (honourMixedContentStructure && XmlTokenHelper.isTextOrCdata(token)) {
          qualifiedNameToSearch.name == WriterHelper.TEXT_FIELD_NAME
        } else {
          super.matchesPreCheck(token, localNameToSearchHashCode, qualifiedNameToSearch)
        }
      }
    }
  }

  override def allKeyValuesOf(key: Value[QualifiedName])(implicit ctx: EvaluationContext): Option[ObjectSeq] = {
    val objectSeq: ObjectSeq = filter(key)
    if (!objectSeq.isEmpty) {
      Some(objectSeq)
    } else {
      None
    }
  }

  /**
   * Counts the inclusive range, so first 5 and last 7 give 3.
   */
  override def size()(implicit ctx: EvaluationContext): Long = lastLcIndex - (firstLcIndex - 1)

  override def isEmpty()(implicit ctx: EvaluationContext): Boolean = size == 0

  /**
   * Returns the first matching pair together with the iterator's elementIndex for it, or null when
   * no key matches.
   */
  override def keyValueOfWithIndex(key: Value[QualifiedName])(implicit ctx: EvaluationContext): IndexedSelection[KeyValuePair] = {
    val iterator = createFilteredIterator(key)
    if (iterator.isEmpty) {
      null
    } else {
      val keyValuePair = iterator.next()
      val index = iterator.elementIndex
      IndexedSelection[KeyValuePair](index, keyValuePair)
    }
  }


  /**
   * Runs the same first-match search as keyValueOfWithIndex but keeps only the value of the pair.
   */
  override def selectValueWithIndex(key: Value[QualifiedName])(implicit ctx: EvaluationContext): IndexedSelection[Value[_]] = {
    val iterator = createFilteredIterator(key)
    if (iterator.isEmpty) {
      null
    } else {
      val keyValuePair = iterator.next()
      val index = iterator.elementIndex
      IndexedSelection[Value[_]](index, keyValuePair._2)
    }
  }
}
