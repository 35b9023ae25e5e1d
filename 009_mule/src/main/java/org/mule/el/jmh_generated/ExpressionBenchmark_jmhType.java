/*
 * Empty concrete class that inherits every member from ExpressionBenchmark_jmhType_B3.
 */
package org.mule.el.jmh_generated;

public class ExpressionBenchmark_jmhType extends ExpressionBenchmark_jmhType_B3 {
}
