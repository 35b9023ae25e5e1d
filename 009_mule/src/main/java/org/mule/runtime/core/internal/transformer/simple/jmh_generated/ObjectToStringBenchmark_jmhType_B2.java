/*
 * Declares, for each of the trial, iteration and invocation levels, a volatile setup word, a
 * volatile teardown word and a ready flag. Paired static AtomicIntegerFieldUpdater instances allow
 * atomic updates of those words on any instance of this class or its subclasses, while the flags
 * rely only on volatile visibility.
 */
package org.mule.runtime.core.internal.transformer.simple.jmh_generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

/**
 * JMH state object type holding the setup/teardown mutexes and ready flags
 * for the trial, iteration and invocation levels.
 */
@SuppressWarnings("all")
public class ObjectToStringBenchmark_jmhType_B2 extends ObjectToStringBenchmark_jmhType_B1 {
    public volatile int setupTrialMutex;
    public volatile int tearTrialMutex;
    public final static AtomicIntegerFieldUpdater<ObjectToStringBenchmark_jmhType_B2> setupTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(ObjectToStringBenchmark_jmhType_B2.class, "setupTrialMutex");
    public final static AtomicIntegerFieldUpdater<ObjectToStringBenchmark_jmhType_B2> tearTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(ObjectToStringBenchmark_jmhType_B2.class, "tearTrialMutex");

    /**
     * Field updaters keep each word as a plain int inside the object rather than a separate
     * AtomicInteger, so no extra object is allocated per instance.
     */
    public volatile int setupIterationMutex;
    public volatile int tearIterationMutex;
    public final static AtomicIntegerFieldUpdater<ObjectToStringBenchmark_jmhType_B2> setupIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(ObjectToStringBenchmark_jmhType_B2.class, "setupIterationMutex");
    public final static AtomicIntegerFieldUpdater<ObjectToStringBenchmark_jmhType_B2> tearIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(ObjectToStringBenchmark_jmhType_B2.class, "tearIterationMutex");

    /**
     * A compare-and-set from 0 to 1 through the matching updater succeeds for only one thread
     * until the word is set back to 0, which is how these ints can serve as mutexes.
     */
    public volatile int setupInvocationMutex;
    public volatile int tearInvocationMutex;
    public final static AtomicIntegerFieldUpdater<ObjectToStringBenchmark_jmhType_B2> setupInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(ObjectToStringBenchmark_jmhType_B2.class, "setupInvocationMutex");
    public final static AtomicIntegerFieldUpdater<ObjectToStringBenchmark_jmhType_B2> tearInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(ObjectToStringBenchmark_jmhType_B2.class, "tearInvocationMutex");

    /**
     * No updater targets these flags, so they give cross-thread visibility but no atomic
     * read-modify-write.
     */
    public volatile boolean readyTrial;
    public volatile boolean readyIteration;
    public volatile boolean readyInvocation;
}
