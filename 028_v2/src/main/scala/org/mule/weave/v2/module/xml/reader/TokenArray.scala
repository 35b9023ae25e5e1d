/*
 * Stores a sequence of fixed-width tokens, each longsPerToken longs, laid end to end in one
 * DefaultLongArray, so token i occupies longs i*longsPerToken up to
 * i*longsPerToken+longsPerToken-1. Appends write raw longs and indexed reads copy one token's
 * slice into a new array. The search methods instead walk a long iterator and refill one scratch
 * array per token.
 */
package org.mule.weave.v2.module.xml.reader

import java.util.PrimitiveIterator.OfLong

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.module.reader.DefaultLongArray

import java.io.Closeable

class TokenArray(longsPerToken: Int = 2)(implicit ctx: EvaluationContext) extends Closeable {

  private val longArrays = new DefaultLongArray()

  def foreach[T](f: Array[Long] => Unit): Unit = {
    val len = size
    var i: Long = 0
    while (i < len) {
      f(apply(i))
      i += 1
    }
  }

  def map[T](f: Array[Long] => T): Seq[T] = {
    val len = size
    val builder = Seq.newBuilder[T]
    var i: Long = 0
    while (i < len) {
      builder += f(apply(i))
      i += 1
    }
    builder.result()
  }

  /**
   * Appends every long of token as given, so the token must hold exactly longsPerToken longs; a
   * shorter or longer one shifts every later token off its boundary.
   */
  def +=(token: Array[Long]): Unit = {
    longArrays ++= token
  }

  def ++=(tokens: Array[Array[Long]]): Unit = {
    tokens.foreach(token => {
      this += token
    })
  }

  def ++=(tokens: Seq[Array[Long]]): Unit = {
    tokens.foreach(token => {
      this += token
    })
  }

  /**
   * Overwrites a stored token in place: with longsPerToken 2, idx 3 writes longs 6 and 7. Only the
   * first longsPerToken entries of elem are read.
   */
  def update(idx: Long, elem: Array[Long]): Unit = {
    val shiftedIndex: Long = idx * longsPerToken
    val longs = elem
    (0 until longsPerToken).foreach { i =>
      longArrays(shiftedIndex + i) = longs(i)
    }
  }

  def size: Long = {
    length
  }

  /**
   * Integer division, so a trailing partial token is not counted: 7 longs at 2 per token gives
   * length 3.
   */
  def length: Long = {
    longArrays.size() / longsPerToken
  }

  def longsCount: Long = {
    longArrays.size()
  }

  /**
   * Returns a fresh copy, so changing the result leaves the stored longs untouched.
   */
  def apply(idx: Long): Array[Long] = {
    val shiftedIndex: Long = idx * longsPerToken
    val longs = new Array[Long](longsPerToken)
    for (i <- 0 until longsPerToken) {
      longs(i) = longArrays(shiftedIndex + i)
    }
    longs
  }

  def last: Array[Long] = apply(length - 1)

  override def close(): Unit = longArrays.close

  def clear(): Unit = {
    longArrays.clear()
  }

  def longIterator(from: Long = 0): OfLong = {
    longArrays.iterator(from)
  }

  def iterator(from: Long): Iterator[Array[Long]] = {
    val iterator = longArrays.iterator(from * longsPerToken)
    new TokenIterator(iterator, longsPerToken)
  }

  /**
   * The Some holds the scratch array filled with the matching token; it is allocated per call, so
   * later calls do not overwrite it. None means no token at or after from matched.
   */
  def find(predicate: Array[Long] => Boolean, from: Long = 0): Option[Array[Long]] = {
    val arr = new Array[Long](longsPerToken)
    val realFrom = from * longsPerToken
    val iterator = longIterator(realFrom)
    while (iterator.hasNext) {
      loadArray(arr, iterator)
      if (predicate(arr)) {
        return Some(arr)
      }
    }
    return None
  }

  private def loadArray(arr: Array[Long], iterator: OfLong): Unit = {
    for (i <- 0 until longsPerToken) {
      arr(i) = iterator.nextLong()
    }
  }

  /**
   * Returns the token index of the first match at or after from, counting up from from rather than
   * from zero, or -1 when nothing matches.
   */
  def indexWhere(predicate: Array[Long] => Boolean, from: Long = 0): Long = {
    val arr = new Array[Long](longsPerToken)
    val realFrom = from * longsPerToken
    val iterator = longIterator(realFrom)
    var index: Long = from
    while (iterator.hasNext) {
      loadArray(arr, iterator)
      if (predicate(arr)) {
        return index
      }
      index += 1
    }
    -1
  }
}
