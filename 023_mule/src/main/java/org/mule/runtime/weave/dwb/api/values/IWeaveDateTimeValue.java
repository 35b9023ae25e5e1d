/*
 * Weave value whose evaluate() yields a ZonedDateTime with date, time and zone.
 */
package org.mule.runtime.weave.dwb.api.values;

import java.time.ZonedDateTime;

import org.mule.runtime.weave.dwb.api.IWeaveValue;

public interface IWeaveDateTimeValue extends IWeaveValue<ZonedDateTime>
{

}
