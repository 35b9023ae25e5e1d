/*
 * Weave value whose evaluate() yields an OffsetTime, a time carrying a UTC offset.
 */
package org.mule.runtime.weave.dwb.api.values;

import java.time.OffsetTime;

import org.mule.runtime.weave.dwb.api.IWeaveValue;

public interface IWeaveTimeValue extends IWeaveValue<OffsetTime>
{

}
