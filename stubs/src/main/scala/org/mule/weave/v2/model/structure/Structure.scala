// Stand-in for the weave engine's structure: names, key/value pairs, object and array sequences.
package org.mule.weave.v2.model.structure

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.{KeyValue, Value}

import scala.collection.mutable.ArrayBuffer

case class Namespace(prefix: String, uri: String)

case class QualifiedName(name: String, namespace: Option[Namespace]) {
  /** A selector without a namespace matches any namespace; otherwise the URIs must be equal. */
  def matches(other: QualifiedName): Boolean = {
    name == other.name && (namespace.isEmpty || other.namespace.exists(_.uri == namespace.get.uri) ||
      (other.namespace.isEmpty && namespace.get.uri.isEmpty))
  }
}

case class KeyValuePair(_1: Value[QualifiedName], _2: Value[_], lazyKey: Boolean = false) {
  def value: Value[_] = _2

  def key: Value[QualifiedName] = _1
}

object KeyValuePair {
  /** A pair with an eager key (for Java callers, which cannot use the default). */
  def apply(key: Value[QualifiedName], value: Value[_]): KeyValuePair = new KeyValuePair(key, value)
}

case class NameValuePair(_1: Value[QualifiedName], _2: Value[_]) {
  def value: Value[_] = _2
}

/** The attributes of a key. */
case class NameSeq(pairs: scala.collection.Seq[NameValuePair]) {
  def toIterator(): Iterator[NameValuePair] = pairs.iterator

  def size(): Long = pairs.size

  def isEmpty(): Boolean = pairs.isEmpty
}

case class IndexedSelection[T](index: Int, value: T)

object IteratorHelper {
  def sizeOf(it: Iterator[_]): Long = {
    var n = 0L
    while (it.hasNext) {
      it.next()
      n += 1
    }
    n
  }
}

trait ObjectSeq {
  type IndexedSelection[T] = org.mule.weave.v2.model.structure.IndexedSelection[T]

  protected def IndexedSelection: org.mule.weave.v2.model.structure.IndexedSelection.type = org.mule.weave.v2.model.structure.IndexedSelection

  def toIterator()(implicit ctx: EvaluationContext): Iterator[KeyValuePair]

  /** The pair at the index, or null when there is none. */
  def apply(index: Long)(implicit ctx: EvaluationContext): KeyValuePair

  def size()(implicit ctx: EvaluationContext): Long

  def isEmpty()(implicit ctx: EvaluationContext): Boolean

  def allKeyValuesOf(key: Value[QualifiedName])(implicit ctx: EvaluationContext): Option[ObjectSeq]

  /** The first pair whose key matches, with its index, or null. */
  def keyValueOfWithIndex(key: Value[QualifiedName])(implicit ctx: EvaluationContext): IndexedSelection[KeyValuePair]

  def selectValueWithIndex(key: Value[QualifiedName])(implicit ctx: EvaluationContext): IndexedSelection[Value[_]] = {
    val selection = keyValueOfWithIndex(key)
    if (selection == null) null else IndexedSelection(selection.index, selection.value._2)
  }

  def selectKeyValue(key: Value[QualifiedName])(implicit ctx: EvaluationContext): KeyValuePair = {
    val selection = keyValueOfWithIndex(key)
    if (selection == null) null else selection.value
  }

  def selectValue(key: Value[QualifiedName])(implicit ctx: EvaluationContext): Value[_] = {
    val selection = selectValueWithIndex(key)
    if (selection == null) null else selection.value
  }

  def materialize()(implicit ctx: EvaluationContext): ObjectSeq =
    ObjectSeq(toIterator().map(kvp => KeyValuePair(kvp._1.materialize, kvp._2.materialize)).toVector)

  def attributeOf(key: Value[QualifiedName])(implicit ctx: EvaluationContext): Option[Value[NameSeq]] = {
    val kvp = selectKeyValue(key)
    if (kvp == null) None
    else kvp._1 match {
      case k: KeyValue => k.attributes
      case _ => None
    }
  }
}

