/*
 * Checks the factory methods that build engine values and types from plain arguments. It builds an
 * object whose key has a namespace and attributes and reads it back, then parses date, period and
 * zone text. It derives types, and wraps callbacks as functions that FunctionInvoker calls with
 * defaults and argument coercion.
 */
package org.mule.weave.v2.runtime

import java.time.{LocalDate, Period, ZoneId}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.{ArraySeq, NameSeq}
import org.mule.weave.v2.model.types.{NumberType, StringType}
import org.mule.weave.v2.model.values._
import org.mule.weave.v2.runtime.utils.{TypesFactory, ValuesFactory}

class ValuesFactoryTest {
  private implicit val ctx: EvaluationContext = EvaluationContext()

  @Test
  def javaBuildsEngineValuesAndTypes(): Unit = {
    // evaluate unwraps the built attribute so staticAttrs receives its content, here one attribute
    // id="7".
    val attrs = ValuesFactory.staticAttrs(ValuesFactory.attr(ValuesFactory.attrName(ValuesFactory.qName("id")), ValuesFactory.string("7")).evaluate)
    val key = ValuesFactory.key(ValuesFactory.qName("item", ValuesFactory.namespace("ns", "urn:x")), attrs)
    val obj = ValuesFactory.staticObject(
      ValuesFactory.keyValuePair(key, ValuesFactory.staticArray(ValuesFactory.number("1e3"), ValuesFactory.bool(true), ValuesFactory._null())).evaluate,
      ValuesFactory.keyValuePair(ValuesFactory.key("range"), ValuesFactory.range(1, 3)).evaluate)
    // Pairs come back in insertion order: the namespaced item first, the range second.
    val pairs = obj.evaluate.toIterator().toList
    assertEquals("item", pairs.head._1.evaluate.name)
    assertEquals(Some("urn:x"), pairs.head._1.evaluate.namespace.map(_.uri))
    // attributes is an Option holding a value, so it is unwrapped with get and then evaluated into
    // a name sequence.
    val itemAttrs: NameSeq = pairs.head._1.asInstanceOf[KeyValue].attributes.get.evaluate
    assertEquals("7", itemAttrs.toIterator().next()._2.evaluate)
    // "1e3" evaluates to the number 1000, and _null evaluates to a plain null.
    assertEquals(List(spire.math.Number("1000"), true, null), pairs.head._2.evaluate.asInstanceOf[ArraySeq].toIterator().map(_.evaluate).toList)
    // Both ends are included, so range(1, 3) yields three elements.
    assertEquals(List(1, 2, 3), pairs(1)._2.evaluate.asInstanceOf[Range].toList)

    // ISO week notation: week 1, day 1 (Monday) of the week-based year.
    assertEquals(LocalDate.of(2024, 1, 1), ValuesFactory.localWeekDate("2024-W01-1").evaluate)
    // Day 032 of the year is 31 days of January plus one, so it falls on the first of February.
    assertEquals(LocalDate.of(2024, 2, 1), ValuesFactory.localOrdinalDate("2024-032").evaluate)
    // A date-based text such as P3D evaluates to a Period, while the time-based PT2H below
    // evaluates to a java.time.Duration.
    assertEquals(Period.ofDays(3), ValuesFactory.period("P3D").evaluate)
    assertEquals(java.time.Duration.ofHours(2), ValuesFactory.period("PT2H").evaluate)
    assertEquals(ZoneId.of("Europe/Paris"), ValuesFactory.timeZone("Europe/Paris").evaluate)
    assertEquals(12, ValuesFactory.dateTime("2024-05-01T12:30:00Z").evaluate.getHour)

    // Derives a type named Id whose base is the string type.
    val id = TypesFactory.extendsFrom("Id", ValuesFactory.`type`(TypesFactory.stringType()))
    assertEquals("Id", id.name())
    assertTrue(id.accepts(ValuesFactory.string("x")) == false && id.baseType == StringType)
    // Attaching a schema still evaluates to the same NumberType singleton.
    assertSame(NumberType, ValuesFactory.`type`(ValuesFactory.`type`(TypesFactory.numberType()), ValuesFactory.schema(TypesFactory.schema())).evaluate)
  }

  @Test
  def rangeCountsDownWithBothEndsIncluded(): Unit = {
    // When start exceeds end the range counts down and keeps both ends: 5 down to 1 gives five
    // elements.
    assertEquals(List(5, 4, 3, 2, 1), ValuesFactory.range(5, 1).evaluate.toList)
  }

  @Test
  def javaFunctionsTakeDefaultsAndCoerceTheirArguments(): Unit = {
    val greet = ValuesFactory.function2(new WeaveFunction2 {
      override def call(ctx: EvaluationContext, name: Value[_], times: Value[_]): Value[_] =
        // Repeats the name text as many times as the number's integer value.
        ValuesFactory.string(name.evaluate(ctx).toString * times.evaluate(ctx).asInstanceOf[spire.math.Number].toInt)
    }, ValuesFactory.functionParameter("name", TypesFactory.stringType()),
      ValuesFactory.functionParameter("times", TypesFactory.numberType(), new ValueProvider {
        override def value(ctx: EvaluationContext): Value[_] = ValuesFactory.number("2")
      }))
    // Only name is passed, so times falls back to its default 2 and "ab" repeats into "abab".
    assertEquals("abab", FunctionInvoker.call(greet, ValuesFactory.string("ab"), ctx).evaluate)
    // Arguments are coerced to the declared types: the number 5 becomes "5" and the string "3"
    // becomes 3, giving "555".
    assertEquals("555", FunctionInvoker.call(greet, Array[Value[_]](ValuesFactory.number("5"), ValuesFactory.string("3")), ctx).evaluate)
    val anyArgs = ValuesFactory.function(new WeaveFunction {
      override def call(ctx: EvaluationContext, args: Array[Value[_]]): Value[_] = ValuesFactory.string(args.map(_.evaluate(ctx)).mkString("+"))
    }, Array(ValuesFactory.functionParameter("a"), ValuesFactory.functionParameter("b")))
    // The parameters declare no type, so the number and the boolean reach the body unconverted and
    // join as "1+true".
    assertEquals("1+true", FunctionInvoker.call(anyArgs, ValuesFactory.number("1"), ValuesFactory.booleanTrue(), ctx).evaluate)
  }
}
