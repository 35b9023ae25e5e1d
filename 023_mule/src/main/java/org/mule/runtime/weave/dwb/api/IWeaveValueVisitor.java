/*
 * Declares one callback per kind of value, each taking the matching typed interface, so the
 * parameter tells the implementation what evaluate() returns. For example, visitDateTime receives
 * a value yielding a ZonedDateTime and visitLocalDateTime one yielding a LocalDateTime.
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

public interface IWeaveValueVisitor
{

    /**
     * The value evaluates to a map from field name to nested IWeaveValue, and each of those can be
     * visited in turn.
     */
    void visitObject(IWeaveObjectValue value);

    void visitString(IWeaveStringValue value);

    /**
     * The value evaluates to a List of nested values.
     */
    void visitArray(IWeaveArrayValue value);

    void visitInt(IWeaveIntValue value);

    void visitLong(IWeaveLongValue value);

    void visitDouble(IWeaveDoubleValue value);

    void visitBigInt(IWeaveBigIntValue value);

    void visitBigDecimal(IWeaveBigDecimalValue value);

    void visitBinary(IWeaveBinaryValue value);

    void visitBoolean(IWeaveBooleanValue value);

    /**
     * Evaluates to Void, so evaluate() can only return null here.
     */
    void visitNull(IWeaveNullValue value);

    void visitDateTime(IWeaveDateTimeValue value);

    void visitLocalDateTime(IWeaveLocalDateTimeValue value);

    /**
     * Gets an OffsetTime, which keeps its UTC offset; visitLocalTime gets a LocalTime without one.
     */
    void visitTime(IWeaveTimeValue value);

    void visitLocalTime(IWeaveLocalTimeValue value);

    void visitTimeZone(IWeaveTimeZoneValue value);

    void visitLocalDate(IWeaveLocalDateValue value);

    /**
     * Evaluates to TemporalAmount, not specifically Period.
     */
    void visitPeriod(IWeavePeriodValue value);

}