trait SimpleObjectSeq extends ObjectSeq

trait IndexedObjectSeq extends ObjectSeq

/** An object sequence over pairs held in memory. */
class SeqObjectSeq(pairs: scala.collection.Seq[KeyValuePair]) extends SimpleObjectSeq with IndexedObjectSeq {
  override def toIterator()(implicit ctx: EvaluationContext): Iterator[KeyValuePair] = pairs.iterator

  override def apply(index: Long)(implicit ctx: EvaluationContext): KeyValuePair =
    if (index < 0 || index >= pairs.size) null else pairs(index.toInt)

  override def size()(implicit ctx: EvaluationContext): Long = pairs.size

  override def isEmpty()(implicit ctx: EvaluationContext): Boolean = pairs.isEmpty

  override def allKeyValuesOf(key: Value[QualifiedName])(implicit ctx: EvaluationContext): Option[ObjectSeq] = {
    val name = key.evaluate
    val found = pairs.filter(kvp => name.matches(kvp._1.evaluate))
    if (found.isEmpty) None else Some(new SeqObjectSeq(found))
  }

  override def keyValueOfWithIndex(key: Value[QualifiedName])(implicit ctx: EvaluationContext): IndexedSelection[KeyValuePair] = {
    val name = key.evaluate
    val index = pairs.indexWhere(kvp => name.matches(kvp._1.evaluate))
    if (index < 0) null else IndexedSelection(index, pairs(index))
  }

  override def materialize()(implicit ctx: EvaluationContext): ObjectSeq =
    new SeqObjectSeq(pairs.map(kvp => KeyValuePair(kvp._1.materialize, kvp._2.materialize)))
}

/** An object sequence read once from an iterator and kept (so it can be walked again). */
class IteratorObjectSeq(it: Iterator[KeyValuePair]) extends SimpleObjectSeq {
  private val buffer = ArrayBuffer[KeyValuePair]()

  private def fillTo(index: Long): Boolean = {
    while (buffer.size <= index && it.hasNext) buffer += it.next()
    buffer.size > index
  }

  private def all: SeqObjectSeq = {
    while (it.hasNext) buffer += it.next()
    new SeqObjectSeq(buffer)
  }

  override def toIterator()(implicit ctx: EvaluationContext): Iterator[KeyValuePair] = new Iterator[KeyValuePair] {
    private var i = 0

    override def hasNext: Boolean = fillTo(i)

    override def next(): KeyValuePair = {
      fillTo(i)
      i += 1
      buffer(i - 1)
    }
  }

  override def apply(index: Long)(implicit ctx: EvaluationContext): KeyValuePair = if (index >= 0 && fillTo(index)) buffer(index.toInt) else null

  override def size()(implicit ctx: EvaluationContext): Long = all.size()

  override def isEmpty()(implicit ctx: EvaluationContext): Boolean = !fillTo(0)

  override def allKeyValuesOf(key: Value[QualifiedName])(implicit ctx: EvaluationContext): Option[ObjectSeq] = all.allKeyValuesOf(key)

  override def keyValueOfWithIndex(key: Value[QualifiedName])(implicit ctx: EvaluationContext): IndexedSelection[KeyValuePair] = all.keyValueOfWithIndex(key)
}

object ObjectSeq {
  def apply(pairs: scala.collection.Seq[KeyValuePair], cacheKeys: Boolean = false): ObjectSeq = new SeqObjectSeq(pairs)

  def apply(it: Iterator[KeyValuePair]): ObjectSeq = new IteratorObjectSeq(it)

  def apply(it: Iterator[KeyValuePair], isInMemory: Boolean): ObjectSeq = new IteratorObjectSeq(it)

  def createSimpleObject(pairs: scala.collection.Seq[KeyValuePair], cachedSize: Boolean = true): ObjectSeq = new SeqObjectSeq(pairs)

