/*
 * Concrete ProcessorChainBenchmark state type, inheriting all members from
 * ProcessorChainBenchmark_jmhType_B3.
 */
package org.mule.jmh_generated;

public class ProcessorChainBenchmark_jmhType extends ProcessorChainBenchmark_jmhType_B3 {


}
