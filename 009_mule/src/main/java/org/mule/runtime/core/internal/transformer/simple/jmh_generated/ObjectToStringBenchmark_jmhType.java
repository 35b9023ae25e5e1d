package org.mule.runtime.core.internal.transformer.simple.jmh_generated;

/**
 * JMH state object type; the final class of the state object hierarchy.
 */
@SuppressWarnings("all")
public class ObjectToStringBenchmark_jmhType extends ObjectToStringBenchmark_jmhType_B3 {
}
