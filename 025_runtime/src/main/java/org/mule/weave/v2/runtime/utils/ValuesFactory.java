/*
 * Builds weave model values for Java callers by forwarding to the Scala companion factories and
 * constructors of each value class. Almost every builder tags its result with the shared
 * unknown-location marker from noLocation, so values made here carry no source position. Keys,
 * qualified names and namespaces are built first and then combined into key-value pairs and
 * attributes, which feed staticObject and staticAttrs. Function parameters are built first and
 * then bound to a WeaveFunction of matching arity. Most temporal factories and the URI factory
 * parse their text with java.time or java.net, so malformed input fails with that library's
 * exception.
 */
package org.mule.weave.v2.runtime.utils;

import java.net.URI;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.mule.weave.v2.model.capabilities.UnknownLocationCapable$;
import org.mule.weave.v2.model.structure.KeyValuePair;
import org.mule.weave.v2.model.structure.NameSeq;
import org.mule.weave.v2.model.structure.NameValuePair;
import org.mule.weave.v2.model.structure.NameValuePair$;
import org.mule.weave.v2.model.structure.Namespace;
import org.mule.weave.v2.model.structure.Namespace$;
import org.mule.weave.v2.model.structure.QualifiedName;
import org.mule.weave.v2.model.structure.schema.Schema;
import org.mule.weave.v2.model.types.Type;
import org.mule.weave.v2.model.values.ArrayValue;
import org.mule.weave.v2.model.values.ArrayValue$;
import org.mule.weave.v2.model.values.AttributesValue;
import org.mule.weave.v2.model.values.AttributesValue$;
import org.mule.weave.v2.model.values.BooleanValue;
import org.mule.weave.v2.model.values.BooleanValue$;
import org.mule.weave.v2.model.values.DateTimeValue;
import org.mule.weave.v2.model.values.DateTimeValue$;
import org.mule.weave.v2.model.values.DefaultFunctionValue;
import org.mule.weave.v2.model.values.DynamicArrayValue;
import org.mule.weave.v2.model.values.DynamicAttributesValue;
import org.mule.weave.v2.model.values.DynamicObjectValue;
import org.mule.weave.v2.model.values.Function0Value;
import org.mule.weave.v2.model.values.Function10Value;
import org.mule.weave.v2.model.values.Function11Value;
import org.mule.weave.v2.model.values.Function12Value;
import org.mule.weave.v2.model.values.Function13Value;
import org.mule.weave.v2.model.values.Function1Value;
import org.mule.weave.v2.model.values.Function2Value;
import org.mule.weave.v2.model.values.Function3Value;
import org.mule.weave.v2.model.values.Function4Value;
import org.mule.weave.v2.model.values.Function5Value;
import org.mule.weave.v2.model.values.Function6Value;
import org.mule.weave.v2.model.values.Function7Value;
import org.mule.weave.v2.model.values.Function8Value;
import org.mule.weave.v2.model.values.Function9Value;
import org.mule.weave.v2.model.values.FunctionParameter;
import org.mule.weave.v2.model.values.FunctionValue;
import org.mule.weave.v2.model.values.KeyValue;
import org.mule.weave.v2.model.values.KeyValue$;
import org.mule.weave.v2.model.values.KeyValuePairValue;
import org.mule.weave.v2.model.values.KeyValuePairValue$;
import org.mule.weave.v2.model.values.LocalDateTimeValue;
import org.mule.weave.v2.model.values.LocalDateTimeValue$;
import org.mule.weave.v2.model.values.LocalDateValue;
import org.mule.weave.v2.model.values.LocalDateValue$;
import org.mule.weave.v2.model.values.LocalTimeValue;
import org.mule.weave.v2.model.values.LocalTimeValue$;
import org.mule.weave.v2.model.values.NameValue;
import org.mule.weave.v2.model.values.NameValue$;
import org.mule.weave.v2.model.values.NameValuePairValue;
import org.mule.weave.v2.model.values.NameValuePairValue$;
import org.mule.weave.v2.model.values.NullValue;
import org.mule.weave.v2.model.values.NullValue$;
import org.mule.weave.v2.model.values.NumberValue;
import org.mule.weave.v2.model.values.NumberValue$;
import org.mule.weave.v2.model.values.ObjectValue;
import org.mule.weave.v2.model.values.ObjectValue$;
import org.mule.weave.v2.model.values.PeriodValue;
import org.mule.weave.v2.model.values.PeriodValue$;
import org.mule.weave.v2.model.values.RangeValue;
import org.mule.weave.v2.model.values.RangeValue$;
import org.mule.weave.v2.model.values.RegexValue;
import org.mule.weave.v2.model.values.RegexValue$;
import org.mule.weave.v2.model.values.SchemaValue;
import org.mule.weave.v2.model.values.SchemaValue$;
import org.mule.weave.v2.model.values.StringValue;
import org.mule.weave.v2.model.values.StringValue$;
import org.mule.weave.v2.model.values.TimeValue;
import org.mule.weave.v2.model.values.TimeValue$;
import org.mule.weave.v2.model.values.TimeZoneValue;
import org.mule.weave.v2.model.values.TimeZoneValue$;
import org.mule.weave.v2.model.values.TypeValue;
import org.mule.weave.v2.model.values.TypeValue$;
import org.mule.weave.v2.model.values.UriValue;
import org.mule.weave.v2.model.values.UriValue$;
import org.mule.weave.v2.model.values.Value;
import org.mule.weave.v2.model.values.ValueProvider;
import org.mule.weave.v2.model.values.WeaveFunction;
import org.mule.weave.v2.model.values.WeaveFunction0;
import org.mule.weave.v2.model.values.WeaveFunction1;
import org.mule.weave.v2.model.values.WeaveFunction10;
import org.mule.weave.v2.model.values.WeaveFunction11;
import org.mule.weave.v2.model.values.WeaveFunction12;
import org.mule.weave.v2.model.values.WeaveFunction13;
import org.mule.weave.v2.model.values.WeaveFunction2;
import org.mule.weave.v2.model.values.WeaveFunction3;
import org.mule.weave.v2.model.values.WeaveFunction4;
import org.mule.weave.v2.model.values.WeaveFunction5;
import org.mule.weave.v2.model.values.WeaveFunction6;
import org.mule.weave.v2.model.values.WeaveFunction7;
import org.mule.weave.v2.model.values.WeaveFunction8;
import org.mule.weave.v2.model.values.WeaveFunction9;

