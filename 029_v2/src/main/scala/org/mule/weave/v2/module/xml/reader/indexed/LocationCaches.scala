package org.mule.weave.v2.module.xml.reader.indexed

import java.io.Closeable
import org.mule.weave.v2.io.TrackingClosable
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.module.common.LocationCacheBuilder
import org.mule.weave.v2.module.reader.{ILongArray, LongArray}
import org.mule.weave.v2.module.xml.reader.indexed.TokenHelpers.{LCEntry, LocationCacheEntryWrapper}

import scala.annotation.tailrec

/**
  * Wraps multiple LocationCaches, each one for a different level of depth within the XML.
  * <p>
  * It provides different utility methods to help traverse the data described by the cache.
  * <p>
  * The location cache is an array containing entries for the tokens that are inside a tag. Each entry is
  * a long that holds the global token index together with additional data generated during indexation,
  * such as whether the tag has children and where its first child is located.
  *
  */
class LocationCaches(val lcs: Array[ILongArray]) extends Closeable with TrackingClosable {

  /**
    * Given a LocationCache index and a depth, returns whether that entry indicates the token has children or not.
    *
    * @param lcIndex The index to a token within a given location cache (not the global index).
    * @param depth   The depth of the location cache index.
    * @return <code>true</code> if the entry is not empty, <code>false</code> otherwise.
    */
  def hasChildren(lcIndex: Long, depth: Int): Boolean = {
    // An entry counts as non-empty exactly when its wrapper reports children. getNextNonEmpty uses
    // the same test to skip childless entries.
    TokenHelpers.LocationCacheEntryWrapper(get(lcIndex, depth)).hasChildren
  }

  /**
    * Starting from a given location within the location cache, return the next non-empty location within the
    * cache, if any, and None otherwise.
    */
  @tailrec
  private def getNextNonEmpty(lc: ILongArray, index: Long): Option[LCEntry] = {
    assertNotClosed()
    // Scanning starts after the given entry, so that entry itself is never returned. Tail
    // recursion keeps long runs of childless entries from growing the stack.
    val nextIndex = index + 1
    if (nextIndex >= lc.size) {
      None
    } else {
      if (TokenHelpers.LocationCacheEntryWrapper(lc(nextIndex)).hasChildren) {
        Some(lc(nextIndex))
      } else {
        getNextNonEmpty(lc, nextIndex)
      }
    }
  }

  /**
    * Given an index within a location cache and a given depth within the tree, returns the indexes from
    * the next depth level that contain the first child and the last child start nodes
    *
    * @param lcIndex The index within the location cache for that depth.
    * @param depth   The depth the token pointed by lcIndex
    * @return The indexes for the next depth level that surround the children.
    */
  def getFirstAndLastChildren(lcIndex: Long, depth: Int): (Long, Long) = {
    assertNotClosed()
    // (-1, -1) marks the childless case, so callers must check for it before treating the result
    // as a range.
    if (!hasChildren(lcIndex, depth)) {
      (-1, -1)
    } else {
      val lc: ILongArray = lcs(depth)
      val firstChildIndex = TokenHelpers.LocationCacheEntryWrapper(lc(lcIndex)).getFirstChildIndex
      // The children of one entry sit together in the next depth's cache. They end just before the
      // first child of the next entry that has children. Example: first child 4, and the next
      // non-empty sibling's first child is 9, giving (4, 8).
      getNextNonEmpty(lc, lcIndex) match {
        case Some(nextSibling) => (firstChildIndex, TokenHelpers.LocationCacheEntryWrapper(nextSibling).getFirstChildIndex - 1)
        // When no later entry at this depth has children, the range runs to the last entry of the
        // next depth.
        case None => (firstChildIndex, lcs(depth + 1).size - 1)
      }
    }
  }

