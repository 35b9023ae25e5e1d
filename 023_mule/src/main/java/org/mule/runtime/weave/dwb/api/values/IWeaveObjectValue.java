/*
 * Weave value whose evaluate() yields a map from field names to nested values.
 */
package org.mule.runtime.weave.dwb.api.values;

import java.util.Map;

import org.mule.runtime.weave.dwb.api.IWeaveValue;

public interface IWeaveObjectValue extends IWeaveValue<Map<String, IWeaveValue<?>>>
{


}
