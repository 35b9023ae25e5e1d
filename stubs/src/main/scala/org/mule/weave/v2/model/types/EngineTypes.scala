// Stand-in for the weave engine's further value types: ranges, binaries, functions, types, schemas, regexes,
// dates and times, periods and URIs.
package org.mule.weave.v2.model.types

import org.mule.weave.v2.model.values.{FunctionValue, Value}

object RangeType extends Type {
  type V = Value[Range]
  override def name(): String = "Range"
}

object BinaryType extends Type {
  type V = Value[Array[Byte]]
  override def name(): String = "Binary"
}

object FunctionType extends Type {
  type V = FunctionValue
  override def name(): String = "Function"
}

object TypeType extends Type {
  type V = Value[Type]
  override def name(): String = "Type"
}

object SchemaType extends Type {
  type V = Value[Any]
  override def name(): String = "Schema"
}

object RegexType extends Type {
  type V = Value[scala.util.matching.Regex]
  override def name(): String = "Regex"
}

object DateTimeType extends Type {
  type V = Value[java.time.ZonedDateTime]
  override def name(): String = "DateTime"
}

object LocalDateTimeType extends Type {
  type V = Value[java.time.LocalDateTime]
  override def name(): String = "LocalDateTime"
}

object LocalDateType extends Type {
  type V = Value[java.time.LocalDate]
  override def name(): String = "Date"
}

object LocalTimeType extends Type {
  type V = Value[java.time.LocalTime]
  override def name(): String = "LocalTime"
}

object TimeType extends Type {
  type V = Value[java.time.OffsetTime]
  override def name(): String = "Time"
}

object TimeZoneType extends Type {
  type V = Value[java.time.ZoneId]
  override def name(): String = "TimeZone"
}

object PeriodType extends Type {
  type V = Value[java.time.temporal.TemporalAmount]
  override def name(): String = "Period"
}

object UriType extends Type {
  type V = Value[java.net.URI]
  override def name(): String = "Uri"
}
