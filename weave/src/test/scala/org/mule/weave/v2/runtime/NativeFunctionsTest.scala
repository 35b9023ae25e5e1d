/*
 * Checks built-in math, string and binary functions by calling them through FunctionInvoker, and
 * checks how the invoker binds arguments to parameters. It covers filling defaults, rejecting too
 * few arguments and dropping extra ones. Each test builds engine values, passes them as an
 * argument array with the shared context and compares what the result evaluates to. Numeric
 * results are compared as text, so the expected digits and scale are written out literally.
 */
package org.mule.weave.v2.runtime

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.mule.weave.v2.exception.{NotEnoughArgumentsException, UserException}
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.types.{NumberType, StringType}
import org.mule.weave.v2.model.values._
import org.mule.weave.v2.module.core.functions.math._
import org.mule.weave.v2.module.core.functions.stringops.StringDasherizeFunctionValue
import org.mule.weave.v2.runtime.core.functions.binary.{BinaryToHexFunctionValue, HexToBinaryFunctionValue}
import org.mule.weave.v2.runtime.core.functions.stringops.ArrayJoinFunctionValue

class NativeFunctionsTest {
  private implicit val ctx: EvaluationContext = EvaluationContext()

  /**
   * Builds the number from its decimal text rather than from a Double literal, so inputs such as
   * -3.5 or 2.50 arrive exactly as written.
   */
  private def num(s: String): Value[_] = NumberValue(spire.math.Number(s))

  /**
   * Evaluates the invoker's result and turns a spire Number into its string form; Booleans,
   * Strings and byte arrays pass through unchanged for the assertions to compare directly.
   */
  private def call(f: Value[_], args: Value[_]*): Any = FunctionInvoker.call(f, args.toArray, ctx).evaluate match {
    case n: spire.math.Number => n.toString
    case other => other
  }

  @Test
  def nativeFunctionsRunThroughTheInvoker(): Unit = {
    // These math entries expose a sequence under value, and head takes its first element, which is
    // the one exercised here.
    assertEquals("3.5", call(AbsFunctionValue.value.head, num("-3.5")))
    assertEquals("2", call(CeilFunctionValue.value.head, num("1.2")))
    assertEquals("1", call(FloorFunctionValue.value.head, num("1.8")))
    // A tie at .5 goes upward here: 1.5 gives 2.
    assertEquals("2", call(RoundFunctionValue.value.head, num("1.5")))
    assertEquals("1", call(ModFunctionValue.value.head, num("7"), num("3")))
    // This function yields a Boolean rather than a Number, so it is compared against true, not a
    // string.
    assertEquals(true, call(IntegerFunctionValue.value.head, num("4")))
    assertEquals("customer-name", call(StringDasherizeFunctionValue, StringValue("customerName")))
    assertEquals("a, b", call(ArrayJoinFunctionValue, ArrayValue(Array[Value[_]](StringValue("a"), StringValue("b"))), StringValue(", ")))
    // Each byte becomes two upper-case hex digits: 0 gives 00, -1 is 255 unsigned and gives FF, 16
    // gives 10.
    assertEquals("00FF10", call(new BinaryToHexFunctionValue, BinaryValue(Array[Byte](0, -1, 16))))
    // The mixed-case input "00fF10" decodes to the same three bytes, so decoding ignores letter
    // case.
    assertArrayEquals(Array[Byte](0, -1, 16), call(new HexToBinaryFunctionValue, StringValue("00fF10")).asInstanceOf[Array[Byte]])
  }

  @Test
  def modTakesTheDividendsSignAndRefusesZero(): Unit = {
    // -7 mod 3 gives -1, not the floored 2, and 7 mod -3 gives 1, so the result follows the
    // dividend's sign.
    assertEquals("-1", call(ModFunctionValue.value.head, num("-7"), num("3")))
    assertEquals("1", call(ModFunctionValue.value.head, num("7"), num("-3")))
    assertEquals("1.5", call(ModFunctionValue.value.head, num("5.5"), num("2")))
    // A zero divisor fails with a UserException rather than returning a value.
    val error = assertThrows(classOf[UserException], () => call(ModFunctionValue.value.head, num("7"), num("0")))
    assertTrue(error.getMessage.contains("Division by zero"))
  }

