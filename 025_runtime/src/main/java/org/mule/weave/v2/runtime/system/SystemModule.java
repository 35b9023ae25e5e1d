/*
 * Builds a shared registry of runtime values when the class is initialized: type values for the
 * built-in types, and arrays of operator function values, one array field per operator. Static
 * initializers run in the order they are written. The placeholder location is set first, then the
 * single MODULE$ instance is created, and its instance initializers build every type value and
 * every operator object. Every operator receives the same unknown location, so none of them
 * records a source position. Callers read the public fields through MODULE$. No method is
 * declared, so the class only holds data built by its initializers.
 */
package org.mule.weave.v2.runtime.system;

import org.mule.weave.v2.model.values.FunctionValue;
import org.mule.weave.v2.model.values.TypeValue;
import org.mule.weave.v2.module.core.functions.stringops.StringRegexMatchFunctionValue;
import org.mule.weave.v2.module.core.functions.types.TypeOfAnyFunctionValue;
import org.mule.weave.v2.module.core.operator.conversion.AsFunctionValue;
import org.mule.weave.v2.module.core.operator.equality.EqOperator;
import org.mule.weave.v2.module.core.operator.equality.IsOperator;
import org.mule.weave.v2.module.core.operator.equality.NotEqOperator;
import org.mule.weave.v2.module.core.operator.equality.SimilarOperator;
import org.mule.weave.v2.module.core.operator.logical.NotOperator;
import org.mule.weave.v2.module.core.operator.math.AnyAdditionArrayOperator;
import org.mule.weave.v2.module.core.operator.math.ArrayAdditionAnyOperator;
import org.mule.weave.v2.module.core.operator.math.ArraySubtractionOperator;
import org.mule.weave.v2.module.core.operator.math.DateTimeAdditionPeriodOperator;
import org.mule.weave.v2.module.core.operator.math.DateTimeRightShiftOperator;
import org.mule.weave.v2.module.core.operator.math.DateTimeSubtractDateTimeOperator;
import org.mule.weave.v2.module.core.operator.math.DateTimeSubtractionPeriodOperator;
import org.mule.weave.v2.module.core.operator.math.LocalDateAdditionPeriodOperator;
import org.mule.weave.v2.module.core.operator.math.LocalDateSubtractLocalDateOperator;
import org.mule.weave.v2.module.core.operator.math.LocalDateSubtractionPeriodOperator;
import org.mule.weave.v2.module.core.operator.math.LocalDateTimeAdditionPeriodOperator;
import org.mule.weave.v2.module.core.operator.math.LocalDateTimeSubtractLocalDateTimeOperator;
import org.mule.weave.v2.module.core.operator.math.LocalDateTimeSubtractionPeriodOperator;
import org.mule.weave.v2.module.core.operator.math.LocalTimeAdditionPeriodOperator;
import org.mule.weave.v2.module.core.operator.math.LocalTimeSubtractLocalTimeOperator;
import org.mule.weave.v2.module.core.operator.math.LocalTimeSubtractionPeriodOperator;
import org.mule.weave.v2.module.core.operator.math.NumberAdditionOperator;
import org.mule.weave.v2.module.core.operator.math.NumberDivisionOperator;
import org.mule.weave.v2.module.core.operator.math.NumberMinusOperator;
import org.mule.weave.v2.module.core.operator.math.NumberMultiplicationOperator;
import org.mule.weave.v2.module.core.operator.math.NumberSubtractionNumberOperator;
import org.mule.weave.v2.module.core.operator.math.ObjectSubtractionKeyOperator;
import org.mule.weave.v2.module.core.operator.math.PeriodAdditionDateTimeOperator;
import org.mule.weave.v2.module.core.operator.math.PeriodAdditionLocalDateOperator;
import org.mule.weave.v2.module.core.operator.math.PeriodAdditionLocalDateTimeOperator;
import org.mule.weave.v2.module.core.operator.math.PeriodAdditionLocalTimeOperator;
import org.mule.weave.v2.module.core.operator.math.PeriodAdditionTimeOperator;
import org.mule.weave.v2.module.core.operator.math.PeriodSubtractionDateTimeOperator;
import org.mule.weave.v2.module.core.operator.math.PeriodSubtractionLocalDateOperator;
import org.mule.weave.v2.module.core.operator.math.PeriodSubtractionLocalDateTimeOperator;
import org.mule.weave.v2.module.core.operator.math.PeriodSubtractionLocalTimeOperator;
import org.mule.weave.v2.module.core.operator.math.PeriodSubtractionTimeOperator;
import org.mule.weave.v2.module.core.operator.math.TimeAdditionPeriodOperator;
import org.mule.weave.v2.module.core.operator.math.TimeSubtractTimeOperator;
import org.mule.weave.v2.module.core.operator.math.TimeSubtractionPeriodOperator;
import org.mule.weave.v2.module.core.operator.relational.GreaterOrEqualThanOperator;
import org.mule.weave.v2.module.core.operator.relational.GreaterThanOperator;
import org.mule.weave.v2.module.core.operator.relational.LessOrEqualThanOperator;
import org.mule.weave.v2.module.core.operator.relational.LessThanOperator;
import org.mule.weave.v2.module.core.operator.relational.NumberNumberLessOrEqualThanOperator;
import org.mule.weave.v2.module.core.operator.selectors.AllAttributesSelectorOperator;
import org.mule.weave.v2.module.core.operator.selectors.AllSchemaSelectorOperator;
import org.mule.weave.v2.module.core.operator.selectors.ArrayAllAttributesSelectorOperator;
import org.mule.weave.v2.module.core.operator.selectors.ArrayAttributeMultiValueSelectorOperator;
import org.mule.weave.v2.module.core.operator.selectors.ArrayAttributeValueSelectorOperator;
import org.mule.weave.v2.module.core.operator.selectors.ArrayDescendantsSelectorOperator;
import org.mule.weave.v2.module.core.operator.selectors.ArrayFilterSelectorOperator;
import org.mule.weave.v2.module.core.operator.selectors.ArrayIndexSelectorOperator;
import org.mule.weave.v2.module.core.operator.selectors.ArrayMultiValueSelectorOperator;
import org.mule.weave.v2.module.core.operator.selectors.ArrayNameValueSelectorOperator;
import org.mule.weave.v2.module.core.operator.selectors.ArrayRangeSelectorOperator;
import org.mule.weave.v2.module.core.operator.selectors.ArrayStringValueSelectorOperator;
import org.mule.weave.v2.module.core.operator.selectors.DateTimeValueSelectorOperator;
import org.mule.weave.v2.module.core.operator.selectors.KeyMultiValueSelectorOperator;
import org.mule.weave.v2.module.core.operator.selectors.LocalDateTimeValueSelectorOperator;
import org.mule.weave.v2.module.core.operator.selectors.LocalDateValueSelectorOperator;
import org.mule.weave.v2.module.core.operator.selectors.LocalTimeValueSelectorOperator;
import org.mule.weave.v2.module.core.operator.selectors.ObjectAttributeMultiValueSelectorOperator;
import org.mule.weave.v2.module.core.operator.selectors.ObjectAttributeValueSelectorOperator;
import org.mule.weave.v2.module.core.operator.selectors.ObjectDescendantsSelectorOperator;
import org.mule.weave.v2.module.core.operator.selectors.ObjectFilterSelectorOperator;
import org.mule.weave.v2.module.core.operator.selectors.ObjectIndexSelectorOperator;
import org.mule.weave.v2.module.core.operator.selectors.ObjectNameValueSelectorOperator;
import org.mule.weave.v2.module.core.operator.selectors.ObjectStringValueSelectorOperator;
import org.mule.weave.v2.module.core.operator.selectors.PeriodValueSelectorOperator;
import org.mule.weave.v2.module.core.operator.selectors.SchemaValueSelectorOperator;
import org.mule.weave.v2.module.core.operator.selectors.StringIndexSelectorOperator;
import org.mule.weave.v2.module.core.operator.selectors.StringRangeSelectorOperator;
import org.mule.weave.v2.module.core.operator.selectors.TimeValueSelectorOperator;
import org.mule.weave.v2.parser.location.UnknownLocation$;
import org.mule.weave.v2.parser.location.WeaveLocation;
import org.mule.weave.v2.runtime.utils.TypesFactory;
import org.mule.weave.v2.runtime.utils.ValuesFactory;

