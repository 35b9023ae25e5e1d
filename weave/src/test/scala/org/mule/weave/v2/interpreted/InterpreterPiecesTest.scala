/*
 * Runs interpreter nodes on their own, outside any script: ranges, cached type literals, operator
 * overload choice, the permission-checking decorator and null-on-out-of-bounds selection. The
 * `node` helper wraps a by-name value in a `ValueNode`, so every execute re-runs the expression
 * and tests can count runs. `SynchronizedParserManagerTest` checks that concurrent calls through
 * the parser wrapper reach the delegate one at a time.
 */
package org.mule.weave.v2.interpreted

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.mule.weave.v2.core.functions.BinaryFunctionValue
import org.mule.weave.v2.exception.{IndexOutOfBoundsException, UnexpectedFunctionCallTypesException}
import org.mule.weave.v2.interpreted.node.{BinaryOperatorExecutor, ValueNode}
import org.mule.weave.v2.interpreted.node.structure.{LiteralTypeNode, RangeNode}
import org.mule.weave.v2.interpreted.node.structure.function.SecurityCheckFunctionDecoratorNode
import org.mule.weave.v2.model.{EvaluationContext, ServiceManager}
import org.mule.weave.v2.model.capabilities.UnknownLocationCapable
import org.mule.weave.v2.model.service.{PermissionDeniedException, SecurityManagerService}
import org.mule.weave.v2.model.structure.ObjectSeq
import org.mule.weave.v2.model.types.{NumberType, StringType, Type}
import org.mule.weave.v2.model.values._
import org.mule.weave.v2.module.core.operator.selectors.OutOfBoundsSafeValue
import org.mule.weave.v2.parser.location.UnknownLocation

class InterpreterPiecesTest {
  /**
   * The implicit context used by every `execute` and `evaluate` call that is not given one
   * explicitly.
   */
  private implicit val ctx: ExecutionContext = ExecutionContext()

  /**
   * `value` is by-name, so each `doExecute` evaluates it again. This is what makes the run
   * counters in the tests meaningful.
   */
  private def node[T](value: => Value[T]): ValueNode[T] = new ValueNode[T] {
    override protected def doExecute(implicit ctx: ExecutionContext): Value[T] = value
  }

  private def num(i: Int): Value[spire.math.Number] = NumberValue(spire.math.Number(i))

  /**
   * Each overload declares its parameter types as `L` and `R`. `doExecute` then receives values
   * already of those types, so `Plus` adds numbers and `Concat` joins strings.
   */
  private object Plus extends BinaryFunctionValue {
    override val L = NumberType
    override val R = NumberType
    override def doExecute(l: L.V, r: R.V)(implicit ctx: EvaluationContext): Value[_] = NumberValue(l.evaluate + r.evaluate)
  }

  private object Concat extends BinaryFunctionValue {
    override val L = StringType
    override val R = StringType
    override def doExecute(l: L.V, r: R.V)(implicit ctx: EvaluationContext): Value[_] = StringValue(l.evaluate + r.evaluate)
  }

  @Test
  def rangesCountUpAndDownWithBothEndsIncluded(): Unit = {
    // Both ends are included and the direction follows the ends: 2..5 gives 2,3,4,5 and 5..2 gives
    // 5,4,3,2. Equal ends give one element. A string start "1" is taken as the number 1, so 1 down
    // to -1 gives 1,0,-1.
    assertEquals(List(2, 3, 4, 5), RangeNode(node(num(2)), node(num(5))).execute.evaluate.toList)
    assertEquals(List(5, 4, 3, 2), RangeNode(node(num(5)), node(num(2))).execute.evaluate.toList)
    assertEquals(List(-1), RangeNode(node(num(-1)), node(num(-1))).execute.evaluate.toList)
    assertEquals(List(1, 0, -1), RangeNode(node(StringValue("1")), node(num(-1))).execute.evaluate.toList)
  }

  @Test
  def aTypeLiteralIsExecutedOnce(): Unit = {
    var runs = 0
    val literal = new LiteralTypeNode(node[Type] { runs += 1; TypeValue(NumberType) })
    // Three executes return the same Value object, and `runs` stays 1, so the wrapped node was
    // evaluated only the first time.
    assertSame(literal.execute, literal.execute)
    assertEquals(NumberType, literal.execute.evaluate)
    assertEquals(1, runs)
  }

  @Test
  def anOperatorOverloadIsChosenByArgumentTypes(): Unit = {
    // The overloads are listed as `Plus` then `Concat`. The error message later lists their
    // parameter types in that order.
    val plus = new BinaryOperatorExecutor(Array(Plus, Concat), "+", UnknownLocationCapable)
    assertEquals(spire.math.Number(5), plus.executeOp(num(2), num(3)).evaluate)
    assertEquals("ab", plus.executeOp(StringValue("a"), StringValue("b")).evaluate)
    assertEquals(spire.math.Number(7), plus.executeOp(num(3), num(4)).evaluate)
    // no overload takes (Number, String): the one taking more argument types as they are is tried first
    assertEquals(spire.math.Number(3), plus.executeOp(num(1), StringValue("2")).evaluate)
    // No overload takes a Boolean, so `true` is turned into the string "true" and `Concat` gives
    // "truex".
    assertEquals("truex", plus.executeOp(BooleanValue(true), StringValue("x")).evaluate)
    // the coercion found is reused for arguments of the same types
    assertEquals(spire.math.Number(11), plus.executeOp(num(1), StringValue("10")).evaluate)
    // An Object converts to neither overload's types, so the call fails. The message names the
    // operator, the actual types and each accepted pair.
    val error = assertThrows(classOf[UnexpectedFunctionCallTypesException],
      () => plus.executeOp(ObjectValue(ObjectSeq(Vector())), num(1)))
    assertTrue(error.getMessage.startsWith("Cannot call `+` with (Object, Number); it takes (Number, Number) or (String, String)."))
  }

