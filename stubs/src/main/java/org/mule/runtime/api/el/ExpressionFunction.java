// Stand-in for the host API: a host function an expression can call, with its parameter names.
package org.mule.runtime.api.el;

import java.util.List;

public interface ExpressionFunction {

  Object call(Object[] parameters, BindingContext context);

  List<String> parameterNames();
}
