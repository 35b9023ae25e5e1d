/*
 * Gives Java callers static access to the runtime's built-in types, plus two builders. Each getter
 * returns the one shared Scala object for its type, so repeated calls give the same instance and
 * results can be compared by identity. extendsFrom evaluates a TypeValue and derives a named
 * extension of that type. schema creates a DefaultSchema from an empty sequence, which
 * ValuesFactory.schema can then wrap as a value.
 */
package org.mule.weave.v2.runtime.utils;

import org.mule.weave.v2.model.structure.schema.DefaultSchema;
import org.mule.weave.v2.model.types.AnyType$;
import org.mule.weave.v2.model.types.ArrayType$;
import org.mule.weave.v2.model.types.BinaryType$;
import org.mule.weave.v2.model.types.BooleanType$;
import org.mule.weave.v2.model.types.DateTimeType$;
import org.mule.weave.v2.model.types.LocalDateTimeType$;
import org.mule.weave.v2.model.types.LocalDateType$;
import org.mule.weave.v2.model.types.LocalTimeType$;
import org.mule.weave.v2.model.types.NullType$;
import org.mule.weave.v2.model.types.NumberType$;
import org.mule.weave.v2.model.types.ObjectType$;
import org.mule.weave.v2.model.types.PeriodType$;
import org.mule.weave.v2.model.types.RangeType$;
import org.mule.weave.v2.model.types.StringType$;
import org.mule.weave.v2.model.types.TimeType$;
import org.mule.weave.v2.model.types.TimeZoneType$;
import org.mule.weave.v2.model.types.Type;
import org.mule.weave.v2.model.types.Type$;
import org.mule.weave.v2.model.types.UriType$;
import org.mule.weave.v2.model.values.TypeValue;

import scala.None$;
import scala.collection.Seq;
import scala.collection.Seq$;

public class TypesFactory {

    public static Type stringType() {
        return StringType$.MODULE$;
    }

    public static Type booleanType() {
        return BooleanType$.MODULE$;
    }

    public static Type numberType() {
        return NumberType$.MODULE$;
    }

    public static Type rangeType() {
        return RangeType$.MODULE$;
    }

    public static Type uriType() {
        return UriType$.MODULE$;
    }

    public static Type dateTimeType() {
        return DateTimeType$.MODULE$;
    }

    public static Type localDateTimeType() {
        return LocalDateTimeType$.MODULE$;
    }

    public static Type localDateType() {
        return LocalDateType$.MODULE$;
    }

    public static Type localTimeType() {
        return LocalTimeType$.MODULE$;
    }

    public static Type timeType() {
        return TimeType$.MODULE$;
    }

    public static Type timeZoneType() {
        return TimeZoneType$.MODULE$;
    }

    public static Type periodType() {
        return PeriodType$.MODULE$;
    }

    public static Type binaryType() {
        return BinaryType$.MODULE$;
    }

    public static Type nullType() {
        return NullType$.MODULE$;
    }

    public static Type arrayType() {
        return ArrayType$.MODULE$;
    }

    public static Type objectType() {
        return ObjectType$.MODULE$;
    }

    public static Type anyType() {
        return AnyType$.MODULE$;
    }

    /**
     * Passes the given name and the evaluated base type to Type.extend, with None as the last
     * optional argument. A null extendedType fails with a NullPointerException before extend is
     * reached.
     */
    public static Type extendsFrom(String extensionName, TypeValue extendedType) {
        //The type value is evaluated with a null context
        return Type$.MODULE$.extend(extensionName, extendedType.evaluate(null), None$.empty());
    }

    /**
     * A new Scala builder is finished at once with no elements, so each call gets a fresh schema
     * built from an empty sequence. The raw Seq cast lets the builder's generic result fit the
     * constructor's parameter.
     */
    public static DefaultSchema schema() {
        return new DefaultSchema((Seq) Seq$.MODULE$.newBuilder().result());
    }
}
