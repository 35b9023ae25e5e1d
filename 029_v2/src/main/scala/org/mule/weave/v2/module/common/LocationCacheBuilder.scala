package org.mule.weave.v2.module.common

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.module.reader.DefaultLongArray
import org.mule.weave.v2.module.xml.reader.indexed.TokenHelpers.LocationCacheEntryWrapper

/**
 * Each entry is a packed long; toString decodes it, e.g. "[3|4]" means token index 3 and first
 * child index 4.
 */
class LocationCache(implicit ctx: EvaluationContext) extends DefaultLongArray {

  override def toString(): String = {
    map((x) => {
      s"${LocationCacheEntryWrapper(x).getTokenIndex}|${LocationCacheEntryWrapper(x).getFirstChildIndex}"
    }).mkString("[", ", ", "]")
  }
}

/**
 * Builds the location caches of an indexed reader, one cache per depth. Tokens arrive in document
 * order. Each entry packs the token index (upper 32 bits) and the position, in the cache one level
 * deeper, of its first child (lower 32 bits), or NO_CHILDREN.
 * A token the helper marks for the cache (an element or container start) sits at its own depth; any
 * other token (text) is a child of the enclosing start at its depth, so it sits one level deeper.
 */
class LocationCacheBuilder[T](helper: TokenHelper)(implicit ctx: EvaluationContext) {

  private val caches = scala.collection.mutable.ArrayBuffer[LocationCache]()

  def addToken(token: T, tokenIndex: Long): Unit = {
    val longs = token.asInstanceOf[Array[Long]]
    val depth = helper.getDepth(longs) + (if (helper.shouldAddToLocationCache(longs)) 0 else 1)
    addToken(tokenIndex, depth)
  }

  /**
   * Adds an entry for the token at the given depth and links it as the first child of the last
   * entry one level up, when that entry has no child yet.
   */
  def addToken(tokenIndex: Long, depth: Int): Unit = {
    while (caches.size <= depth) {
      caches += new LocationCache()
    }
    val cache = caches(depth)
    cache += ((tokenIndex << 32) | LocationCacheBuilder.NO_CHILDREN)
    if (depth > 0 && caches(depth - 1).size() > 0) {
      val parentCache = caches(depth - 1)
      val parentIndex = parentCache.size() - 1
      val parent = parentCache(parentIndex)
      if ((parent & 0xFFFFFFFFL) == LocationCacheBuilder.NO_CHILDREN) {
        parentCache(parentIndex) = (parent & 0xFFFFFFFF00000000L) | (cache.size() - 1)
      }
    }
  }

  def build(): org.mule.weave.v2.module.xml.reader.indexed.LocationCaches = {
    new org.mule.weave.v2.module.xml.reader.indexed.LocationCaches(caches.toArray[org.mule.weave.v2.module.reader.ILongArray])
  }
}

object LocationCacheBuilder {
  /** The lower 32 bits of an entry without children: never a valid cache position. */
  val NO_CHILDREN: Long = 0xFFFFFFFFL
}
