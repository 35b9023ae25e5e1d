/*
 * Holds per-object lock words and flags for three levels (trial, iteration and invocation), each
 * level with one word for setup and one for teardown. Static field updaters run atomic
 * compare-and-set on those int words for any instance of this class or its subclasses. The
 * volatile booleans carry a per-level ready state that other threads can see.
 */
package org.mule.runtime.core.concurrent.jmh_generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

/**
 * JMH state object type holding the setup/teardown mutexes and ready flags
 * for the trial, iteration and invocation levels.
 */
@SuppressWarnings("all")
public class FunctionalReadWriteLockBenchmark_jmhType_B2 extends FunctionalReadWriteLockBenchmark_jmhType_B1 {
    /**
     * Both words start at 0. AtomicIntegerFieldUpdater.newUpdater accepts only a volatile int
     * field, so changing the type or dropping volatile makes class initialization fail.
     */
    public volatile int setupTrialMutex;
    public volatile int tearTrialMutex;
    /**
     * The updater finds its field through this string literal, so renaming setupTrialMutex without
     * changing the literal throws while the class's static fields are initialized.
     */
    public final static AtomicIntegerFieldUpdater<FunctionalReadWriteLockBenchmark_jmhType_B2> setupTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(FunctionalReadWriteLockBenchmark_jmhType_B2.class, "setupTrialMutex");
    public final static AtomicIntegerFieldUpdater<FunctionalReadWriteLockBenchmark_jmhType_B2> tearTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(FunctionalReadWriteLockBenchmark_jmhType_B2.class, "tearTrialMutex");

    public volatile int setupIterationMutex;
    public volatile int tearIterationMutex;
    public final static AtomicIntegerFieldUpdater<FunctionalReadWriteLockBenchmark_jmhType_B2> setupIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(FunctionalReadWriteLockBenchmark_jmhType_B2.class, "setupIterationMutex");
    public final static AtomicIntegerFieldUpdater<FunctionalReadWriteLockBenchmark_jmhType_B2> tearIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(FunctionalReadWriteLockBenchmark_jmhType_B2.class, "tearIterationMutex");

    public volatile int setupInvocationMutex;
    public volatile int tearInvocationMutex;
    public final static AtomicIntegerFieldUpdater<FunctionalReadWriteLockBenchmark_jmhType_B2> setupInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(FunctionalReadWriteLockBenchmark_jmhType_B2.class, "setupInvocationMutex");
    public final static AtomicIntegerFieldUpdater<FunctionalReadWriteLockBenchmark_jmhType_B2> tearInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(FunctionalReadWriteLockBenchmark_jmhType_B2.class, "tearInvocationMutex");

    /**
     * Volatile, so a write by one thread becomes visible to other threads without further locking.
     * All three flags start false.
     */
    public volatile boolean readyTrial;
    public volatile boolean readyIteration;
    public volatile boolean readyInvocation;
}
