/*
 * Implements every IWeaveValueVisitor method with an empty body, so a visitor can extend it and
 * override only the value types it cares about while the rest are silently skipped. The class
 * holds no state and calls nothing, so each visit here returns at once without evaluating the
 * value. Any traversal of objects or arrays has to be written in the overriding methods.
 */
package org.mule.runtime.weave.dwb.api;

import org.mule.runtime.weave.dwb.api.values.IWeaveArrayValue;
import org.mule.runtime.weave.dwb.api.values.IWeaveBigDecimalValue;
import org.mule.runtime.weave.dwb.api.values.IWeaveBigIntValue;
import org.mule.runtime.weave.dwb.api.values.IWeaveBinaryValue;
import org.mule.runtime.weave.dwb.api.values.IWeaveBooleanValue;
import org.mule.runtime.weave.dwb.api.values.IWeaveDateTimeValue;
import org.mule.runtime.weave.dwb.api.values.IWeaveDoubleValue;
import org.mule.runtime.weave.dwb.api.values.IWeaveIntValue;
import org.mule.runtime.weave.dwb.api.values.IWeaveLocalDateTimeValue;
import org.mule.runtime.weave.dwb.api.values.IWeaveLocalDateValue;
import org.mule.runtime.weave.dwb.api.values.IWeaveLocalTimeValue;
import org.mule.runtime.weave.dwb.api.values.IWeaveLongValue;
import org.mule.runtime.weave.dwb.api.values.IWeaveNullValue;
import org.mule.runtime.weave.dwb.api.values.IWeaveObjectValue;
import org.mule.runtime.weave.dwb.api.values.IWeavePeriodValue;
import org.mule.runtime.weave.dwb.api.values.IWeaveStringValue;
import org.mule.runtime.weave.dwb.api.values.IWeaveTimeValue;
import org.mule.runtime.weave.dwb.api.values.IWeaveTimeZoneValue;

public class AbstractWeaveValueVisitor implements IWeaveValueVisitor
{

    /**
     * Does not descend into the object's fields; an override that wants nested values visited must
     * walk evaluateAsObject() and pass itself to accept on each child.
     */
    @Override
    public void visitObject(final IWeaveObjectValue value)
    {

    }

    @Override
    public void visitString(final IWeaveStringValue value)
    {

    }

    /**
     * Same for arrays: elements are reached only by an override that iterates evaluateAsArray().
     */
    @Override
    public void visitArray(final IWeaveArrayValue value)
    {

    }

    @Override
    public void visitInt(final IWeaveIntValue value)
    {

    }

    @Override
    public void visitLong(final IWeaveLongValue value)
    {

    }

    @Override
    public void visitDouble(final IWeaveDoubleValue value)
    {

    }

    @Override
    public void visitBigInt(final IWeaveBigIntValue value)
    {

    }

    @Override
    public void visitBigDecimal(final IWeaveBigDecimalValue value)
    {

    }

    /**
     * The InputStream behind this value is never opened or read here, so reading and closing it is
     * left to an override.
     */
    @Override
    public void visitBinary(final IWeaveBinaryValue value)
    {

    }

    @Override
    public void visitBoolean(final IWeaveBooleanValue value)
    {

    }

    /**
     * A visitor that emits output must override this too, otherwise null values produce nothing
     * and drop out of the result.
     */
    @Override
    public void visitNull(final IWeaveNullValue value)
    {

    }

    @Override
    public void visitDateTime(final IWeaveDateTimeValue value)
    {

    }

    @Override
    public void visitLocalDateTime(final IWeaveLocalDateTimeValue value)
    {

    }

    @Override
    public void visitTime(final IWeaveTimeValue value)
    {

    }

    @Override
    public void visitLocalTime(final IWeaveLocalTimeValue value)
    {

    }

    @Override
    public void visitTimeZone(final IWeaveTimeZoneValue value)
    {

    }

    @Override
    public void visitLocalDate(final IWeaveLocalDateValue value)
    {

    }

    @Override
    public void visitPeriod(final IWeavePeriodValue value)
    {

    }
}