  @Test
  def aSecurityCheckedFunctionRunsOnlyWithItsPermissionsGranted(): Unit = {
    var runs = 0
    val function = new Function0Value(new WeaveFunction0 {
      override def call(ctx: EvaluationContext): Value[_] = { runs += 1; StringValue("read") }
    })
    // The second node gives the names of the permissions the function needs, here only `fs.read`.
    val decorated = new SecurityCheckFunctionDecoratorNode(node(function), node(ArrayValue(Array[Value[_]](StringValue("fs.read")))))
    val granted = new ExecutionContext(new ServiceManager(securityManager = new SecurityManagerService(Set("fs.read"))))
    val denied = new ExecutionContext(new ServiceManager(securityManager = new SecurityManagerService(Set("net"))))
    // The check happens when the function is called, against the security manager of the calling
    // context. Executing under `granted` does not stop the later call under `denied` from failing.
    val checked = decorated.execute(granted).asInstanceOf[FunctionValue]
    assertEquals("read", checked.call()(granted).evaluate(granted))
    val error = assertThrows(classOf[PermissionDeniedException], () => checked.call(Array[Value[_]]())(denied))
    assertEquals("fs.read", error.permission)
    // One run only: the denied call threw before reaching the function body.
    assertEquals(1, runs)
  }

  @Test
  def anOutOfRangeSelectionBecomesNull(): Unit = {
    // Selection past the end throws `IndexOutOfBoundsException` only when evaluated. That
    // exception is the one `OutOfBoundsSafeValue` turns into null.
    def selection(index: Int): Value[Any] = new Value[Any] {
      private val items = Vector("a", "b")
      override def evaluate(implicit ctx: EvaluationContext): Any =
        if (index < items.size) items(index) else throw new IndexOutOfBoundsException(UnknownLocation, index, items.size - 1)
      override def valueType(implicit ctx: EvaluationContext): Type = StringType
      override def location() = UnknownLocation
    }
    assertEquals("b", OutOfBoundsSafeValue(selection(1)).evaluate)
    assertNull(OutOfBoundsSafeValue(selection(2)).evaluate)
    val failing = new Value[Any] {
      override def evaluate(implicit ctx: EvaluationContext): Any = throw new IllegalStateException("broken")
      override def valueType(implicit ctx: EvaluationContext): Type = StringType
      override def location() = UnknownLocation
    }
    // Exceptions other than out-of-bounds pass through `OutOfBoundsSafeValue` unchanged.
    assertThrows(classOf[IllegalStateException], () => OutOfBoundsSafeValue(failing).evaluate)
  }
}

/**
 * Checks that `SynchronizedParserManager` lets no two calls run inside its delegate at the same
 * moment.
 */
class SynchronizedParserManagerTest {
  import java.util.concurrent.atomic.AtomicInteger

  import org.mule.weave.v2.parser.ast.module.ModuleNode
  import org.mule.weave.v2.parser.ast.variables.NameIdentifier
  import org.mule.weave.v2.parser.phase._

  @Test
  def callsThroughTheWrapperNeverOverlap(): Unit = {
    val inside = new AtomicInteger()
    val most = new AtomicInteger()
    val calls = new AtomicInteger()
    // `inside` counts calls in progress and `most` keeps the highest value it reached. The sleep
    // keeps each parse open long enough for an overlap to show.
    val delegate = new ModuleParserManager {
      override def parseModule(nameIdentifier: NameIdentifier, parentContext: ParsingContext): Option[PhaseResult[ParsingResult[ModuleNode]]] = {
        most.accumulateAndGet(inside.incrementAndGet(), Math.max)
        calls.incrementAndGet()
        Thread.sleep(5)
        inside.decrementAndGet()
        None
      }
      override def invalidateModule(nameIdentifier: NameIdentifier): Unit = calls.incrementAndGet()
      override def invalidateAll(): Unit = calls.incrementAndGet()
    }
    val manager = SynchronizedParserManager(delegate)
    val name = NameIdentifier("a::b")
    // 4 threads times 5 rounds times 2 calls is 40. Even threads parse and odd threads type-check.
    // `calls` reaching 40 shows each wrapper call, type-checks included, landed on one counted
    // delegate method. `most` staying 1 shows none overlapped.
    val threads = (1 to 4).map(i => new Thread(() => (1 to 5).foreach(_ => {
      if (i % 2 == 0) manager.parseModule(name, new ParsingContext(name)) else manager.typeCheckModule(name, new ParsingContext(name))
      manager.invalidateModule(name)
    })))
    threads.foreach(_.start())
    threads.foreach(_.join())
    assertEquals(40, calls.get())
    assertEquals(1, most.get())
  }
}
