/*
 * Wraps one typed value: evaluate() yields it, accept() hands it to a visitor, and getSchema()
 * returns a map of named values.
 */
package org.mule.runtime.weave.dwb.api;

import java.util.List;
import java.util.Map;

public interface IWeaveValue<T>
{

    T evaluate();

    default <X> X evaluateAs()
    {
        // Unchecked cast that erasure makes a no-op, so a wrong X fails with ClassCastException at
        // the caller's assignment.
        return (X) evaluate();
    }

    default Map<String, IWeaveValue<?>> evaluateAsObject()
    {
        return (Map<String, IWeaveValue<?>>) evaluateAs();
    }

    default List<IWeaveValue<?>> evaluateAsArray()
    {
        return (List<IWeaveValue<?>>) evaluateAs();
    }

    default boolean isObject()
    {
        return false;
    }

    default boolean isArray()
    {
        return false;
    }

    void accept(IWeaveValueVisitor visitor);

    Map<String, IWeaveValue<?>> getSchema();

}
