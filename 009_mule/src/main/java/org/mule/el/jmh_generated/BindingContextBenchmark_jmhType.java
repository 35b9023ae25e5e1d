/*
 * Empty concrete class that inherits every member from BindingContextBenchmark_jmhType_B3.
 */
package org.mule.el.jmh_generated;

public class BindingContextBenchmark_jmhType extends BindingContextBenchmark_jmhType_B3 {
}
