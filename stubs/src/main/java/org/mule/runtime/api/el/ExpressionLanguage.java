// Stand-in for the host API: evaluates expressions against bindings.
package org.mule.runtime.api.el;

import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;

public interface ExpressionLanguage {

  <T> TypedValue<T> evaluate(String expression, DataType expectedOutputType, BindingContext context);
}
