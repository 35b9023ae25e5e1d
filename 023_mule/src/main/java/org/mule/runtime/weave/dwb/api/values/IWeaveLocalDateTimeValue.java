/*
 * Weave value whose evaluate() yields a LocalDateTime, a date and time without a zone.
 */
package org.mule.runtime.weave.dwb.api.values;

import java.time.LocalDateTime;

import org.mule.runtime.weave.dwb.api.IWeaveValue;

public interface IWeaveLocalDateTimeValue extends IWeaveValue<LocalDateTime>
{


}
