/*
 * Concrete MultiMapBenchmark state type; MultiMapBenchmark_jmhType_B3 supplies everything it has.
 */
package org.mule.jmh_generated;

public class MultiMapBenchmark_jmhType extends MultiMapBenchmark_jmhType_B3 {


}
