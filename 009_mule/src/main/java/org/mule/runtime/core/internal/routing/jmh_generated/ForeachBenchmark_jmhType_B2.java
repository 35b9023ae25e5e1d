/*
 * Gives each object six int lock words, a setup and a teardown word for each of the trial,
 * iteration and invocation levels, plus three ready flags. The words are changed atomically
 * through static updaters that are shared by every instance, and the booleans are volatile so that
 * their state is seen across threads.
 */
package org.mule.runtime.core.internal.routing.jmh_generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

/**
 * JMH state object type holding the setup/teardown mutexes and ready flags
 * for the trial, iteration and invocation levels.
 */
@SuppressWarnings("all")
public class ForeachBenchmark_jmhType_B2 extends ForeachBenchmark_jmhType_B1 {
    public volatile int setupTrialMutex;
    public volatile int tearTrialMutex;
    /**
     * Each static updater works on whichever object is passed to it. That object must be a
     * ForeachBenchmark_jmhType_B2 or a subclass, because the updater is typed to this class and to
     * the named field.
     */
    public final static AtomicIntegerFieldUpdater<ForeachBenchmark_jmhType_B2> setupTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(ForeachBenchmark_jmhType_B2.class, "setupTrialMutex");
    public final static AtomicIntegerFieldUpdater<ForeachBenchmark_jmhType_B2> tearTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(ForeachBenchmark_jmhType_B2.class, "tearTrialMutex");

    public volatile int setupIterationMutex;
    public volatile int tearIterationMutex;
    public final static AtomicIntegerFieldUpdater<ForeachBenchmark_jmhType_B2> setupIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(ForeachBenchmark_jmhType_B2.class, "setupIterationMutex");
    public final static AtomicIntegerFieldUpdater<ForeachBenchmark_jmhType_B2> tearIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(ForeachBenchmark_jmhType_B2.class, "tearIterationMutex");

    /**
     * Each level has its own pair of words, so a setup word held at one level does not block the
     * teardown word or the words of another level.
     */
    public volatile int setupInvocationMutex;
    public volatile int tearInvocationMutex;
    public final static AtomicIntegerFieldUpdater<ForeachBenchmark_jmhType_B2> setupInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(ForeachBenchmark_jmhType_B2.class, "setupInvocationMutex");
    public final static AtomicIntegerFieldUpdater<ForeachBenchmark_jmhType_B2> tearInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(ForeachBenchmark_jmhType_B2.class, "tearInvocationMutex");

    public volatile boolean readyTrial;
    public volatile boolean readyIteration;
    public volatile boolean readyInvocation;
}
