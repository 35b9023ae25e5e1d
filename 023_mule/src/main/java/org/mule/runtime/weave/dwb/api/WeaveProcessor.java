/*
 * Takes an input stream, a name and IWeaveValue variables, and returns an untyped Object.
 */
package org.mule.runtime.weave.dwb.api;

import java.io.InputStream;
import java.util.Map;

public interface WeaveProcessor
{
    Object get(InputStream input, String name, Map<String, IWeaveValue<?>> variables);

}