import scala.Option;
import scala.Some$;

import spire.math.Number$;

public class ValuesFactory {

    /**
     * Receives no entries at construction, only the unknown location. In staticObject, by
     * contrast, the pairs are fixed by the call.
     */
    public static DynamicObjectValue dynamicObject() {
        return new DynamicObjectValue(noLocation());
    }

    /**
     * Hands the varargs array straight to the Scala apply. Calling it with no pairs builds the
     * object from an empty array, and no location argument is passed here.
     */
    public static ObjectValue staticObject(KeyValuePair... kvps) {
        return ObjectValue$.MODULE$.apply(kvps);
    }

    /**
     * Two steps: the key and value are first joined into a plain KeyValuePair, and that pair is
     * then wrapped as a value with the unknown location. The type parameter only lets a Value of
     * any content type be accepted. The result is what staticObject takes.
     */
    public static <T> KeyValuePairValue keyValuePair(KeyValue key, Value<T> value) {
        final KeyValuePair keyValuePair = KeyValuePair.apply(key, value);
        return KeyValuePairValue$.MODULE$.apply(keyValuePair, noLocation());
    }

    public static KeyValue key(String name) {
        return KeyValue$.MODULE$.apply(name);
    }

    /**
     * The attribute names are always wrapped in Some, so even a null attrNames gives a present
     * option holding null. For a key without attributes use key(QualifiedName), which passes an
     * empty option instead.
     */
    public static KeyValue key(QualifiedName name, Value<NameSeq> attrNames) {
        return KeyValue$.MODULE$.apply(name, Some$.MODULE$.apply(attrNames), noLocation());
    }

    /**
     * Same as the overload above but with Option.empty() for the attribute names, so the key
     * carries none.
     */
    public static KeyValue key(QualifiedName name) {
        return KeyValue$.MODULE$.apply(name, Option.empty(), noLocation());
    }

    /**
     * Static counterpart of dynamicAttrs: the attribute pairs are fixed by the varargs array
     * passed to the Scala apply, with no location argument.
     */
    public static AttributesValue staticAttrs(NameValuePair... attr) {
        return AttributesValue$.MODULE$.apply(attr);
    }

    public static DynamicAttributesValue dynamicAttrs() {
        return new DynamicAttributesValue(noLocation());
    }

    /**
     * Turns a qualified name into a name value with the unknown location, ready to pair with a
     * value in attr.
     */
    public static NameValue attrName(QualifiedName name) {
        return NameValue$.MODULE$.apply(name, noLocation());
    }

