/*
 * Weave value whose evaluate() yields a boxed Integer, not a primitive int.
 */
package org.mule.runtime.weave.dwb.api.values;

import org.mule.runtime.weave.dwb.api.IWeaveValue;

public interface IWeaveIntValue extends IWeaveValue<Integer>
{


}