  val empty: ObjectSeq = new SeqObjectSeq(Vector())
}

trait ArraySeq {
  def toIterator(): Iterator[Value[_]]

  def apply(index: Long)(implicit ctx: EvaluationContext): Option[Value[_]]

  def size()(implicit ctx: EvaluationContext): Long

  def isEmpty()(implicit ctx: EvaluationContext): Boolean

  def materialize()(implicit ctx: EvaluationContext): ArraySeq = ArraySeq(toIterator().map(_.materialize).toVector)

  def toSeq(): Seq[Value[_]] = toIterator().toSeq

  def headTail()(implicit ctx: EvaluationContext): (Value[_], ArraySeq) = {
    val all = toIterator().toVector
    (all.head, ArraySeq(all.tail))
  }
}

class SeqArraySeq(values: scala.collection.Seq[Value[_]]) extends ArraySeq {
  override def toIterator(): Iterator[Value[_]] = values.iterator

  override def apply(index: Long)(implicit ctx: EvaluationContext): Option[Value[_]] =
    if (index >= 0 && index < values.size) Some(values(index.toInt)) else None

  override def size()(implicit ctx: EvaluationContext): Long = values.size

  override def isEmpty()(implicit ctx: EvaluationContext): Boolean = values.isEmpty

  override def toSeq(): Seq[Value[_]] = values.toVector
}

/** An array read once from an iterator and kept (so it can be walked again). */
class IteratorArraySeq(it: Iterator[Value[_]]) extends ArraySeq {
  private val buffer = ArrayBuffer[Value[_]]()

  private def fillTo(index: Long): Boolean = {
    while (buffer.size <= index && it.hasNext) buffer += it.next()
    buffer.size > index
  }

  override def toIterator(): Iterator[Value[_]] = new Iterator[Value[_]] {
    private var i = 0

    override def hasNext: Boolean = fillTo(i)

    override def next(): Value[_] = {
      fillTo(i)
      i += 1
      buffer(i - 1)
    }
  }

  override def apply(index: Long)(implicit ctx: EvaluationContext): Option[Value[_]] = if (index >= 0 && fillTo(index)) Some(buffer(index.toInt)) else None

  override def size()(implicit ctx: EvaluationContext): Long = {
    while (it.hasNext) buffer += it.next()
    buffer.size
  }

  override def isEmpty()(implicit ctx: EvaluationContext): Boolean = !fillTo(0)
}

object ArraySeq {
  def apply(values: scala.collection.Seq[Value[_]], cachedSize: Boolean = false): ArraySeq = new SeqArraySeq(values)

  def apply(it: Iterator[Value[_]], materialized: Boolean): ArraySeq = new IteratorArraySeq(it)

  val empty: ArraySeq = new SeqArraySeq(Vector())
}

/** A character sequence whose text is produced on demand by a reader. */
trait BufferedCharSequence extends CharSequence

trait StreamSourceBufferedCharSequencePosition

trait StreamSourceBufferedCharSequenceReader[P <: StreamSourceBufferedCharSequencePosition] {
  def reset(): Unit

  def seek(position: P): Unit

  def position(): P

  def read(length: Int): Option[String]

  def readAll(): String
}

class StreamSourceBufferedCharSequence(reader: StreamSourceBufferedCharSequenceReader[_]) extends BufferedCharSequence {
  private lazy val text: String = {
    reader.reset()
    reader.readAll()
  }

  override def length(): Int = text.length

  override def charAt(index: Int): Char = text.charAt(index)

  override def subSequence(start: Int, end: Int): CharSequence = text.subSequence(start, end)

  override def toString: String = text
}

object StreamSourceBufferedCharSequence {
  def apply(reader: StreamSourceBufferedCharSequenceReader[_]): StreamSourceBufferedCharSequence = new StreamSourceBufferedCharSequence(reader)
}
