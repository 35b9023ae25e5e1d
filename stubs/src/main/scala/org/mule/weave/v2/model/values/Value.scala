// Stand-in for the weave engine's values: each kind with its type member T, plus the plain constructors the parts call.
package org.mule.weave.v2.model.values

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.UnknownLocationCapable
import org.mule.weave.v2.model.structure._
import org.mule.weave.v2.model.types._
import org.mule.weave.v2.parser.location.{Location, LocationCapable}

trait Value[+T] extends LocationCapable {
  def evaluate(implicit ctx: EvaluationContext): T

  def valueType(implicit ctx: EvaluationContext): Type

  def materialize(implicit ctx: EvaluationContext): Value[T] = this

  def location(): Location

  /** Orders this value against another: numbers by amount, anything else by its text. */
  def compareTo(value: Value[_])(implicit ctx: EvaluationContext): spire.math.Number = (evaluate, value.evaluate) match {
    case (a: spire.math.Number, b: spire.math.Number) => spire.math.Number(a.compare(b))
    case (a, b) => spire.math.Number(Integer.signum(String.valueOf(a).compareTo(String.valueOf(b))))
  }
}

trait StringValue extends Value[String] {
  type T = String

  override def valueType(implicit ctx: EvaluationContext): Type = StringType
}

object StringValue {
  private class SimpleStringValue(s: String, loc: LocationCapable) extends StringValue {
    override def evaluate(implicit ctx: EvaluationContext): String = s
    override def location(): Location = loc.location()
  }

  def apply(s: String): StringValue = new SimpleStringValue(s, UnknownLocationCapable)

  def apply(s: String, loc: LocationCapable): StringValue = new SimpleStringValue(s, loc)

  val empty: StringValue = apply("")
}

trait NumberValue extends Value[spire.math.Number] {
  type T = spire.math.Number

  override def valueType(implicit ctx: EvaluationContext): Type = NumberType
}

object NumberValue {
  def apply(n: spire.math.Number, loc: LocationCapable): NumberValue = new NumberValue {
    override def evaluate(implicit ctx: EvaluationContext): spire.math.Number = n
    override def location(): Location = loc.location()
  }

  def apply(n: spire.math.Number): NumberValue = apply(n, UnknownLocationCapable)
}

trait BooleanValue extends Value[Boolean] {
  type T = Boolean

  override def valueType(implicit ctx: EvaluationContext): Type = BooleanType
}

object BooleanValue {
  def apply(b: Boolean, loc: LocationCapable): BooleanValue = new BooleanValue {
    override def evaluate(implicit ctx: EvaluationContext): Boolean = b
    override def location(): Location = loc.location()
  }

  val TRUE_BOOL: BooleanValue = apply(true, UnknownLocationCapable)
  val FALSE_BOOL: BooleanValue = apply(false, UnknownLocationCapable)

  def apply(b: Boolean): BooleanValue = if (b) TRUE_BOOL else FALSE_BOOL
}

trait NullValue extends Value[Null] {
  type T = Null

  override def valueType(implicit ctx: EvaluationContext): Type = NullType
}

object NullValue extends NullValue {
  override def evaluate(implicit ctx: EvaluationContext): Null = null

  override def location(): Location = UnknownLocationCapable.location()
}

trait ArrayValue extends Value[ArraySeq] {
  type T = ArraySeq

  override def valueType(implicit ctx: EvaluationContext): Type = ArrayType

  override def materialize(implicit ctx: EvaluationContext): Value[ArraySeq] = {
    val seq = evaluate.materialize()
    val loc = location()
    new ArrayValue with AlreadyMaterializedArrayValue {
      override def evaluate(implicit ctx: EvaluationContext): ArraySeq = seq
      override def location(): Location = loc
    }
  }
}

trait AlreadyMaterializedArrayValue extends ArrayValue {
  override def materialize(implicit ctx: EvaluationContext): Value[ArraySeq] = this
}

object ArrayValue {
  class IteratorArrayValue(it: Iterator[Value[_]], loc: LocationCapable) extends ArrayValue {
    private lazy val seq = ArraySeq(it, true)
    override def evaluate(implicit ctx: EvaluationContext): ArraySeq = seq
    override def location(): Location = loc.location()
  }

  def apply(seq: ArraySeq, loc: LocationCapable): ArrayValue = new ArrayValue {
    override def evaluate(implicit ctx: EvaluationContext): ArraySeq = seq
    override def location(): Location = loc.location()
  }

  def apply(seq: ArraySeq): ArrayValue = apply(seq, UnknownLocationCapable)

  def apply(it: Iterator[Value[_]], loc: LocationCapable): ArrayValue = new IteratorArrayValue(it, loc)

  def apply(values: Array[Value[_]]): ArrayValue = apply(ArraySeq(values.toVector), UnknownLocationCapable)
}

trait ObjectValue extends Value[ObjectSeq] {
  type T = ObjectSeq

  override def valueType(implicit ctx: EvaluationContext): Type = ObjectType

  override def materialize(implicit ctx: EvaluationContext): Value[ObjectSeq] = new MaterializedObjectValue(evaluate.materialize(), this)
}

trait AlreadyMaterializedObjectValue extends ObjectValue {
  override def materialize(implicit ctx: EvaluationContext): Value[ObjectSeq] = this
}

