/*
 * Weave value whose evaluate() yields a LocalDate with no time or zone.
 */
package org.mule.runtime.weave.dwb.api.values;

import java.time.LocalDate;

import org.mule.runtime.weave.dwb.api.IWeaveValue;

public interface IWeaveLocalDateValue extends IWeaveValue<LocalDate>
{

}
