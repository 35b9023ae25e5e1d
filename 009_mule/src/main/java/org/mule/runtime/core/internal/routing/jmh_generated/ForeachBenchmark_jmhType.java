package org.mule.runtime.core.internal.routing.jmh_generated;

/**
 * JMH state object type; the final class of the state object hierarchy.
 */
@SuppressWarnings("all")
public class ForeachBenchmark_jmhType extends ForeachBenchmark_jmhType_B3 {
}