    /**
     * Joins an attribute name from attrName and its value into a NameValuePair, then wraps it with
     * the unknown location so it can be passed to staticAttrs.
     */
    public static NameValuePairValue attr(NameValue name, Value<?> value) {
        final NameValuePair nameValuePair = NameValuePair$.MODULE$.apply(name, value);
        return NameValuePairValue$.MODULE$.apply(nameValuePair, noLocation());
    }

    /**
     * As with key, the namespace is wrapped in Some even when null. qName(String) gives an empty
     * option instead, for a name with no namespace.
     */
    public static QualifiedName qName(String name, Namespace ns) {
        return QualifiedName.apply(name, Some$.MODULE$.apply(ns));
    }

    public static QualifiedName qName(String name) {
        return QualifiedName.apply(name, Option.empty());
    }

    public static Namespace namespace(String prefix, String url) {
        return Namespace$.MODULE$.apply(prefix, url);
    }


    /**
     * Accepts elements of mixed content types, since each is typed Value<?>, and hands the varargs
     * array to the Scala apply.
     */
    public static ArrayValue staticArray(Value<?>... elements) {
        return ArrayValue$.MODULE$.apply(elements);
    }

    /**
     * Like dynamicObject, receives no elements at construction, only the unknown location.
     */
    public static DynamicArrayValue dynamicArray() {
        return new DynamicArrayValue(noLocation());
    }

    public static StringValue string(String value) {
        return StringValue$.MODULE$.apply(value);
    }

    /**
     * The text is first turned into a spire Number by Number.apply, for example "42" or "3.5", and
     * then wrapped by the private overload below.
     */
    public static NumberValue number(String num) {
        return number(Number$.MODULE$.apply(num));
    }

    public static BooleanValue booleanTrue() {
        return BooleanValue$.MODULE$.TRUE_BOOL();
    }

    public static BooleanValue booleanFalse() {
        return BooleanValue$.MODULE$.FALSE_BOOL();
    }

    /**
     * Returns one of the two shared constants rather than building a value, so bool(true) is the
     * same object as booleanTrue() and bool(false) the same as booleanFalse().
     */
    public static BooleanValue bool(boolean val) {
        return val ? BooleanValue$.MODULE$.TRUE_BOOL() : BooleanValue$.MODULE$.FALSE_BOOL();
    }

    /**
     * Passes both bounds as given along with the unknown location. A from greater than to is not
     * rejected here.
     */
    public static RangeValue range(int from, int to) {
        return RangeValue$.MODULE$.apply(from, to, noLocation());
    }

    /**
     * Private overload, reached in this class only from number(String).
     */
    private static NumberValue number(spire.math.Number num) {
        return NumberValue$.MODULE$.apply(num);
    }

    /**
     * The pattern text goes to RegexValue's apply as is; nothing in this method compiles or checks
     * it.
     */
    public static RegexValue regex(String regex) {
        return RegexValue$.MODULE$.apply(regex, noLocation());
    }

    /**
     * ZonedDateTime.parse uses ISO_ZONED_DATE_TIME, so the text must include an offset and may add
     * a bracketed zone id. Anything else throws DateTimeParseException.
     */
    public static DateTimeValue dateTime(String dateTimeString) {
        return DateTimeValue$.MODULE$.apply(ZonedDateTime.parse(dateTimeString), noLocation());
    }

    /**
     * LocalDateTime.parse expects ISO local date-time text with no offset or zone, and throws
     * DateTimeParseException otherwise.
     */
    public static LocalDateTimeValue localDateTime(String localDateTimeString) {
        return LocalDateTimeValue$.MODULE$.apply(LocalDateTime.parse(localDateTimeString), noLocation());
    }

    /**
     * OffsetTime.parse requires a time followed by an offset, so a time without one fails with
     * DateTimeParseException.
     */
    public static TimeValue time(String time) {
        return TimeValue$.MODULE$.apply(OffsetTime.parse(time), noLocation());
    }

    /**
     * URI.create rethrows a URISyntaxException as an IllegalArgumentException, so bad text fails
     * with an unchecked exception.
     */
    public static UriValue uri(String uriValue) {
        return UriValue$.MODULE$.apply(URI.create(uriValue), noLocation());
    }

    /**
     * The zone id text is passed through unparsed, unlike the date and time factories above.
     */
    public static TimeZoneValue timeZone(String zoneId) {
        return TimeZoneValue$.MODULE$.apply(zoneId, noLocation());
    }

