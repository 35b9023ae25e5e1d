/*
 * Empty concrete class that inherits every member from LazyValueBenchmark_jmhType_B3.
 */
package org.mule.jmh_generated;

public class LazyValueBenchmark_jmhType extends LazyValueBenchmark_jmhType_B3 {
}
