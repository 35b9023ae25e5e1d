/*
 * Builds a fixed name-to-function registry of built-in native functions and answers lookups from
 * it. Category maps for collections, maths, strings, dates and types are built first, each by
 * joining the maps returned by toMap. They are then merged with a hand-written table into VALUES.
 * getNativeFunction only reads that map, so the set of available functions is settled when the
 * provider is constructed.
 */
package org.mule.weave.v2.module.core

import org.mule.weave.v2.core.functions.{WriteFunctionValue}
import org.mule.weave.v2.model.values.FunctionValue
import org.mule.weave.v2.module.core.functions.binary.{Base64ToBinaryFunctionValue, BinaryToBase64FunctionValue, BinaryToHexFunctionValue, HexToBinaryFunctionValue}
import org.mule.weave.v2.module.core.functions.collections._
import org.mule.weave.v2.module.core.functions.crypto.{HMACFunctionValue, HashFunctionValue}
import org.mule.weave.v2.module.core.functions.date.LeapFunctionValue
import org.mule.weave.v2.module.core.functions.math._
import org.mule.weave.v2.module.core.functions.runtime._
import org.mule.weave.v2.module.core.functions.stringops._
import org.mule.weave.v2.module.core.functions.types.TypeOfFunctionValue
import org.mule.weave.v2.module.core.functions.{DaysBetweenFunctionValue, FailFunctionValue, LogFunctionValue, NowFunctionValue, RandomFunctionValue, ReadFunctionValue, ReadUrlFunctionValue, UUIDFunctionValue, WaitFunctionValue}
import org.mule.weave.v2.module.native_.NativeValueProvider

/**
 * Each instance builds its own maps and its own objects for the entries created with new, so those
 * function objects are not shared between providers.
 */
class SystemNativeValueProvider extends NativeValueProvider {

  /**
   * The toMap results are joined with ++, so if two of them produce the same key, the one further
   * right replaces the earlier one.
   */
  val collections: Map[String, FunctionValue] = toMap(AppendFunctionValue.value) ++
    toMap(ContainsFunctionValue.value) ++
    toMap(DistinctByFunctionValue.value) ++
    toMap(FilterFunctionValue.value) ++
    toMap(FindFunctionValue.value) ++
    toMap(FlattenFunctionValue.value) ++
    toMap(GroupByFunctionValue.value) ++
    toMap(MapFunctionValue.value) ++
    toMap(MapObjectFunctionValue.value) ++
    toMap(OrderByFunctionValue.value) ++
    toMap(PluckFunctionValue.value) ++
    toMap(ReduceFunctionValue.value) ++
    toMap(RemoveFunctionValue.value) ++
    toMap(SizeOfFunctionValue.value) ++
    toMap(ToFunctionValue.value) ++
    toMap(EmptyFunctionValue.value)

  val maths: Map[String, FunctionValue] = toMap(AbsFunctionValue.value) ++
    toMap(CeilFunctionValue.value) ++
    toMap(FloorFunctionValue.value) ++
    toMap(ModFunctionValue.value) ++
    toMap(PowFunctionValue.value) ++
    toMap(RoundFunctionValue.value) ++
    toMap(SqrtFunctionValue.value) ++
    toMap(DecimalFunctionValue.value) ++
    toMap(IntegerFunctionValue.value)

  val strings: Map[String, FunctionValue] = toMap(CamelizeFunctionValue.value) ++
    toMap(CapitalizeFunctionValue.value) ++
    toMap(DasherizeFunctionValue.value) ++
    toMap(EndsWithFunctionValue.value) ++
    toMap(JoinFunctionValue.value) ++
    toMap(LowerFunctionValue.value) ++
    toMap(MatchesFunctionValue.value) ++
    toMap(OrdinalizeFunctionValue.value) ++
    toMap(ScanFunctionValue.value) ++
    toMap(SplitByFunctionValue.value) ++
    toMap(StartsWithFunctionValue.value) ++
    toMap(TrimFunctionValue.value) ++
    toMap(UnderscoreFunctionValue.value) ++
    toMap(UpperFunctionValue.value) ++
    toMap(MatchFunctionValue.value) ++
    toMap(PluralizeFunctionValue.value) ++
    toMap(SingularizeFunctionValue.value) ++
    toMap(UrlEncodeFunctionValue.value) ++
    toMap(UrlEncodeComponentFunctionValue.value) ++
    toMap(UrlDecodeFunctionValue.value) ++
    toMap(UrlDecodeComponentFunctionValue.value) ++
    toMap(ParseUrlFunctionValue.value) ++
    toMap(ReplaceFunctionValue.value)

  /**
   * dates and types hold a single source each, but are kept as maps so they can be appended to
   * VALUES like the other categories.
   */
  val dates: Map[String, FunctionValue] = toMap(LeapFunctionValue.value)

  val types: Map[String, FunctionValue] = toMap(TypeOfFunctionValue.value)

  /**
   * The category vals must stay declared above this one, because class vals initialize in
   * declaration order and a later one would still be null here. The categories are appended after
   * the literal table, so a category key equal to a literal key such as "log" would replace the
   * literal entry.
   */
  val VALUES: Map[String, FunctionValue] = Map(
    "log" -> new LogFunctionValue(),
    "fail" -> new FailFunctionValue(),
    "wait" -> new WaitFunctionValue(),
    "env" -> EnvFunctionValue(),
    "props" -> SystemPropFunctionValue(),
    "read" -> new ReadFunctionValue(),
    "readUrl" -> new ReadUrlFunctionValue(),
    "write" -> new WriteFunctionValue(),
    "try" -> TryFunctionValue(),
    "locationString" -> LocationStringFunctionValue(),
    "now" -> new NowFunctionValue(),
    "daysBetween" -> new DaysBetweenFunctionValue(),
    "HMACFunctionValue" -> HMACFunctionValue(),
    "HashFunctionValue" -> HashFunctionValue(),
    "BinaryToHexFunctionValue" -> BinaryToHexFunctionValue(),
    "HexToBinaryFunctionValue" -> HexToBinaryFunctionValue(),
    "Base64ToBinaryFunctionValue" -> Base64ToBinaryFunctionValue(),
    "BinaryToBase64FunctionValue" -> BinaryToBase64FunctionValue(),
    "CharCodeFunctionValue" -> CharCodeFunctionValue(),
    "FromCharCodeFunctionValue" -> FromCharCodeFunctionValue(),
    "uuid" -> new UUIDFunctionValue(),
    "random" -> new RandomFunctionValue()
  ) ++ collections ++ maths ++ strings ++ dates ++ types

  /**
   * This name is constant for every instance and does not depend on which functions are
   * registered.
   */
  override def name(): String = "system"

  /**
   * Looks up an exact, case-sensitive key in VALUES, and an unregistered name yields None rather
   * than an exception. Repeated calls for the same name return the same FunctionValue object built
   * at construction.
   */
  override def getNativeFunction(name: String): Option[FunctionValue] = {
    VALUES.get(name)
  }

}
