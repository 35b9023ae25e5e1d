/*
 * Concrete MessageBenchmark state type; declares nothing beyond what MessageBenchmark_jmhType_B3
 * provides.
 */
package org.mule.jmh_generated;

public class MessageBenchmark_jmhType extends MessageBenchmark_jmhType_B3 {


}
