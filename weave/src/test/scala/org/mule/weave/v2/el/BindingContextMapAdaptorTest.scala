/*
 * Checks that BindingContextMapAdaptor shows each binding of a binding context as a weave value in
 * a Scala map, keeping binding order. Java collections and numbers become weave values, the vars
 * map becomes a VariablesValue and an ExpressionFunction becomes a callable FunctionValue.
 */
package org.mule.weave.v2.el

import java.util.{Arrays, Collections}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.mule.runtime.api.el.{BindingContext, ExpressionFunction}
import org.mule.runtime.api.metadata.TypedValue
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.{FunctionValue, StringValue}

class BindingContextMapAdaptorTest {

  private implicit val ctx: EvaluationContext = EvaluationContext()

  private val repeat = new ExpressionFunction {
    // Repeats the first argument as many times as the second says; the cast needs weave numbers to
    // arrive as Long, so ab with 2 gives abab.
    override def call(parameters: Array[AnyRef], context: BindingContext): AnyRef = parameters(0).toString * parameters(1).asInstanceOf[java.lang.Long].intValue

    override def parameterNames(): java.util.List[String] = Arrays.asList("text", "times")
  }

  private val bindings = BindingContext.builder()
    .addBinding("payload", TypedValue.of(Collections.singletonMap("items", Arrays.asList(1, 2.5, "x", null))))
    .addBinding("vars", TypedValue.of(Collections.singletonMap("count", TypedValue.of(3))))
    .addBinding("repeat", TypedValue.of(repeat))
    .build()

  @Test
  def bindingsAreWeaveValues(): Unit = {
    val map = BindingContextMapAdaptor(bindings)
    // Integers come back as Long and 2.5 as BigDecimal, while null stays null.
    assertEquals(Collections.singletonMap("items", Arrays.asList(1L, new java.math.BigDecimal("2.5"), "x", null)), JavaValues.toJava(map("payload")))
    assertTrue(map("vars").isInstanceOf[VariablesValue])
    assertEquals(Collections.singletonMap("count", 3L), JavaValues.toJava(map("vars")))
    val function = map("repeat").asInstanceOf[FunctionValue]
    assertEquals(Some("repeat"), function.name)
    assertEquals("abab", function.call(StringValue("ab"), JavaValues.toWeave(2)).evaluate)
    assertTrue(map.get("none").isEmpty)
    assertEquals(List("payload", "vars", "repeat"), map.keys.toList)
    val more = map + ("extra" -> StringValue("e"))
    assertEquals(Set("payload", "vars", "repeat", "extra"), more.keySet)
    // Built from map after the + above, so adding must have left map unchanged.
    assertEquals(Set("vars", "repeat"), (map - "payload").keySet)
  }
}
