// Stand-in for the host's extension model implementation: each model the parser walk
// (AbstractParserBasedExtensionModelLoader) fills in is a proxy of its model interface that answers a member with the
// value the walk gave under the member's name (an Optional member wraps a plain value, a member with an argument applies
// a function value to it); members the walk gives no value keep their interface default. Equality is identity.
package org.mule.runtime.extension.api.loader;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

final class ParserBasedModels {

  private ParserBasedModels() {}

  /** A model of the given interface; the members come in pairs: a member name, then its value. */
  static <T> T model(Class<T> type, Object... members) {
    Map<String, Object> values = new HashMap<>();
    for (int i = 0; i < members.length; i += 2) {
      values.put((String) members[i], members[i + 1]);
    }
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      String name = method.getName();
      if (values.containsKey(name)) {
        Object value = values.get(name);
        if (args != null) {
          @SuppressWarnings("unchecked")
          Function<Object, Object> function = (Function<Object, Object>) value;
          return function.apply(args[0]);
        }
        return method.getReturnType() == Optional.class && !(value instanceof Optional) ? Optional.ofNullable(value) : value;
      }
      if (method.isDefault()) {
        return InvocationHandler.invokeDefault(proxy, method, args);
      }
      switch (name) {
        case "equals":
          return proxy == args[0];
        case "hashCode":
          return System.identityHashCode(proxy);
        case "toString":
          return String.valueOf(values.get("getName"));
        default:
          throw new UnsupportedOperationException(type.getSimpleName() + "." + name);
      }
    }));
  }
}
