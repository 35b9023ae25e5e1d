/*
 * Supplies MultiMapBenchmark state with one setup and one teardown int per level (trial,
 * iteration, invocation), each updatable atomically through a static AtomicIntegerFieldUpdater
 * bound to that field by name, plus one volatile boolean per level.
 */
package org.mule.jmh_generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class MultiMapBenchmark_jmhType_B2 extends MultiMapBenchmark_jmhType_B1 {

    /**
     * Public volatile int, as newUpdater requires a volatile int field that this class can access.
     */
    volatile public int setupTrialMutex;
    volatile public int tearTrialMutex;

    /**
     * Bound by the string "setupTrialMutex"; a mismatch with the field name stops the class from
     * initializing.
     */
    public final static AtomicIntegerFieldUpdater<MultiMapBenchmark_jmhType_B2> setupTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(MultiMapBenchmark_jmhType_B2.class, "setupTrialMutex");
    public final static AtomicIntegerFieldUpdater<MultiMapBenchmark_jmhType_B2> tearTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(MultiMapBenchmark_jmhType_B2.class, "tearTrialMutex");

    volatile public int setupIterationMutex;
    volatile public int tearIterationMutex;

    public final static AtomicIntegerFieldUpdater<MultiMapBenchmark_jmhType_B2> setupIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(MultiMapBenchmark_jmhType_B2.class, "setupIterationMutex");
    public final static AtomicIntegerFieldUpdater<MultiMapBenchmark_jmhType_B2> tearIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(MultiMapBenchmark_jmhType_B2.class, "tearIterationMutex");

    /**
     * Begins at 0 like every int field; compareAndSet(instance, 0, 1) succeeds for only one of
     * several competing callers.
     */
    volatile public int setupInvocationMutex;
    volatile public int tearInvocationMutex;

    public final static AtomicIntegerFieldUpdater<MultiMapBenchmark_jmhType_B2> setupInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(MultiMapBenchmark_jmhType_B2.class, "setupInvocationMutex");
    public final static AtomicIntegerFieldUpdater<MultiMapBenchmark_jmhType_B2> tearInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(MultiMapBenchmark_jmhType_B2.class, "tearInvocationMutex");

    volatile public boolean readyTrial;

    /**
     * Volatile so its value is read fresh by each thread instead of from a stale copy.
     */
    volatile public boolean readyIteration;

    volatile public boolean readyInvocation;

}
