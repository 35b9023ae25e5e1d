/*
 * Weave value whose evaluate() yields a plain Java String as its content.
 */
package org.mule.runtime.weave.dwb.api.values;

import org.mule.runtime.weave.dwb.api.IWeaveValue;

public interface IWeaveStringValue extends IWeaveValue<String>
{

}
