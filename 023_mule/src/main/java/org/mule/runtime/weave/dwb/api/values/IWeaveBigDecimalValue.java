/*
 * Weave value whose evaluate() yields an arbitrary-precision BigDecimal number.
 */
package org.mule.runtime.weave.dwb.api.values;

import java.math.BigDecimal;

import org.mule.runtime.weave.dwb.api.IWeaveValue;

public interface IWeaveBigDecimalValue extends IWeaveValue<BigDecimal>
{

}
