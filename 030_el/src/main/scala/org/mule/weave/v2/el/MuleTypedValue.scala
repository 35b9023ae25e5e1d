package org.mule.weave.v2.el

import org.mule.runtime.api.metadata.TypedValue
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.{ArraySeq, KeyValuePair, ObjectSeq}
import org.mule.weave.v2.model.types.Type
import org.mule.weave.v2.model.values._
import org.mule.weave.v2.parser.location.{Location, SimpleLocation}

import scala.collection.JavaConverters._

/**
 * A host value seen as a weave value: strings, numbers, booleans and null as themselves, maps as objects,
 * collections and arrays as arrays, anything else as its text.
 */
case class MuleTypedValue(typedValue: TypedValue[_], name: String) extends Value[Any] {

  private lazy val weaveValue: Value[_] = JavaValues.toWeave(typedValue.getValue)

  override def evaluate(implicit ctx: EvaluationContext): Any = weaveValue.evaluate

  override def valueType(implicit ctx: EvaluationContext): Type = weaveValue.valueType

  override def location(): Location = SimpleLocation(name)
}

/**
 * The variables binding: a map of names to typed values, seen as an object of those values.
 */
case class VariablesValue(typedValue: TypedValue[_], name: String) extends ObjectValue {

  override def evaluate(implicit ctx: EvaluationContext): ObjectSeq = {
    val variables = typedValue.getValue.asInstanceOf[java.util.Map[String, _]].asScala
    ObjectSeq(variables.map({
      case (key, value: TypedValue[_]) => KeyValuePair(KeyValue(key), MuleTypedValue(value, key))
      case (key, value) => KeyValuePair(KeyValue(key), MuleTypedValue(TypedValue.of(value), key))
    }).toVector)
  }

  override def location(): Location = SimpleLocation(name)
}

object JavaValues {

  def toWeave(value: Any): Value[_] = value match {
    case null => NullValue
    case v: Value[_] => v
    case typed: TypedValue[_] => toWeave(typed.getValue)
    case s: String => StringValue(s)
    case c: Character => StringValue(c.toString)
    case b: java.lang.Boolean => BooleanValue(b)
    case n: java.lang.Number => NumberValue(spire.math.Number(n.toString))
    case m: java.util.Map[_, _] => ObjectValue(ObjectSeq(m.asScala.map(e => KeyValuePair(KeyValue(String.valueOf(e._1)), toWeave(e._2))).toVector))
    case c: java.lang.Iterable[_] => ArrayValue(ArraySeq(c.asScala.map(toWeave).toVector))
    case a: Array[_] => ArrayValue(ArraySeq(a.map(toWeave).toVector))
    case other => StringValue(other.toString)
  }

  /** Back to host values: objects as maps, arrays as lists, whole numbers as longs, other numbers as big decimals. */
  def toJava(value: Value[_])(implicit ctx: EvaluationContext): AnyRef = value.evaluate match {
    case seq: ObjectSeq =>
      val map = new java.util.LinkedHashMap[String, AnyRef]()
      seq.toIterator().foreach(pair => map.put(pair._1.evaluate.name, toJava(pair._2)))
      map
    case seq: ArraySeq => seq.toSeq().map(toJava).asJava
    case n: spire.math.Number => if (n.isWhole && n.withinLong) java.lang.Long.valueOf(n.toLong) else n.toBigDecimal.bigDecimal
    case other => other.asInstanceOf[AnyRef]
  }
}