class ObjectSeqObjectValue(seq: ObjectSeq, loc: LocationCapable) extends ObjectValue {
  override def evaluate(implicit ctx: EvaluationContext): ObjectSeq = seq
  override def location(): Location = loc.location()
}

object ObjectSeqObjectValue {
  def apply(seq: ObjectSeq, loc: LocationCapable): ObjectSeqObjectValue = new ObjectSeqObjectValue(seq, loc)
}

class MaterializedObjectValue(seq: ObjectSeq, loc: LocationCapable) extends ObjectSeqObjectValue(seq, loc) with AlreadyMaterializedObjectValue

object MaterializedObjectValue {
  def apply(seq: ObjectSeq, loc: LocationCapable): MaterializedObjectValue = new MaterializedObjectValue(seq, loc)
}

object ObjectValue {
  def apply(seq: ObjectSeq, loc: LocationCapable): ObjectValue = new ObjectSeqObjectValue(seq, loc)

  def apply(seq: ObjectSeq): ObjectValue = apply(seq, UnknownLocationCapable)

  def apply(pairs: Array[KeyValuePair]): ObjectValue = apply(ObjectSeq(pairs.toVector), UnknownLocationCapable)
}

/** A key: a qualified name, with attributes when the key carries them. */
trait KeyValue extends Value[QualifiedName] {
  type T = QualifiedName

  override def valueType(implicit ctx: EvaluationContext): Type = KeyType

  def attributes(implicit ctx: EvaluationContext): Option[AttributesValue] = None

  override def materialize(implicit ctx: EvaluationContext): KeyValue = new KeyValue.MaterializedKeyValue(evaluate, attributes, this)
}

object KeyValue {
  class MaterializedKeyValue(qname: QualifiedName, attrs: Option[AttributesValue], loc: LocationCapable) extends KeyValue {
    override def evaluate(implicit ctx: EvaluationContext): QualifiedName = qname
    override def attributes(implicit ctx: EvaluationContext): Option[AttributesValue] = attrs
    override def location(): Location = loc.location()
    override def materialize(implicit ctx: EvaluationContext): KeyValue = this
  }

  object MaterializedKeyValue {
    def apply(qname: QualifiedName, attrs: Option[AttributesValue], loc: LocationCapable): MaterializedKeyValue = new MaterializedKeyValue(qname, attrs, loc)
  }

  def apply(name: String): KeyValue = new MaterializedKeyValue(QualifiedName(name, None), None, UnknownLocationCapable)

  def apply(name: String, loc: LocationCapable): KeyValue = new MaterializedKeyValue(QualifiedName(name, None), None, loc)

  def apply(qname: QualifiedName): KeyValue = new MaterializedKeyValue(qname, None, UnknownLocationCapable)

  def apply(qname: QualifiedName, attrs: Option[AttributesValue]): KeyValue = new MaterializedKeyValue(qname, attrs, UnknownLocationCapable)

  /** A key whose attributes are any value of attribute pairs. */
  def apply(qname: QualifiedName, attrs: Option[Value[NameSeq]], loc: LocationCapable): KeyValue = new KeyValue {
    override def evaluate(implicit ctx: EvaluationContext): QualifiedName = qname
    override def attributes(implicit ctx: EvaluationContext): Option[AttributesValue] = attrs.map {
      case attributesValue: AttributesValue => attributesValue
      case other => AttributesValue(other.evaluate.pairs)
    }
    override def location(): Location = loc.location()
  }
}

trait KeyValuePairValue extends Value[KeyValuePair] {
  type T = KeyValuePair

  override def valueType(implicit ctx: EvaluationContext): Type = KeyValuePairType

  override def materialize(implicit ctx: EvaluationContext): KeyValuePairValue = this
}

object KeyValuePairValue {
  def apply(pair: KeyValuePair, loc: LocationCapable): KeyValuePairValue = new KeyValuePairValue {
    override def evaluate(implicit ctx: EvaluationContext): KeyValuePair = pair
    override def location(): Location = loc.location()
  }
}

/** The name of an attribute. */
class NameValue(qname: QualifiedName, loc: LocationCapable) extends Value[QualifiedName] {
  override def evaluate(implicit ctx: EvaluationContext): QualifiedName = qname
  override def valueType(implicit ctx: EvaluationContext): Type = NameType
  override def location(): Location = loc.location()
}

object NameValue {
  def apply(qname: QualifiedName): NameValue = new NameValue(qname, UnknownLocationCapable)

  def apply(qname: QualifiedName, loc: LocationCapable): NameValue = new NameValue(qname, loc)
}

/** The attributes of a key, in document order. */
class AttributesValue(attrs: scala.collection.Seq[NameValuePair]) extends Value[NameSeq] {
  override def evaluate(implicit ctx: EvaluationContext): NameSeq = NameSeq(attrs)
  override def valueType(implicit ctx: EvaluationContext): Type = AttributesType
  override def location(): Location = UnknownLocationCapable.location()
}

object AttributesValue {
  def apply(attrs: scala.collection.Seq[NameValuePair]): AttributesValue = new AttributesValue(attrs)

  def apply(attrs: Array[NameValuePair]): AttributesValue = new AttributesValue(attrs.toVector)
}