    /**
     * The period text is passed through as a string; no java.time parsing happens in this method.
     */
    public static PeriodValue period(String periodValue) {
        return PeriodValue$.MODULE$.apply(periodValue, noLocation());
    }

    /**
     * Unlike localWeekDate and localOrdinalDate, the raw string goes to LocalDateValue's apply
     * without any java.time parsing here.
     */
    public static LocalDateValue localDate(String localDateValue) {
        return LocalDateValue$.MODULE$.apply(localDateValue, noLocation());
    }

    /**
     * Parses ISO week-date text with DateTimeFormatter.ISO_WEEK_DATE: a week-based year, a
     * W-prefixed week number and a day-of-week digit. The resulting LocalDate is then wrapped, so
     * the same LocalDateValue type serves both week and calendar forms.
     */
    public static LocalDateValue localWeekDate(String localDateValue) {
        return LocalDateValue$.MODULE$.apply(LocalDate.parse(localDateValue, DateTimeFormatter.ISO_WEEK_DATE), noLocation());
    }

    /**
     * ISO_ORDINAL_DATE reads a year followed by a three-digit day of the year. Malformed text
     * throws DateTimeParseException before any value is built.
     */
    public static LocalDateValue localOrdinalDate(String localDateValue) {
        return LocalDateValue$.MODULE$.apply(LocalDate.parse(localDateValue, DateTimeFormatter.ISO_ORDINAL_DATE), noLocation());
    }

    /**
     * Parses with LocalTime.parse and, unlike most factories here, passes no location argument.
     */
    public static LocalTimeValue localTime(String localTimeValue) {
        return LocalTimeValue$.MODULE$.apply(LocalTime.parse(localTimeValue));
    }

    /**
     * Named with a leading underscore because null is a Java keyword. Returns the shared null
     * singleton rather than a new value.
     */
    public static NullValue _null() {
        return NullValue$.MODULE$;
    }

    /**
     * The result comes from the evaluated type alone, through the one-argument TypeValue apply.
     */
    public static TypeValue type(TypeValue typeName, SchemaValue schema) {
        //The type value is evaluated with a null context; the schema is not used
        return TypeValue$.MODULE$.apply(typeName.evaluate(null));
    }

    /**
     * Wraps an already built Type, such as one from TypesFactory, with the unknown location.
     */
    public static TypeValue type(Type type) {
        return TypeValue$.MODULE$.apply(type, noLocation());
    }

    /**
     * Wraps a schema, for example one from TypesFactory.schema(), as a value with the unknown
     * location.
     */
    public static SchemaValue schema(Schema schema) {
        return SchemaValue$.MODULE$.apply(schema, noLocation());
    }

    /**
     * The four overloads fill in defaults: the type falls back to TypesFactory.anyType(), and a
     * missing value provider becomes an empty option.
     */
    public static FunctionParameter functionParameter(String name) {
        return new FunctionParameter(name, TypesFactory.anyType(), Option.empty());
    }

    public static FunctionParameter functionParameter(String name, Type weaveType) {
        return new FunctionParameter(name, weaveType, Option.empty());
    }

    /**
     * Option.apply maps a null provider to None, so passing null here behaves like the overload
     * without a provider.
     */
    public static FunctionParameter functionParameter(String name, ValueProvider valueProvider) {
        return new FunctionParameter(name, TypesFactory.anyType(), Option.apply(valueProvider));
    }

    public static FunctionParameter functionParameter(String name, Type weaveType, ValueProvider valueProvider) {
        return new FunctionParameter(name, weaveType, Option.apply(valueProvider));
    }

    /**
     * Each functionN binds a WeaveFunctionN to exactly N parameters, given in order from param0
     * onward. The number of parameters passed must match the arity of the WeaveFunction interface,
     * and function0 takes none.
     */
    public static FunctionValue function0(WeaveFunction0 function0) {
        return new Function0Value(function0);
    }

    public static FunctionValue function1(WeaveFunction1 function1, FunctionParameter param0) {
        return new Function1Value(function1, param0);
    }

    public static FunctionValue function2(WeaveFunction2 function2, FunctionParameter param0, FunctionParameter param1) {
        return new Function2Value(function2, param0, param1);
    }

    public static FunctionValue function3(WeaveFunction3 function, FunctionParameter param0, FunctionParameter param1, FunctionParameter param2) {
        return new Function3Value(function, param0, param1, param2);
    }

