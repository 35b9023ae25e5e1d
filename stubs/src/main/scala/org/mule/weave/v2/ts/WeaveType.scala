// Stand-in for the weave engine's type model: the type kinds with their annotations, printed in weave type syntax.
package org.mule.weave.v2.ts

import org.mule.weave.v2.parser.ast.QName
import org.mule.weave.v2.parser.ast.variables.NameIdentifier

import scala.collection.mutable.ArrayBuffer

case class WeaveTypeAnnotation(name: String, value: Any)

object WeaveTypeAnnotation {
  val CLASS_PROPERTY_NAME: String = "class"
  val DOCUMENTATION_ANNOTATION: String = "documentation"
}

abstract class WeaveType {
  private val typeAnnotations = ArrayBuffer[WeaveTypeAnnotation]()

  /** Adds the annotation (one per name: a later one replaces an earlier one) and returns this type. */
  def annotate(annotation: WeaveTypeAnnotation): this.type = {
    typeAnnotations.indexWhere(_.name == annotation.name) match {
      case -1 => typeAnnotations += annotation
      case i => typeAnnotations(i) = annotation
    }
    this
  }

  def annotations: Seq[WeaveTypeAnnotation] = typeAnnotations.toList

  def getAnnotation(name: String): Option[WeaveTypeAnnotation] = typeAnnotations.find(_.name == name)

  def hasAnnotation(name: String): Boolean = getAnnotation(name).isDefined

  override def toString: String = WeaveTypePrinter.print(this)
}

case class ObjectType(properties: Seq[KeyValuePairType] = Seq(), isExact: Boolean = false, isOrdered: Boolean = false) extends WeaveType

case class KeyValuePairType(key: WeaveType, value: WeaveType, isOptional: Boolean = false, repeated: Boolean = false) extends WeaveType {
  def optional: Boolean = isOptional
}

case class KeyType(name: WeaveType, attrs: Seq[NameValuePairType] = Seq()) extends WeaveType

case class NameType(value: Option[QName] = None) extends WeaveType

case class NameValuePairType(name: WeaveType, value: WeaveType, optional: Boolean = false) extends WeaveType

case class ArrayType(of: WeaveType) extends WeaveType

case class UnionType(of: Seq[WeaveType]) extends WeaveType

case class FunctionTypeParameter(name: String, wtype: WeaveType, optional: Boolean = false)

case class FunctionType(params: Seq[FunctionTypeParameter], returnType: WeaveType) extends WeaveType

case class TypeParameter(name: String, top: Option[WeaveType] = None, bottom: Option[WeaveType] = None) extends WeaveType

case class StringType(value: Option[String] = None) extends WeaveType

case class BooleanType(value: Option[Boolean] = None) extends WeaveType

case class NumberType() extends WeaveType

case class AnyType() extends WeaveType

case class NullType() extends WeaveType

case class NothingType() extends WeaveType

case class DateTimeType() extends WeaveType

case class LocalDateTimeType() extends WeaveType

case class LocalDateType() extends WeaveType

case class TimeType() extends WeaveType

case class LocalTimeType() extends WeaveType

case class TimeZoneType() extends WeaveType

case class PeriodType() extends WeaveType

case class RegexType() extends WeaveType

case class BinaryType() extends WeaveType

case class RangeType() extends WeaveType

case class UriType() extends WeaveType

case class TypeType() extends WeaveType

case class NamespaceType() extends WeaveType

/** A return type known only when the function is called. */
case class DynamicReturnType() extends WeaveType

/**
  * A named reference to a type that is resolved on demand (it may be recursive). Two references are equal when they
  * name the same type, so comparing recursive types ends.
  */
class ReferenceType(val referenceName: NameIdentifier, val typeParams: Option[Seq[WeaveType]], resolver: () => WeaveType) extends WeaveType {
  def resolveType(): WeaveType = resolver()

  override def equals(other: Any): Boolean = other match {
    case ref: ReferenceType => ref.referenceName == referenceName
    case _ => false
  }

  override def hashCode(): Int = referenceName.hashCode()
}

object ReferenceType {
  def apply(referenceName: NameIdentifier, typeParams: Option[Seq[WeaveType]], resolver: () => WeaveType): ReferenceType =
    new ReferenceType(referenceName, typeParams, resolver)
}

object TypeHelper {

  /** One type for all: the single distinct one, or the union of the distinct ones (Nothing for none). */
  def unify(types: Seq[WeaveType]): WeaveType = {
    val distinct = types.foldLeft(List[WeaveType]())((acc, t) => if (acc.exists(areStructurallyEqual(_, t))) acc else acc :+ t)
    distinct match {
      case Nil => NothingType()
      case single :: Nil => single
      case many => UnionType(many)
    }
  }

  /** Same kinds with equal parts; references compare by name and are not followed. */
  def areStructurallyEqual(left: WeaveType, right: WeaveType): Boolean = left == right
}

/** Prints a type in weave type syntax; references print their name. */
object WeaveTypePrinter {
  private val Identifier = "[A-Za-z_][A-Za-z0-9_]*".r

  def print(weaveType: WeaveType): String = weaveType match {
    case ObjectType(properties, exact, _) =>
      val body = properties.map(print).mkString(", ")
      if (exact) s"{|$body|}" else s"{$body}"
    case kvp@KeyValuePairType(key, value, _, repeated) =>
      print(key) + (if (kvp.optional) "?" else "") + (if (repeated) "*" else "") + ": " + print(value)
    case KeyType(name, attrs) =>
      print(name) + (if (attrs.isEmpty) "" else attrs.map(print).mkString(" @(", ", ", ")"))
    case NameType(Some(qName)) => name(qName.name)
    case NameType(None) => "_"
    case NameValuePairType(attrName, value, optional) => print(attrName) + (if (optional) "?" else "") + ": " + print(value)
    case ArrayType(of) => s"Array<${print(of)}>"
    case UnionType(of) => of.map(t => t match {
      case _: FunctionType => s"(${print(t)})"
      case _ => print(t)
    }).mkString(" | ")
    case FunctionType(params, returnType) =>
      params.map(p => name(p.name) + (if (p.optional) "?" else "") + ": " + print(p.wtype)).mkString("(", ", ", ")") + " -> " + print(returnType)
    case TypeParameter(paramName, _, _) => paramName
    case ref: ReferenceType => ref.referenceName.name
    case StringType(Some(value)) => "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
    case StringType(None) => "String"
    case BooleanType(Some(value)) => value.toString
    case BooleanType(None) => "Boolean"
    case _: NumberType => "Number"
    case _: AnyType => "Any"
    case _: NullType => "Null"
    case _: NothingType => "Nothing"
    case _: DateTimeType => "DateTime"
    case _: LocalDateTimeType => "LocalDateTime"
    case _: LocalDateType => "Date"
    case _: TimeType => "Time"
    case _: LocalTimeType => "LocalTime"
    case _: TimeZoneType => "TimeZone"
    case _: PeriodType => "Period"
    case _: RegexType => "Regex"
    case _: BinaryType => "Binary"
    case _: RangeType => "Range"
    case _: UriType => "Uri"
    case _: TypeType => "Type"
    case _: NamespaceType => "Namespace"
    case _: DynamicReturnType => "Any"
  }

  private def name(text: String): String = text match {
    case Identifier() => text
    case _ => "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
  }
}
