// Stand-in for the weave engine's growable arrays of longs (token and location-cache storage) and a de-duplicating array set.
package org.mule.weave.v2.module.reader

import java.util.PrimitiveIterator

import org.mule.weave.v2.model.EvaluationContext

import scala.collection.mutable.ArrayBuffer

trait ILongArray extends AutoCloseable {
  def apply(index: Long): Long

  def update(index: Long, value: Long): Unit

  def size(): Long

  def indexWhere(p: Long => Boolean): Long = {
    var i = 0L
    val len = size()
    while (i < len) {
      if (p(apply(i))) return i
      i += 1
    }
    -1
  }

  def find(p: Long => Boolean): Option[Long] = {
    val i = indexWhere(p)
    if (i < 0) None else Some(apply(i))
  }

  def map[T](f: Long => T): Seq[T] = {
    val builder = Seq.newBuilder[T]
    var i = 0L
    val len = size()
    while (i < len) {
      builder += f(apply(i))
      i += 1
    }
    builder.result()
  }

  override def close(): Unit = {}
}

class LongArray(initialCapacity: Int = 16) extends ILongArray {
  private var data = new Array[Long](Math.max(initialCapacity, 1))
  private var length = 0L

  private def ensure(capacity: Long): Unit = {
    if (capacity > data.length) {
      var n = data.length.toLong
      while (n < capacity) n *= 2
      data = java.util.Arrays.copyOf(data, n.toInt)
    }
  }

  override def apply(index: Long): Long = {
    if (index < 0 || index >= length) throw new IndexOutOfBoundsException(s"Index $index, size $length")
    data(index.toInt)
  }

  override def update(index: Long, value: Long): Unit = {
    ensure(index + 1)
    data(index.toInt) = value
    if (index >= length) length = index + 1
  }

  def +=(value: Long): Unit = update(length, value)

  def ++=(values: Array[Long]): Unit = values.foreach(v => this += v)

  override def size(): Long = length

  def clear(): Unit = length = 0

  def iterator(from: Long): PrimitiveIterator.OfLong = new PrimitiveIterator.OfLong {
    private var i = from

    override def hasNext: Boolean = i < length

    // This nextLong does not check hasNext, unlike the PrimitiveIterator.OfLong contract, which
    // throws NoSuchElementException at the end: past size() it returns a leftover slot or throws
    // ArrayIndexOutOfBoundsException once past the array's capacity.
    override def nextLong(): Long = {
      i += 1
      data((i - 1).toInt)
    }
  }
}

class DefaultLongArray()(implicit ctx: EvaluationContext) extends LongArray()

class GrowableArraySet[T] {
  private val items = ArrayBuffer[T]()
  private val indexes = scala.collection.mutable.HashMap[T, Int]()

  /** The index of the item, added if new. */
  def add(item: T): Int = indexes.getOrElseUpdate(item, { items += item; items.size - 1 })

  def apply(index: Int): T = items(index)

  def size: Int = items.size
}
