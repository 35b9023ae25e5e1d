// Stand-in for the weave engine's value types: a name, a value class and an acceptance test.
package org.mule.weave.v2.model.types

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.{ArraySeq, KeyValuePair, ObjectSeq, QualifiedName}
import org.mule.weave.v2.exception.UnsupportedTypeCoercionException
import org.mule.weave.v2.model.values._
import org.mule.weave.v2.parser.location.LocationCapable

trait Type {
  type V <: Value[_]

  def name(): String

  def baseType: Type = this

  def accepts(value: Value[_])(implicit ctx: EvaluationContext): Boolean = {
    val vt = value.valueType
    vt == this || vt.baseType == this || this == AnyType
  }

  override def toString: String = name()

  /** The value as a value of this type: as it is when the type accepts it, else converted (or refused). */
  def coerce(value: Value[_])(implicit ctx: EvaluationContext): V = coerce(value, value)

  def coerce(value: Value[_], locationCapable: LocationCapable)(implicit ctx: EvaluationContext): V =
    if (accepts(value)) value.asInstanceOf[V] else doCoerce(value, locationCapable)

  protected def doCoerce(value: Value[_], locationCapable: LocationCapable)(implicit ctx: EvaluationContext): V =
    throw new UnsupportedTypeCoercionException(locationCapable.location(), value.valueType, this)
}

object Type {
  /** A named type derived from another (the schema is not kept). */
  def extend(name: String, base: Type, schema: Option[_]): Type = new DerivedType(name, base)
}

object AnyType extends Type {
  type V = Value[Any]
  override def name(): String = "Any"
}

object StringType extends Type {
  type V = Value[String]
  override def name(): String = "String"

  // Simple values (numbers, booleans, keys, dates, ...) become their text; objects, arrays and null do not.
  override protected def doCoerce(value: Value[_], loc: LocationCapable)(implicit ctx: EvaluationContext): V = value.evaluate match {
    case null | _: ObjectSeq | _: ArraySeq | _: Array[Byte] | _: Function1[_, _] => super.doCoerce(value, loc)
    case qname: QualifiedName => StringValue(qname.name, loc)
    case other => StringValue(String.valueOf(other), loc)
  }
}

object NumberType extends Type {
  type V = Value[spire.math.Number]
  override def name(): String = "Number"

  // A string in number form becomes that number.
  override protected def doCoerce(value: Value[_], loc: LocationCapable)(implicit ctx: EvaluationContext): V = value.evaluate match {
    case s: String if s.trim.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?") => NumberValue(spire.math.Number(s.trim), loc)
    case _ => super.doCoerce(value, loc)
  }
}

object BooleanType extends Type {
  type V = Value[Boolean]
  override def name(): String = "Boolean"
}

object NullType extends Type {
  type V = Value[Null]
  override def name(): String = "Null"
}

object ArrayType extends Type {
  type V = Value[ArraySeq]
  override def name(): String = "Array"

  // A range becomes the array of its numbers.
  override protected def doCoerce(value: Value[_], loc: LocationCapable)(implicit ctx: EvaluationContext): V = value.evaluate match {
    case range: Range => ArrayValue(ArraySeq(range.map(i => NumberValue(spire.math.Number(i))).toVector), loc)
    case _ => super.doCoerce(value, loc)
  }
}

object ObjectType extends Type {
  type V = Value[ObjectSeq]
  override def name(): String = "Object"
}

object KeyType extends Type {
  type V = Value[QualifiedName]
  override def name(): String = "Key"
}

object NameType extends Type {
  type V = Value[QualifiedName]
  override def name(): String = "Name"
}

object KeyValuePairType extends Type {
  type V = Value[KeyValuePair]
  override def name(): String = "KeyValuePair"
}

object NameValuePairType extends Type {
  type V = Value[Any]
  override def name(): String = "NameValuePair"
}

object AttributesType extends Type {
  type V = Value[Any]
  override def name(): String = "Attributes"
}

/** A type derived from a base type (the XML writer marks CDATA text and qualified-name references this way). */
class DerivedType(val typeName: String, base: Type) extends Type {
  type V = Value[Any]
  override def name(): String = typeName
  override def baseType: Type = base
}
