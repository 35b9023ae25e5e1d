/*
 * Weave value whose evaluate() yields a List of nested IWeaveValue elements.
 */
package org.mule.runtime.weave.dwb.api.values;

import java.util.List;

import org.mule.runtime.weave.dwb.api.IWeaveValue;

public interface IWeaveArrayValue extends IWeaveValue<List<IWeaveValue<?>>>
{


}
