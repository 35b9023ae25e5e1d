/*
 * Weave value whose evaluate() yields a LocalTime with no offset or zone.
 */
package org.mule.runtime.weave.dwb.api.values;

import java.time.LocalTime;

import org.mule.runtime.weave.dwb.api.IWeaveValue;

public interface IWeaveLocalTimeValue extends IWeaveValue<LocalTime>
{

}
