/*
 * Weave value whose evaluate() yields a boxed Boolean, not a primitive.
 */
package org.mule.runtime.weave.dwb.api.values;

import org.mule.runtime.weave.dwb.api.IWeaveValue;

public interface IWeaveBooleanValue extends IWeaveValue<Boolean>
{

}
