/*
 * Holds setup and teardown int fields for ProcessorChainBenchmark state at the trial, iteration
 * and invocation levels, each paired with a static AtomicIntegerFieldUpdater that compares and
 * sets it in place. A volatile boolean for each level sits next to these fields.
 */
package org.mule.jmh_generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class ProcessorChainBenchmark_jmhType_B2 extends ProcessorChainBenchmark_jmhType_B1 {

    /**
     * Both are volatile int, the only kind of field an AtomicIntegerFieldUpdater of this form can
     * target.
     */
    volatile public int setupTrialMutex;
    volatile public int tearTrialMutex;

    /**
     * One static updater per field means no atomic object is allocated per instance; the updater
     * takes the instance as an argument.
     */
    public final static AtomicIntegerFieldUpdater<ProcessorChainBenchmark_jmhType_B2> setupTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(ProcessorChainBenchmark_jmhType_B2.class, "setupTrialMutex");
    public final static AtomicIntegerFieldUpdater<ProcessorChainBenchmark_jmhType_B2> tearTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(ProcessorChainBenchmark_jmhType_B2.class, "tearTrialMutex");

    volatile public int setupIterationMutex;
    volatile public int tearIterationMutex;

    public final static AtomicIntegerFieldUpdater<ProcessorChainBenchmark_jmhType_B2> setupIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(ProcessorChainBenchmark_jmhType_B2.class, "setupIterationMutex");
    public final static AtomicIntegerFieldUpdater<ProcessorChainBenchmark_jmhType_B2> tearIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(ProcessorChainBenchmark_jmhType_B2.class, "tearIterationMutex");

    /**
     * Starts at 0; of two callers running compareAndSet(instance, 0, 1), only the first to land
     * returns true.
     */
    volatile public int setupInvocationMutex;
    volatile public int tearInvocationMutex;

    public final static AtomicIntegerFieldUpdater<ProcessorChainBenchmark_jmhType_B2> setupInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(ProcessorChainBenchmark_jmhType_B2.class, "setupInvocationMutex");
    public final static AtomicIntegerFieldUpdater<ProcessorChainBenchmark_jmhType_B2> tearInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(ProcessorChainBenchmark_jmhType_B2.class, "tearInvocationMutex");

    /**
     * Volatile boolean, false by default, whose writes other threads see promptly.
     */
    volatile public boolean readyTrial;

    volatile public boolean readyIteration;

    volatile public boolean readyInvocation;

}
