/*
 * Weave value whose evaluate() yields its binary content as an InputStream.
 */
package org.mule.runtime.weave.dwb.api.values;

import java.io.InputStream;

import org.mule.runtime.weave.dwb.api.IWeaveValue;

public interface IWeaveBinaryValue extends IWeaveValue<InputStream>
{


}
