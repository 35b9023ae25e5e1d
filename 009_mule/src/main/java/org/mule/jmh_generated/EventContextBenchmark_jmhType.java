/*
 * Empty concrete class that inherits every member from EventContextBenchmark_jmhType_B3.
 */
package org.mule.jmh_generated;

public class EventContextBenchmark_jmhType extends EventContextBenchmark_jmhType_B3 {
}