  @Test
  def dasherizeSplitsCamelCaseAndKeepsAcronyms(): Unit = {
    // A trailing upper-case run stays together as one word, so "customerID" ends in "id".
    assertEquals("customer-id", call(StringDasherizeFunctionValue, StringValue("customerID")))
    // In "XMLHttpRequest" the last capital of the run XMLH starts the next word, giving xml, http,
    // request.
    assertEquals("xml-http-request", call(StringDasherizeFunctionValue, StringValue("XMLHttpRequest")))
    // Underscores and spaces become dashes, and the digit ends up as its own segment.
    assertEquals("first-name-2", call(StringDasherizeFunctionValue, StringValue("first_name 2")))
    assertEquals("", call(StringDasherizeFunctionValue, StringValue("")))
  }

  @Test
  def joinByTurnsMixedValuesIntoText(): Unit = {
    // 2.50 keeps its trailing zero in the joined text, and true appears as the word true.
    val mixed = ArrayValue(Array[Value[_]](num("1"), StringValue("a"), BooleanValue(true), num("2.50")))
    assertEquals("1-a-true-2.50", call(ArrayJoinFunctionValue, mixed, StringValue("-")))
    // An empty array yields an empty string with no separator.
    assertEquals("", call(ArrayJoinFunctionValue, ArrayValue(Array[Value[_]]()), StringValue("-")))
  }

  @Test
  def hexOfAnEmptyBinaryAndOddOrBadHex(): Unit = {
    assertEquals("", call(new BinaryToHexFunctionValue, BinaryValue(Array[Byte]())))
    assertArrayEquals(Array[Byte](), call(new HexToBinaryFunctionValue, StringValue("")).asInstanceOf[Array[Byte]])
    // Three hex digits cannot form whole bytes, so decoding fails; "0G" fails instead on the
    // non-hex G.
    val odd = assertThrows(classOf[UserException], () => call(new HexToBinaryFunctionValue, StringValue("ABC")))
    assertTrue(odd.getMessage.contains("even-length"))
    val bad = assertThrows(classOf[UserException], () => call(new HexToBinaryFunctionValue, StringValue("0G")))
    assertTrue(bad.getMessage.contains("illegal character"))
  }

  @Test
  def invokerFillsDefaultsAndRejectsTooFewArguments(): Unit = {
    val two: Value[_] = num("2")
    val concat = new WeaveFunction2 {
      // Evaluates both arguments and joins them with "|", so the output shows which argument was
      // bound to which parameter.
      override def call(ctx: EvaluationContext, a: Value[_], b: Value[_]): Value[_] = StringValue(a.evaluate(ctx) + "|" + b.evaluate(ctx))
    }
    val default = Some(new ValueProvider {
      override def value(ctx: EvaluationContext): Value[_] = StringValue("d")
    })
    // These three functions share one body and differ only in where the default sits: on b, on a,
    // or nowhere.
    val trailingDefault = new Function2Value(concat, FunctionParameter("a", StringType), FunctionParameter("b", StringType, default))
    val leadingDefault = new Function2Value(concat, FunctionParameter("a", StringType, default), FunctionParameter("b", NumberType))
    val noDefault = new Function2Value(concat, FunctionParameter("a", StringType), FunctionParameter("b", StringType))
    // With one argument, x binds to a and b takes the default "d".
    assertEquals("x|d", FunctionInvoker.call(trailingDefault, StringValue("x"), ctx).evaluate)
    // With one argument and the default on a, the argument binds to b, giving "d|2".
    assertEquals("d|2", FunctionInvoker.call(leadingDefault, two, ctx).evaluate)
    assertEquals("x|y", FunctionInvoker.call(trailingDefault, StringValue("x"), StringValue("y"), ctx).evaluate)
    // the argument count is the function's: its own parameter coercion applies
    assertEquals("2|y", FunctionInvoker.call(noDefault, Array[Value[_]](two, StringValue("y")), ctx).evaluate)
    // One argument cannot fill two parameters without a default, so the invoker throws instead of
    // calling the body.
    assertThrows(classOf[NotEnoughArgumentsException], () => FunctionInvoker.call(noDefault, StringValue("x"), ctx))
    // arguments beyond the parameters are left out, also when there are no parameters
    assertEquals("x|y", FunctionInvoker.call(noDefault, StringValue("x"), StringValue("y"), StringValue("z"), ctx).evaluate)
    val none = new Function0Value(new WeaveFunction0 {
      override def call(ctx: EvaluationContext): Value[_] = StringValue("none")
    })
    // The function has no parameters, so the argument "x" is ignored and the body still runs.
    assertEquals("none", FunctionInvoker.call(none, StringValue("x"), ctx).evaluate)
  }
}
