// Stand-in for the weave engine's value types: a name, a value class and an acceptance test.
package org.mule.weave.v2.model.types

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.{ArraySeq, KeyValuePair, ObjectSeq, QualifiedName}
import org.mule.weave.v2.model.values._

trait Type {
  type V <: Value[_]

  def name(): String

  def baseType: Type = this

  def accepts(value: Value[_])(implicit ctx: EvaluationContext): Boolean = {
    val vt = value.valueType
    vt == this || vt.baseType == this || this == AnyType
  }

  override def toString: String = name()
}

object AnyType extends Type {
  type V = Value[Any]
  override def name(): String = "Any"
}

object StringType extends Type {
  type V = Value[String]
  override def name(): String = "String"
}

object NumberType extends Type {
  type V = Value[spire.math.Number]
  override def name(): String = "Number"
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
