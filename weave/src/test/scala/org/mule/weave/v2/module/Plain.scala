package org.mule.weave.v2.module

import _root_.java.io.ByteArrayInputStream
import _root_.java.nio.charset.StandardCharsets

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.{ArraySeq, ObjectSeq}
import org.mule.weave.v2.model.values.{KeyValue, Value}
import org.mule.weave.v2.module.reader.SourceProvider

/** Test helpers: read text through a data format, and turn values into plain lists and maps. */
object Plain {
  implicit val ctx: EvaluationContext = EvaluationContext()

  /** A source that is not in memory, so the readers take their indexed path. */
  def streamSource(text: String): SourceProvider =
    SourceProvider(new _root_.java.io.BufferedInputStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8)


  def readWith(format: DataFormat[_, _], source: SourceProvider, options: (String, Any)*): Value[_] = {
    val reader = format.reader(source)
    options.foreach(o => reader.settings.set(o._1, o._2))
    reader.read("in")
  }

  /** Objects become lists of (key, value) pairs (keys with their attributes), arrays lists, numbers strings. */
  def plain(value: Value[_]): Any = value.evaluate match {
    case obj: ObjectSeq => obj.toIterator().toList.map(kvp => (keyOf(kvp._1), plain(kvp._2)))
    case arr: ArraySeq => arr.toIterator().toList.map(plain)
    case n: spire.math.Number => n.toString
    case other => other
  }

  def keyOf(key: Value[_]): Any = key match {
    case k: KeyValue =>
      val qname = k.evaluate
      val name = qname.namespace.filter(ns => ns.uri != null && ns.uri.nonEmpty).map(ns => s"{${ns.uri}}").getOrElse("") + qname.name
      k.attributes match {
        case Some(attrs) if attrs.evaluate.toIterator().nonEmpty => name + attrs.evaluate.toIterator().map(a => s"@${a._1.evaluate.name}=${a._2.evaluate}").mkString("[", ",", "]")
        case _ => name
      }
    case other => other.evaluate.toString
  }
}