  /**
    * Find the index within the given depth's location cache that contains the passed token index.
    *
    * @param tokenIndex the global token index to look for.
    * @param depth      The depth within the location cache.
    * @return The index corresponding to the token or -1 if not found.
    */
  def indexOf(tokenIndex: Long, depth: Int): TokenHelpers.LCEntry = {
    assertNotClosed()
    // This is a linear scan over the whole depth. The result is a position in this cache, or -1
    // when no entry matches.
    lcs(depth).indexWhere((v) => TokenHelpers.LocationCacheEntryWrapper(v).indexMatches(tokenIndex))
  }

  /**
    * Returns the location cache entry for the given token index and depth. It is not the index within the location cache
    * but the global token array index.
    * <p>
    * Note: This method does not check for the existence of the given token, and it will fail if it is not present.
    *
    * @param tokenIndex The global token index.
    * @param depth      The depth the token pointed by index
    * @return Returns the location cache entry
    */
  def getByGlobalIndex(tokenIndex: Long, depth: Int): TokenHelpers.LCEntry = {
    assertNotClosed()
    val cache = lcs(depth)
    // This is a linear scan like indexOf, but it returns the stored entry instead of its position.
    val maybeEntry = cache.find((entry) => LocationCacheEntryWrapper(entry).indexMatches(tokenIndex))
    // Throws NoSuchElementException when no entry at this depth matches the token index.
    maybeEntry.get
  }

  /**
    * Returns the location cache entry for the given token index and depth. It is not the index within the location cache
    * but the internal index to the location entry array.
    * <p>
    * Note: This method does not check for the existence of the given token, and it will fail if it is not present.
    *
    * @param lcIndex The internal index.
    * @param depth   The depth the token pointed by lcIndex
    * @return Returns the location cache entry
    */
  def get(lcIndex: Long, depth: Int): TokenHelpers.LCEntry = {
    assertNotClosed()
    val lc = lcs(depth)
    lc(lcIndex)
  }

  def toHumanReadable: Array[Seq[LocationCacheEntryHelper]] = {
    lcs.map(lc => lc.map(v => new LocationCacheEntryHelper(v)))
  }

  def apply(i: Int): ILongArray = {
    assertNotClosed()
    // A depth past the deepest level yields an empty array instead of failing. A negative depth
    // still reaches lcs and throws.
    if (i >= size) {
      new LongArray()
    } else {
      lcs(i)
    }
  }

  def size: Int = {
    lcs.length
  }

  override def close(): Unit = {
    // Marking the cache closed first makes every checked accessor fail before the underlying
    // arrays are released.
    super[TrackingClosable].close()
    lcs.foreach(_.close())
  }

  def iterator: Iterator[ILongArray] = {
    assertNotClosed()
    lcs.iterator
  }
}

object LocationCaches {

  def apply(tokens: TokenArray)(implicit ctx: EvaluationContext): LocationCaches = {
    // Text and CDATA tokens only get entries when this reader setting is on. Otherwise only the
    // tokens that XmlTokenHelper selects are cached.
    val honourMixedContentStructure: Boolean = ctx.serviceManager.settingsService.xmlReader.honourMixedContentStructure
    val builder = new LocationCacheBuilder[Array[Long]](XmlTokenHelper)
    val tokensLength = tokens.length
    var i: Long = 0

    while (i < tokensLength) {
      val token = tokens(i)
      if (XmlTokenHelper.shouldAddToLocationCache(token)) {
        // Tokens reach the builder in global order, each paired with its global index i.
        builder.addToken(token, i)
      } else if (honourMixedContentStructure && XmlTokenHelper.isTextOrCdata(token) && shouldAddTextTokenToLocationCache(i, tokens)) {
        builder.addToken(token, i)
      }
      i += 1
    }
    builder.build()
  }

