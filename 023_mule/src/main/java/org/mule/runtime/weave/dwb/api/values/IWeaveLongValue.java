/*
 * Weave value whose evaluate() yields a boxed Long, not a primitive long.
 */
package org.mule.runtime.weave.dwb.api.values;

import org.mule.runtime.weave.dwb.api.IWeaveValue;

public interface IWeaveLongValue extends IWeaveValue<Long>
{
}
