/*
 * Empty concrete class that inherits every member from DataTypeBenchmark_jmhType_B3.
 */
package org.mule.jmh_generated;

public class DataTypeBenchmark_jmhType extends DataTypeBenchmark_jmhType_B3 {
}
