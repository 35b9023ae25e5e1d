/*
 * Walks the location-cache entries from firstLcIndex through lastLcIndex inclusive and yields only
 * the key/value pairs whose key matches a searched qualified name. Subclasses supply the
 * entry-to-token mapping, token hash, key length, pair construction and hash function. A cheap
 * hash-and-length check runs first, and only then is the pair built and fully compared. hasNext
 * does the scanning and holds a found match until next returns it.
 */
package org.mule.weave.v2.module.xml.reader.indexed

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.KeyValuePair
import org.mule.weave.v2.model.structure.QualifiedName
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.reader.ILongArray

abstract class FilteredIndexedIterator(keyToSearch: Value[QualifiedName],
                                       tokens: TokenArray,
                                       locationCache: ILongArray,
                                       firstLcIndex: Long,
                                       lastLcIndex: Long)
                                      (implicit ctx: EvaluationContext) extends Iterator[KeyValuePair] {
  /**
   * Starts one before firstLcIndex so the first advance lands on firstLcIndex.
   */
  private var currentLcIndex: Long = firstLcIndex - 1
  private var nextValue: KeyValuePair = _
  /**
   * True while nextValue holds a match that next has not yet returned; hasNext sets it and next
   * clears it.
   */
  private var nextValueDefined: Boolean = false

  private val qualifiedNameToSearch: QualifiedName = keyToSearch.evaluate

  /**
   * Hashed once, so that each pre-check compares against the same value.
   */
  private val localNameToSearchHashCode: Int = hashCodeCalculator(qualifiedNameToSearch.name)

  def getTokenIndex(lcEntry: TokenHelpers.LCEntry): Long

  def getTokenHash(token: Array[Long]): Int

  def getKeyLength(token: Array[Long]): Long

  def getKvpValue(index: Long): KeyValuePair

  def hashCodeCalculator: String => Int

  def matchesPreCheck(index: Long): Boolean = {
    val entry = locationCache(index)
    val tokenIndex = getTokenIndex(entry)
    val token = tokens(tokenIndex)
    matchesPreCheck(token, localNameToSearchHashCode, qualifiedNameToSearch)
  }

  def matchesPreCheck(token: Array[TokenHelpers.LCEntry], localNameToSearchHashCode: Int, qualifiedNameToSearch: QualifiedName): Boolean = {
    /*
     * Cheap checks before the full name match: the hash must agree and the key must not be shorter than the local name
     */
    getTokenHash(token) == localNameToSearchHashCode && getKeyLength(token) >= qualifiedNameToSearch.name.length()
  }

  def setValueOnSuccess(index: Long): Boolean = {
    nextValue = getKvpValue(index)
    val value = nextValue._1
    // The full name match decides; nextValue is overwritten even on a mismatch, but only a match
    // sets the flag.
    val success = qualifiedNameToSearch.matches(value.evaluate)
    success && {
      nextValueDefined = true
      true
    }
  }

  override def hasNext: Boolean = {
    if (!this.nextValueDefined) {
      if (currentLcIndex >= lastLcIndex) {
        false
      } else {
        advance()
        // With firstLcIndex 5 and lastLcIndex 7, entries 5, 6 and 7 are tried in turn, and false
        // is returned once 7 fails.
        while (!matchesPreCheck(currentLcIndex) || !setValueOnSuccess(currentLcIndex)) {
          if (currentLcIndex >= lastLcIndex) {
            return false
          }
          advance()
        }
        true
      }
    } else {
      true
    }
  }

  override def next(): KeyValuePair = {

    (if (hasNext) {
      nextValueDefined = false
      nextValue
    } else {
      // Throws NoSuchElementException once no match remains.
      Iterator.empty.next()
    })

  }

  def advance(): Long = {
    currentLcIndex = currentLcIndex + 1
    currentLcIndex
  }

  /**
   * Offset from firstLcIndex of the last examined entry, which after a match is the matched entry.
   */
  def elementIndex(): Int = {
    (currentLcIndex - firstLcIndex).toInt
  }

}
