/*
 * Keeps fixed-width tokens, longsPerToken longs each, back to back in one DefaultLongArray, so
 * token idx starts at long offset idx * longsPerToken. Tokens go in through += and ++=, come out
 * through apply, which copies them into a new array, and are scanned by foreach, map, iterator,
 * find and indexWhere. Close releases the backing array.
 */
package org.mule.weave.v2.module.xml.reader.indexed

import java.io.Closeable
import java.util.PrimitiveIterator.OfLong

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.module.reader.DefaultLongArray

class TokenArray(longsPerToken: Int = 2)(implicit ctx: EvaluationContext) extends Closeable {
  private val longArrays = new DefaultLongArray()

  def foreach[T](f: Array[Long] => Unit): Unit = {
    val len = this.size
    var i = 0
    while (i < len) {
      f.apply(this (i))
      i += 1
    }
  }

  def map[T](f: Array[Long] => T): Seq[T] = {
    val len = this.size
    val builder = Seq.newBuilder[T]
    var i = 0
    while (i < len) {
      builder += f.apply(this (i))
      i += 1
    }
    builder.result()
  }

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
   * Overwrites in place: with two longs per token, idx 3 writes longs 6 and 7 from the first two
   * values of elem.
   */
  def update(idx: Long, elem: Array[Long]): Unit = {
    val shiftedIndex = (idx * longsPerToken)
    for (i <- 0 until longsPerToken) {
      longArrays(shiftedIndex + i) = elem(i)
    }
  }

  def size: Long = {
    length
  }

  def length: Long = {
    // Integer division, so the result counts whole tokens only.
    longArrays.size / longsPerToken
  }

  def longsCount: Long = {
    longArrays.size
  }

  def apply(idx: Long): Array[Long] = {
    val shiftedIndex = (idx * longsPerToken)
    val longs = new Array[Long](longsPerToken)
    for (i <- 0 until longsPerToken) {
      longs(i) = longArrays(shiftedIndex+i)
    }
    longs
  }

  def last: Array[Long] = {
    this.apply(this.length - 1)
  }

  override def close(): Unit = {
    longArrays.close()
  }

  def clear(): Unit = {
    longArrays.clear()
  }

  /**
   * from is a long offset, not a token index; find and indexWhere scale their token index before
   * calling.
   */
  def longIterator(from: Long = 0): OfLong = {
    longArrays.iterator(from)
  }

  def iterator(from: Long): Iterator[Array[Long]] = {
    val iterator: OfLong = longArrays.iterator(from * longsPerToken)
    new TokenIterator(iterator, longsPerToken)
  }

  def find(predicate: Array[Long] => Boolean, from: Long = 0): Option[Array[Long]] = {
    // One buffer per call is refilled for each token; the loop stops on a match, so the returned
    // array holds that token.
    val arr: Array[Long] = new Array[Long](longsPerToken)
    val realFrom = from * longsPerToken
    val iterator = longIterator(realFrom)
    var found: Option[Array[Long]] = None
    while (found.isEmpty && iterator.hasNext) {
      loadArray(arr, iterator)
      if (predicate(arr)) {
        found = Some(arr)
      }
    }
    found
  }

  private def loadArray(arr: Array[Long], iterator: OfLong) = {
    var i = 0
    while (i < longsPerToken) {
      arr(i) = iterator.nextLong()
      i += 1
    }
  }

  def indexWhere(predicate: Array[Long] => Boolean, from: Long = 0): Long = {
    val arr: Array[Long] = new Array[Long](longsPerToken)
    val realFrom = from * longsPerToken
    val iterator = longIterator(realFrom)
    // Counts tokens, not longs: with from 2 and a match on the third token read, the result is 4;
    // no match gives -1.
    var index: Long = from
    var found: Boolean = false
    while (!found && iterator.hasNext) {
      loadArray(arr, iterator)
      if (predicate(arr)) {
        found = true
      } else {
        index += 1
      }
    }
    if (found) {
      index
    } else {
      -1L
    }
  }
}
