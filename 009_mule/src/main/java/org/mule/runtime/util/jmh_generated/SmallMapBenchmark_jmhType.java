/*
 * Empty concrete class that inherits every field from SmallMapBenchmark_jmhType_B3 unchanged.
 */
package org.mule.runtime.util.jmh_generated;

public class SmallMapBenchmark_jmhType
extends SmallMapBenchmark_jmhType_B3
{
}
