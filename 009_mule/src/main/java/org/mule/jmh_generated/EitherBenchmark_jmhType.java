/*
 * Empty concrete class that inherits every member from EitherBenchmark_jmhType_B3.
 */
package org.mule.jmh_generated;

public class EitherBenchmark_jmhType extends EitherBenchmark_jmhType_B3 {
}