    public static FunctionValue function4(WeaveFunction4 function, FunctionParameter param0, FunctionParameter param1, FunctionParameter param2, FunctionParameter param3) {
        return new Function4Value(function, param0, param1, param2, param3);
    }

    public static FunctionValue function5(WeaveFunction5 function, FunctionParameter param0, FunctionParameter param1, FunctionParameter param2, FunctionParameter param3, FunctionParameter param4) {
        return new Function5Value(function, param0, param1, param2, param3, param4);
    }

    public static FunctionValue function6(WeaveFunction6 function, FunctionParameter param0, FunctionParameter param1, FunctionParameter param2, FunctionParameter param3, FunctionParameter param4, FunctionParameter param5) {
        return new Function6Value(function, param0, param1, param2, param3, param4, param5);
    }


    public static FunctionValue function7(WeaveFunction7 function, FunctionParameter param0, FunctionParameter param1, FunctionParameter param2, FunctionParameter param3, FunctionParameter param4, FunctionParameter param5, FunctionParameter param6) {
        return new Function7Value(function, param0, param1, param2, param3, param4, param5, param6);
    }


    public static FunctionValue function8(WeaveFunction8 function, FunctionParameter param0, FunctionParameter param1, FunctionParameter param2, FunctionParameter param3, FunctionParameter param4, FunctionParameter param5, FunctionParameter param6, FunctionParameter param7) {
        return new Function8Value(function, param0, param1, param2, param3, param4, param5, param6, param7);
    }

    public static FunctionValue function9(WeaveFunction9 function, FunctionParameter param0, FunctionParameter param1, FunctionParameter param2, FunctionParameter param3, FunctionParameter param4, FunctionParameter param5, FunctionParameter param6, FunctionParameter param7, FunctionParameter param8) {
        return new Function9Value(function, param0, param1, param2, param3, param4, param5, param6, param7, param8);
    }


    public static FunctionValue function10(WeaveFunction10 function, FunctionParameter param0, FunctionParameter param1, FunctionParameter param2, FunctionParameter param3, FunctionParameter param4, FunctionParameter param5, FunctionParameter param6, FunctionParameter param7, FunctionParameter param8, FunctionParameter param9) {
        return new Function10Value(function, param0, param1, param2, param3, param4, param5, param6, param7, param8, param9);
    }

    public static FunctionValue function11(WeaveFunction11 function, FunctionParameter param0, FunctionParameter param1, FunctionParameter param2, FunctionParameter param3, FunctionParameter param4, FunctionParameter param5, FunctionParameter param6, FunctionParameter param7, FunctionParameter param8, FunctionParameter param9, FunctionParameter param10) {
        return new Function11Value(function, param0, param1, param2, param3, param4, param5, param6, param7, param8, param9, param10);
    }

    public static FunctionValue function12(WeaveFunction12 function, FunctionParameter param0, FunctionParameter param1, FunctionParameter param2, FunctionParameter param3, FunctionParameter param4, FunctionParameter param5, FunctionParameter param6, FunctionParameter param7, FunctionParameter param8, FunctionParameter param9, FunctionParameter param10, FunctionParameter param11) {
        return new Function12Value(function, param0, param1, param2, param3, param4, param5, param6, param7, param8, param9, param10, param11);
    }

    public static FunctionValue function13(WeaveFunction13 function, FunctionParameter param0, FunctionParameter param1, FunctionParameter param2, FunctionParameter param3, FunctionParameter param4, FunctionParameter param5, FunctionParameter param6, FunctionParameter param7, FunctionParameter param8, FunctionParameter param9, FunctionParameter param10, FunctionParameter param11, FunctionParameter param12) {
        return new Function13Value(function, param0, param1, param2, param3, param4, param5, param6, param7, param8, param9, param10, param11, param12);
    }

    /**
     * Covers any parameter count: the array is given to DefaultFunctionValue as is, and nothing
     * here checks its length against what the function expects.
     */
    public static FunctionValue function(WeaveFunction function, FunctionParameter[] parameters) {
        return new DefaultFunctionValue(function, parameters);
    }

    /**
     * The single source of the unknown-location marker used by nearly all of the factories above,
     * so each value built with it reports no source position.
     */
    private static UnknownLocationCapable$ noLocation() {
        return UnknownLocationCapable$.MODULE$;
    }

    private static Option<Value<Schema>> emptySchema() {
        return Option.empty();
    }
}
