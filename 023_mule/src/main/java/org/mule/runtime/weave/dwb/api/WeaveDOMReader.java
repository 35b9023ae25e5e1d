/*
 * Returns the parsed input as one IWeaveValue; AutoCloseable, so suits try-with-resources.
 */
package org.mule.runtime.weave.dwb.api;

public interface WeaveDOMReader extends AutoCloseable
{

    IWeaveValue<?> read();
}
