package examples.weave;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.mule.weave.v2.exception.ExecutionException;
import org.mule.weave.v2.interpreted.ExecutionContext;
import org.mule.weave.v2.interpreted.node.ValueNode;
import org.mule.weave.v2.interpreted.node.structure.RangeNode;
import org.mule.weave.v2.model.capabilities.UnknownLocationCapable$;
import org.mule.weave.v2.model.values.Value;
import org.mule.weave.v2.module.core.functions.math.AbsFunctionValue;
import org.mule.weave.v2.module.core.functions.math.CeilFunctionValue;
import org.mule.weave.v2.module.core.functions.math.FloorFunctionValue;
import org.mule.weave.v2.module.core.functions.math.IntegerFunctionValue;
import org.mule.weave.v2.module.core.functions.math.ModFunctionValue;
import org.mule.weave.v2.module.core.functions.math.RoundFunctionValue;
import org.mule.weave.v2.module.core.functions.stringops.DasherizeFunctionValue;
import org.mule.weave.v2.parser.location.UnknownLocation$;
import org.mule.weave.v2.runtime.FunctionInvoker;
import org.mule.weave.v2.runtime.core.functions.ReadFunctionProtocolManager;
import org.mule.weave.v2.runtime.core.functions.binary.BinaryToHexFunctionValue;
import org.mule.weave.v2.runtime.core.functions.binary.HexToBinaryFunctionValue;
import org.mule.weave.v2.runtime.core.functions.stringops.JoinFunctionValue;
import org.mule.weave.v2.runtime.utils.ValuesFactory;

/**
 * Plays the interpreter's part for the weave engine pieces: each argument is one call, a name and its arguments
 * separated by blanks, built as values with ValuesFactory. abs, ceil, floor, round, integer (numbers), mod (two
 * numbers), dasherize (text), joinBy (separator, then the items) and hexToBinary (hex text, turned back with
 * binaryToHex) run through FunctionInvoker; "to a b" runs a RangeNode; "readUrl protocol://location" reads through the
 * readUrl protocol handlers. Usage: WeaveFunctionsExample 'call' ... (for example 'mod 7 3' 'to 5 1').
 */
public class WeaveFunctionsExample {

  public static void main(String[] args) throws Exception {
    ExecutionContext ctx = ExecutionContext.apply();
    for (String call : args) {
      String[] words = call.trim().split("\\s+");
      try {
        System.out.println(call + " = " + run(words[0], Arrays.copyOfRange(words, 1, words.length), ctx));
      } catch (Exception e) {
        // the engine's errors (a Scala trait, so caught as exceptions) carry the part's own message; a word that is no
        // number (refused where ValuesFactory parses it) or a call that does not exist is refused as well
        if (!(e instanceof ExecutionException || e instanceof IllegalArgumentException)) {
          throw e;
        }
        String message = e instanceof ExecutionException ? ((ExecutionException) e).message() : e.getMessage();
        System.out.println(call + ": " + message);
      }
    }
  }

  private static Object run(String name, String[] words, ExecutionContext ctx) throws Exception {
    switch (name) {
      case "abs": return invoke(AbsFunctionValue.value().head(), numbers(words), ctx);
      case "ceil": return invoke(CeilFunctionValue.value().head(), numbers(words), ctx);
      case "floor": return invoke(FloorFunctionValue.value().head(), numbers(words), ctx);
      case "round": return invoke(RoundFunctionValue.value().head(), numbers(words), ctx);
      case "mod": return invoke(ModFunctionValue.value().head(), numbers(words), ctx);
      case "integer": return invoke(IntegerFunctionValue.value().head(), numbers(words), ctx);
      case "dasherize": return invoke(DasherizeFunctionValue.value().head(), strings(words), ctx);
      case "joinBy":
        if (words.length < 1) {
          throw new IllegalArgumentException("joinBy needs a separator");
        }
        Value<?> items = ValuesFactory.staticArray(strings(Arrays.copyOfRange(words, 1, words.length)));
        return invoke(JoinFunctionValue.value().head(), new Value<?>[] {items, ValuesFactory.string(words[0])}, ctx);
      case "hexToBinary":
        Value<?> binary = FunctionInvoker.call(new HexToBinaryFunctionValue(), strings(words), ctx);
        return Arrays.toString((byte[]) binary.evaluate(ctx)) + ", binaryToHex of it = "
            + invoke(new BinaryToHexFunctionValue(), new Value<?>[] {binary}, ctx);
      case "to":
        if (words.length < 2) {
          throw new IllegalArgumentException("to needs two numbers");
        }
        RangeNode range = new RangeNode(node(ValuesFactory.number(words[0])), node(ValuesFactory.number(words[1])));
        return range.execute(ctx).evaluate(ctx).mkString("[", ", ", "]");
      case "readUrl":
        if (words.length < 1 || !words[0].contains("://")) {
          throw new IllegalArgumentException("readUrl needs protocol://location");
        }
        String[] url = words[0].split("://", 2);
        try (InputStream in = ReadFunctionProtocolManager.byProtocol(url[0], UnknownLocation$.MODULE$)
            .createSourceProvider(url[0], url[1], UnknownLocationCapable$.MODULE$).asInputStream(ctx)) {
          return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
      default:
        throw new IllegalArgumentException(
            "no such call; calls: abs, ceil, floor, round, mod, integer, dasherize, joinBy, hexToBinary, to, readUrl");
    }
  }

  private static Object invoke(Value<?> function, Value<?>[] arguments, ExecutionContext ctx) {
    return FunctionInvoker.call(function, arguments, ctx).evaluate(ctx);
  }

  private static Value<?>[] numbers(String[] words) {
    return Arrays.stream(words).map(ValuesFactory::number).toArray(Value<?>[]::new);
  }

  private static Value<?>[] strings(String[] words) {
    return Arrays.stream(words).map(ValuesFactory::string).toArray(Value<?>[]::new);
  }

  /** A node of the script tree that stands for a literal: it executes to the given value. */
  private static <T> ValueNode<T> node(Value<T> value) {
    return new ValueNode<T>() {
      @Override
      public Value<T> doExecute(ExecutionContext ctx) {
        return value;
      }
    };
  }
}
