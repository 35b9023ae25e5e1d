/*
 * Weave value whose evaluate() yields an arbitrary-size BigInteger number.
 */
package org.mule.runtime.weave.dwb.api.values;

import java.math.BigInteger;

import org.mule.runtime.weave.dwb.api.IWeaveValue;

public interface IWeaveBigIntValue extends IWeaveValue<BigInteger>
{
}
