/*
 * Weave value whose evaluate() yields a TemporalAmount rather than specifically a Period.
 */
package org.mule.runtime.weave.dwb.api.values;

import java.time.temporal.TemporalAmount;

import org.mule.runtime.weave.dwb.api.IWeaveValue;

public interface IWeavePeriodValue extends IWeaveValue<TemporalAmount>
{

}