/**
 * Has only the implicit public no-argument constructor, so calling new SystemModule() also works
 * and yields a second, independent set of freshly built type values and operators that are
 * unrelated to MODULE$.
 */
public class SystemModule {

    /**
     * Refers to the singleton of the Scala object UnknownLocation. As a static field declared
     * above MODULE$, it is assigned before that instance is constructed, so every operator below
     * receives it. If it were moved below MODULE$, every operator would be built with null
     * instead.
     */
    private static WeaveLocation noLocation = UnknownLocation$.MODULE$;

    /**
     * This field is neither final nor private, so it can be reassigned. Code that kept the earlier
     * reference would then go on reading the earlier instance's arrays.
     */
    public static SystemModule MODULE$ = new SystemModule();

    /**
     * Each type field wraps a type from TypesFactory in a TypeValue through ValuesFactory.type.
     * Each one is built once per instance, during construction.
     */
    public TypeValue string = ValuesFactory.type(TypesFactory.stringType());

    /**
     * The leading underscore is needed because boolean is a Java keyword; _null further down
     * follows the same rule for null.
     */
    public TypeValue _boolean = ValuesFactory.type(TypesFactory.booleanType());

    public TypeValue number = ValuesFactory.type(TypesFactory.numberType());

    public TypeValue range = ValuesFactory.type(TypesFactory.rangeType());

