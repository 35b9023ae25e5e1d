/*
 * Provides the nested EnabledState of StatisticsBenchmark with a setup and a teardown int at each
 * of the trial, iteration and invocation levels, every one reachable through its own static
 * AtomicIntegerFieldUpdater. Three volatile booleans, one per level, complete the fields.
 */
package org.mule.jmh_generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class StatisticsBenchmark_EnabledState_jmhType_B2 extends StatisticsBenchmark_EnabledState_jmhType_B1 {

    /**
     * Must stay volatile int and keep its name, because the updater below finds it by that name
     * while the class initializes.
     */
    volatile public int setupTrialMutex;
    volatile public int tearTrialMutex;

    public final static AtomicIntegerFieldUpdater<StatisticsBenchmark_EnabledState_jmhType_B2> setupTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(StatisticsBenchmark_EnabledState_jmhType_B2.class, "setupTrialMutex");
    public final static AtomicIntegerFieldUpdater<StatisticsBenchmark_EnabledState_jmhType_B2> tearTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(StatisticsBenchmark_EnabledState_jmhType_B2.class, "tearTrialMutex");

    /**
     * Separate setup and teardown fields, so changing one leaves the other unchanged.
     */
    volatile public int setupIterationMutex;
    volatile public int tearIterationMutex;

    public final static AtomicIntegerFieldUpdater<StatisticsBenchmark_EnabledState_jmhType_B2> setupIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(StatisticsBenchmark_EnabledState_jmhType_B2.class, "setupIterationMutex");
    public final static AtomicIntegerFieldUpdater<StatisticsBenchmark_EnabledState_jmhType_B2> tearIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(StatisticsBenchmark_EnabledState_jmhType_B2.class, "tearIterationMutex");

    volatile public int setupInvocationMutex;
    volatile public int tearInvocationMutex;

    /**
     * Atomic only relative to other calls through this same updater; direct writes to the field
     * are not read-modify-write.
     */
    public final static AtomicIntegerFieldUpdater<StatisticsBenchmark_EnabledState_jmhType_B2> setupInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(StatisticsBenchmark_EnabledState_jmhType_B2.class, "setupInvocationMutex");
    public final static AtomicIntegerFieldUpdater<StatisticsBenchmark_EnabledState_jmhType_B2> tearInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(StatisticsBenchmark_EnabledState_jmhType_B2.class, "tearInvocationMutex");

    /**
     * Starts false; volatile, so a value set by one thread is seen by later readers on any thread.
     */
    volatile public boolean readyTrial;

    volatile public boolean readyIteration;

    volatile public boolean readyInvocation;

}
