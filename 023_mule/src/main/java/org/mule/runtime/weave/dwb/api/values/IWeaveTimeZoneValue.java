/*
 * Weave value whose evaluate() yields a ZoneId naming a zone or a fixed offset.
 */
package org.mule.runtime.weave.dwb.api.values;

import java.time.ZoneId;

import org.mule.runtime.weave.dwb.api.IWeaveValue;

public interface IWeaveTimeZoneValue extends IWeaveValue<ZoneId>
{


}