  /**
    * Determines wether a Text or CData token should be added to the Location Cache.
    * <p/>
    * The logic is to determine who's the parent of the text token and add a Location Cache entry only if that parent was also added to the Location Cache by
    * {@link XmlTokenHelper#shouldAddToLocationCache(java.lang.Object)}
    * <p/>
    * A text token can appear in 2 cases:
    * 1. Inside a element.: Example: <element>hello world</element>. That text token will be considered
    * 2. As sibling of another element in the same level.: Example: <element /> hello world <element />
    * In this scenario the <text> will be considered
    *
    * @return true if the text token should be added or false otherwise
    */
  private def shouldAddTextTokenToLocationCache(tokenIndex: Long, tokens: TokenArray): Boolean = {
    val token = tokens(tokenIndex)
    // A text token carries its element's depth; beside that element's children it sits one level deeper.
    val depth = XmlTokenHelper.getDepth(token) + 1
    val previousTokenIndex: Long = tokenIndex - 1

    // Only the first of consecutive text or CDATA tokens at the same depth gets an entry.
    val previousTextAtSameDepth = previousTokenIndex >= 0 && {
      val previousToken = tokens(previousTokenIndex)
      XmlTokenHelper.isTextOrCdata(previousToken) && XmlTokenHelper.getDepth(previousToken) + 1 == depth
    }

    if (previousTextAtSameDepth) {
      false
    } else {
      val nextStartTokenIndex: Long = findNextStartTokenIndex(tokenIndex, tokens)
      // A next start element deeper than the text excludes it. A shallower one defers the decision
      // to the preceding start element.
      if (nextStartTokenIndex != -1) {
        val nextStartTokenDepth = XmlTokenHelper.getDepth(tokens(nextStartTokenIndex))
        if (nextStartTokenDepth == depth) { //<element>hello world</element>
          true
        } else if (nextStartTokenDepth < depth) {
          val previousStartTokenIndex: Long = findPreviousStartTokenIndex(tokenIndex, tokens)
          if (previousStartTokenIndex != -1) {
            val previousStartTokenDepth = XmlTokenHelper.getDepth(tokens(previousStartTokenIndex))
            // The text is added only when the preceding start element is at its depth or deeper.
            // With no start element before it, the text is skipped.
            previousStartTokenDepth >= depth //<element /> hello world <element />, //<element> hello world <element /> </element>
          } else {
            false
          }
        } else {
          false
        }
      } else {
        // No start element follows, so the preceding start element alone decides, by the same
        // depth rule.
        val previousStartTokenIndex: Long = findPreviousStartTokenIndex(tokenIndex, tokens)
        if (previousStartTokenIndex != -1) {
          val previousStartTokenDepth = XmlTokenHelper.getDepth(tokens(previousStartTokenIndex))
          previousStartTokenDepth >= depth //<element>hello world</element>
        } else {
          false
        }
      }
    }
  }

  /**
   * Returns the first start element, with or without null, after the given token, or -1 if there
   * is none. Each call scans linearly from the text token.
   */
  private def findNextStartTokenIndex(sinceTokenIndex: Long, tokens: TokenArray): Long = {
    val tokensLength = tokens.length
    var nextStartTokenIndex: Long = -1
    var index: Long = sinceTokenIndex + 1
    while (index < tokensLength && nextStartTokenIndex == -1) {
      val token = tokens(index)
      if (XmlTokenHelper.isStartElement(token) || XmlTokenHelper.isStartElementWithNull(token)) {
        nextStartTokenIndex = index
      }
      index += 1
    }
    nextStartTokenIndex
  }

  /**
   * Returns the nearest start element before the given token, or -1 if there is none. Its depth is
   * not checked against the text's.
   */
  private def findPreviousStartTokenIndex(sinceTokenIndex: Long, tokens: TokenArray): Long = {
    var parentTokenIndex: Long = -1
    var index: Long = sinceTokenIndex - 1
    while (index >= 0 && parentTokenIndex == -1) {
      val token = tokens(index)
      if (XmlTokenHelper.isStartElement(token) || XmlTokenHelper.isStartElementWithNull(token)) {
        parentTokenIndex = index
      }
      index -= 1
    }
    parentTokenIndex
  }
}
