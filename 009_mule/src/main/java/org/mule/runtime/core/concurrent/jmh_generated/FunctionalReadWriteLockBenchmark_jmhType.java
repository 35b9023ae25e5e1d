package org.mule.runtime.core.concurrent.jmh_generated;

/**
 * JMH state object type; the final class of the state object hierarchy.
 */
@SuppressWarnings("all")
public class FunctionalReadWriteLockBenchmark_jmhType extends FunctionalReadWriteLockBenchmark_jmhType_B3 {
}
