// Stand-in for the weave engine's further values: ranges, binaries, types, schemas, regexes, dates and times,
// periods, URIs, attribute pairs and the builder-style object, array and attribute values.
package org.mule.weave.v2.model.values

import java.net.URI
import java.time._
import java.time.temporal.TemporalAmount

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.UnknownLocationCapable
import org.mule.weave.v2.model.structure.{ArraySeq, NameSeq, NameValuePair, ObjectSeq}
import org.mule.weave.v2.model.structure.schema.Schema
import org.mule.weave.v2.model.types._
import org.mule.weave.v2.parser.location.{Location, LocationCapable}

import scala.util.matching.Regex

/** A value that holds what it evaluates to. */
abstract class ConstantValue[T](content: T, loc: LocationCapable, tpe: Type) extends Value[T] {
  override def evaluate(implicit ctx: EvaluationContext): T = content
  override def valueType(implicit ctx: EvaluationContext): Type = tpe
  override def location(): Location = loc.location()
}

class RangeValue(range: Range, loc: LocationCapable) extends ConstantValue[Range](range, loc, RangeType)

object RangeValue {
  def apply(range: Range, loc: LocationCapable): RangeValue = new RangeValue(range, loc)

  def apply(from: Int, to: Int, loc: LocationCapable): RangeValue = new RangeValue(from to to by (if (from <= to) 1 else -1), loc)
}

class BinaryValue(bytes: Array[Byte], loc: LocationCapable) extends ConstantValue[Array[Byte]](bytes, loc, BinaryType)

object BinaryValue {
  def apply(bytes: Array[Byte]): BinaryValue = new BinaryValue(bytes, UnknownLocationCapable)

  def getBytes(value: Value[_], ctx: EvaluationContext): Array[Byte] = BinaryType.coerce(value)(ctx).evaluate(ctx)
}

class TypeValue(tpe: Type, loc: LocationCapable) extends ConstantValue[Type](tpe, loc, TypeType)

object TypeValue {
  def apply(tpe: Type): TypeValue = new TypeValue(tpe, UnknownLocationCapable)

  def apply(tpe: Type, loc: LocationCapable): TypeValue = new TypeValue(tpe, loc)
}

class SchemaValue(schema: Schema, loc: LocationCapable) extends ConstantValue[Schema](schema, loc, SchemaType)

object SchemaValue {
  def apply(schema: Schema, loc: LocationCapable): SchemaValue = new SchemaValue(schema, loc)
}

class RegexValue(regex: Regex, loc: LocationCapable) extends ConstantValue[Regex](regex, loc, RegexType)

object RegexValue {
  def apply(regex: String, loc: LocationCapable): RegexValue = new RegexValue(regex.r, loc)
}

class DateTimeValue(v: ZonedDateTime, loc: LocationCapable) extends ConstantValue[ZonedDateTime](v, loc, DateTimeType)

object DateTimeValue {
  def apply(v: ZonedDateTime, loc: LocationCapable): DateTimeValue = new DateTimeValue(v, loc)
}

class LocalDateTimeValue(v: LocalDateTime, loc: LocationCapable) extends ConstantValue[LocalDateTime](v, loc, LocalDateTimeType)

object LocalDateTimeValue {
  def apply(v: LocalDateTime, loc: LocationCapable): LocalDateTimeValue = new LocalDateTimeValue(v, loc)
}

class LocalDateValue(v: LocalDate, loc: LocationCapable) extends ConstantValue[LocalDate](v, loc, LocalDateType)

object LocalDateValue {
  def apply(v: LocalDate, loc: LocationCapable): LocalDateValue = new LocalDateValue(v, loc)

  def apply(v: String, loc: LocationCapable): LocalDateValue = new LocalDateValue(LocalDate.parse(v), loc)
}

class LocalTimeValue(v: LocalTime, loc: LocationCapable) extends ConstantValue[LocalTime](v, loc, LocalTimeType)

object LocalTimeValue {
  def apply(v: LocalTime): LocalTimeValue = new LocalTimeValue(v, UnknownLocationCapable)
}

class TimeValue(v: OffsetTime, loc: LocationCapable) extends ConstantValue[OffsetTime](v, loc, TimeType)

object TimeValue {
  def apply(v: OffsetTime, loc: LocationCapable): TimeValue = new TimeValue(v, loc)
}

class TimeZoneValue(v: ZoneId, loc: LocationCapable) extends ConstantValue[ZoneId](v, loc, TimeZoneType)

object TimeZoneValue {
  def apply(zoneId: String, loc: LocationCapable): TimeZoneValue = new TimeZoneValue(ZoneId.of(zoneId), loc)
}

/** A period of dates (P1Y2M3D) or a duration of time (PT1H). */
class PeriodValue(v: TemporalAmount, loc: LocationCapable) extends ConstantValue[TemporalAmount](v, loc, PeriodType)

object PeriodValue {
  def apply(period: String, loc: LocationCapable): PeriodValue =
    new PeriodValue(if (period.contains("T")) Duration.parse(period) else Period.parse(period), loc)
}

class UriValue(v: URI, loc: LocationCapable) extends ConstantValue[URI](v, loc, UriType)

object UriValue {
  def apply(v: URI, loc: LocationCapable): UriValue = new UriValue(v, loc)
}

class NameValuePairValue(pair: NameValuePair, loc: LocationCapable) extends ConstantValue[NameValuePair](pair, loc, NameValuePairType)

object NameValuePairValue {
  def apply(pair: NameValuePair, loc: LocationCapable): NameValuePairValue = new NameValuePairValue(pair, loc)
}

/** An object built up after its creation (empty until its builder adds to it). */
class DynamicObjectValue(loc: LocationCapable) extends ObjectValue {
  override def evaluate(implicit ctx: EvaluationContext): ObjectSeq = ObjectSeq(Vector())
  override def location(): Location = loc.location()
}

/** An array built up after its creation (empty until its builder adds to it). */
class DynamicArrayValue(loc: LocationCapable) extends ArrayValue {
  override def evaluate(implicit ctx: EvaluationContext): ArraySeq = ArraySeq(Vector())
  override def location(): Location = loc.location()
}

/** Attributes built up after their creation (empty until their builder adds to them). */
class DynamicAttributesValue(loc: LocationCapable) extends AttributesValue(Vector()) {
  override def location(): Location = loc.location()
}
