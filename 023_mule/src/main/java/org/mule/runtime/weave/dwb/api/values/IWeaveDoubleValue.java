/*
 * Weave value whose evaluate() yields a boxed Double, not a primitive double.
 */
package org.mule.runtime.weave.dwb.api.values;

import org.mule.runtime.weave.dwb.api.IWeaveValue;

public interface IWeaveDoubleValue extends IWeaveValue<Double>
{

}