    public TypeValue uri = ValuesFactory.type(TypesFactory.uriType());

    public TypeValue time = ValuesFactory.type(TypesFactory.timeType());

    public TypeValue localtime = ValuesFactory.type(TypesFactory.localTimeType());

    public TypeValue datetime = ValuesFactory.type(TypesFactory.dateTimeType());

    public TypeValue localdatetime = ValuesFactory.type(TypesFactory.localDateTimeType());

    /**
     * Despite the short field name, this wraps the local date type, while datetime and
     * localdatetime wrap the two date-time types.
     */
    public TypeValue date = ValuesFactory.type(TypesFactory.localDateType());

    public TypeValue timezone = ValuesFactory.type(TypesFactory.timeZoneType());

    public TypeValue period = ValuesFactory.type(TypesFactory.periodType());

    public TypeValue binary = ValuesFactory.type(TypesFactory.binaryType());

    public TypeValue _null = ValuesFactory.type(TypesFactory.nullType());

    public TypeValue array = ValuesFactory.type(TypesFactory.arrayType());

    public TypeValue object = ValuesFactory.type(TypesFactory.objectType());

    /**
     * Each array field ending in OpId groups the operator objects for one operator, and every
     * element is a new instance built with noLocation. The arrays are public and mutable, so
     * replacing an element changes what every reader of the shared instance sees. This one holds
     * two entries, an array-based and an object-based implementation.
     */
    public FunctionValue[] AttributeValueSelectorOpId = {new ArrayAttributeValueSelectorOperator(noLocation), new ObjectAttributeValueSelectorOperator(noLocation)};
    public FunctionValue[] MultiValueSelectorOpId = {new KeyMultiValueSelectorOperator(noLocation), new ArrayMultiValueSelectorOperator(noLocation)};
    public FunctionValue[] MultiAttributeValueSelectorOpId = {new ArrayAttributeMultiValueSelectorOperator(noLocation), new ObjectAttributeMultiValueSelectorOperator(noLocation)};
    /**
     * The relational and equality arrays, such as this one, mostly hold a single general operator;
     * LessOrEqualThanOpId further down is the exception.
     */
    public FunctionValue[] GreaterOrEqualThanOpId = {new GreaterOrEqualThanOperator(noLocation)};
    /**
     * Holds 13 implementations: one numeric, one array-with-any and one any-with-array, and five
     * date-like kinds each paired with a period in both operand orders. For example,
     * LocalDateAdditionPeriodOperator sits beside PeriodAdditionLocalDateOperator. A new operand
     * combination needs another instance appended here.
     */
    public FunctionValue[] AdditionOpId = {new NumberAdditionOperator(noLocation), new LocalDateAdditionPeriodOperator(noLocation), new PeriodAdditionLocalDateOperator(noLocation), new LocalDateTimeAdditionPeriodOperator(noLocation), new PeriodAdditionLocalDateTimeOperator(noLocation), new DateTimeAdditionPeriodOperator(noLocation), new TimeAdditionPeriodOperator(noLocation), new PeriodAdditionDateTimeOperator(noLocation), new PeriodAdditionTimeOperator(noLocation), new ArrayAdditionAnyOperator(noLocation), new AnyAdditionArrayOperator(noLocation), new LocalTimeAdditionPeriodOperator(noLocation), new PeriodAdditionLocalTimeOperator(noLocation)};
    public FunctionValue[] IsOpId = {new IsOperator(noLocation)};
    /**
     * The largest group, with 18 implementations. Three cover numbers, objects with keys and
     * arrays. Each of local date, local date-time, date-time, time and local time then has three
     * classes: subtracting a period, subtracting from a period, and subtracting two values of that
     * kind, which gives 3 + 5 × 3 = 18.
     */
    public FunctionValue[] SubtractionOpId = {new NumberSubtractionNumberOperator(noLocation), new ObjectSubtractionKeyOperator(noLocation), new ArraySubtractionOperator(noLocation), new LocalDateSubtractionPeriodOperator(noLocation), new PeriodSubtractionLocalDateOperator(noLocation), new LocalDateSubtractLocalDateOperator(noLocation), new LocalDateTimeSubtractionPeriodOperator(noLocation), new PeriodSubtractionLocalDateTimeOperator(noLocation), new LocalDateTimeSubtractLocalDateTimeOperator(noLocation), new DateTimeSubtractionPeriodOperator(noLocation), new PeriodSubtractionDateTimeOperator(noLocation), new DateTimeSubtractDateTimeOperator(noLocation), new TimeSubtractionPeriodOperator(noLocation), new PeriodSubtractionTimeOperator(noLocation), new TimeSubtractTimeOperator(noLocation), new LocalTimeSubtractionPeriodOperator(noLocation), new PeriodSubtractionLocalTimeOperator(noLocation), new LocalTimeSubtractLocalTimeOperator(noLocation)};
    public FunctionValue[] DivisionOpId = {new NumberDivisionOperator(noLocation)};
    public FunctionValue[] MultiplicationOpId = {new NumberMultiplicationOperator(noLocation)};
    /**
     * A single date-time implementation backs this operator, so no other operand kind has an entry
     * for it.
     */
    public FunctionValue[] RightShiftOpId = {new DateTimeRightShiftOperator(noLocation)};
    /**
     * Its 15 entries include every class listed in ValueSelectorOpId and RangeSelectorOpId, built
     * here as separate new instances. They are joined by the object string-keyed selector, the
     * object, array and string index selectors, and the array string-keyed selector, which gives 8
     * + 2 + 5 = 15. Editing one of those other arrays does not update this one.
     */
    public FunctionValue[] DynamicSelectorOpId = {new ObjectStringValueSelectorOperator(noLocation), new ObjectNameValueSelectorOperator(noLocation), new ObjectIndexSelectorOperator(noLocation), new ArrayIndexSelectorOperator(noLocation), new StringIndexSelectorOperator(noLocation), new ArrayStringValueSelectorOperator(noLocation), new ArrayNameValueSelectorOperator(noLocation), new LocalDateValueSelectorOperator(noLocation), new DateTimeValueSelectorOperator(noLocation), new LocalDateTimeValueSelectorOperator(noLocation), new TimeValueSelectorOperator(noLocation), new LocalTimeValueSelectorOperator(noLocation), new PeriodValueSelectorOperator(noLocation), new ArrayRangeSelectorOperator(noLocation), new StringRangeSelectorOperator(noLocation)};
    public FunctionValue[] EqOpId = {new EqOperator(noLocation)};
    public FunctionValue[] NotEqOpId = {new NotEqOperator(noLocation)};
    public FunctionValue[] GreaterThanOpId = {new GreaterThanOperator(noLocation)};
    public FunctionValue[] SchemaValueSelectorOpId = {new SchemaValueSelectorOperator(noLocation)};
    /**
     * Eight entries, and each class also appears in DynamicSelectorOpId as a distinct object, so
     * the two arrays share no instances even though they name the same classes.
     */
    public FunctionValue[] ValueSelectorOpId = {new ObjectNameValueSelectorOperator(noLocation), new ArrayNameValueSelectorOperator(noLocation), new LocalDateValueSelectorOperator(noLocation), new DateTimeValueSelectorOperator(noLocation), new LocalDateTimeValueSelectorOperator(noLocation), new TimeValueSelectorOperator(noLocation), new LocalTimeValueSelectorOperator(noLocation), new PeriodValueSelectorOperator(noLocation)};
    public FunctionValue[] FilterSelectorOpId = {new ArrayFilterSelectorOperator(noLocation), new ObjectFilterSelectorOperator(noLocation)};
    /**
     * Holds a function value from the string operations package rather than the operator packages,
     * yet it is grouped in the same way as the operators; TypeOfOpId below does the same with a
     * type function.
     */
    public FunctionValue[] MatchOpId = {new StringRegexMatchFunctionValue(noLocation)};
    public FunctionValue[] SimilarOpId = {new SimilarOperator(noLocation)};
    /**
     * Holds the same two classes that close DynamicSelectorOpId, built again as separate objects.
     */
    public FunctionValue[] RangeSelectorOpId = {new ArrayRangeSelectorOperator(noLocation), new StringRangeSelectorOperator(noLocation)};
    public FunctionValue[] LessThanOpId = {new LessThanOperator(noLocation)};
    /**
     * Unlike the other relational arrays, which each hold one general operator, this one lists a
     * number-only implementation ahead of the general LessOrEqualThanOperator.
     */
    public FunctionValue[] LessOrEqualThanOpId = {new NumberNumberLessOrEqualThanOperator(noLocation), new LessOrEqualThanOperator(noLocation)};
    public FunctionValue[] AsOpId = {new AsFunctionValue(noLocation)};
    public FunctionValue[] MinusOpId = {new NumberMinusOperator(noLocation)};
    public FunctionValue[] TypeOfOpId = {new TypeOfAnyFunctionValue(noLocation)};
    public FunctionValue[] AllSchemaSelectorOpId = {new AllSchemaSelectorOperator(noLocation)};
    /**
     * Two entries, one array-based and one object-based, laid out in the same way as the
     * attribute, multi-value and filter selector arrays above.
     */
    public FunctionValue[] DescendantsSelectorOpId = {new ArrayDescendantsSelectorOperator(noLocation), new ObjectDescendantsSelectorOperator(noLocation)};
    public FunctionValue[] NotOpId = {new NotOperator(noLocation)};
    /**
     * The last group pairs ArrayAllAttributesSelectorOperator with AllAttributesSelectorOperator.
     * Unlike the second entry of the other two-entry selector arrays, the second class here has no
     * Object prefix in its name.
     */
    public FunctionValue[] AllAttributesSelectorOpId = {new ArrayAllAttributesSelectorOperator(noLocation), new AllAttributesSelectorOperator(noLocation)};

}
