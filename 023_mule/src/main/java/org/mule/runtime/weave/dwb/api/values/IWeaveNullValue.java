/*
 * Weave value typed Void, so evaluate() can only ever return null.
 */
package org.mule.runtime.weave.dwb.api.values;

import org.mule.runtime.weave.dwb.api.IWeaveValue;

public interface IWeaveNullValue extends IWeaveValue<Void>
{

}
