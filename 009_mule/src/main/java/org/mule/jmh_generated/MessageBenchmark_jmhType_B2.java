/*
 * Holds the setup and teardown int fields for the trial, iteration and invocation levels of
 * MessageBenchmark state, each with a static AtomicIntegerFieldUpdater for atomic updates in
 * place. A volatile boolean per level sits alongside them.
 */
package org.mule.jmh_generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class MessageBenchmark_jmhType_B2 extends MessageBenchmark_jmhType_B1 {

    /**
     * Both ints are volatile because AtomicIntegerFieldUpdater accepts only volatile int instance
     * fields; without it newUpdater would throw while the class initializes.
     */
    volatile public int setupTrialMutex;
    volatile public int tearTrialMutex;

    public final static AtomicIntegerFieldUpdater<MessageBenchmark_jmhType_B2> setupTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(MessageBenchmark_jmhType_B2.class, "setupTrialMutex");
    public final static AtomicIntegerFieldUpdater<MessageBenchmark_jmhType_B2> tearTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(MessageBenchmark_jmhType_B2.class, "tearTrialMutex");

    /**
     * Starts at 0; if two threads both call compareAndSet(instance, 0, 1), exactly one gets true
     * and the other sees false.
     */
    volatile public int setupIterationMutex;
    volatile public int tearIterationMutex;

    public final static AtomicIntegerFieldUpdater<MessageBenchmark_jmhType_B2> setupIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(MessageBenchmark_jmhType_B2.class, "setupIterationMutex");
    public final static AtomicIntegerFieldUpdater<MessageBenchmark_jmhType_B2> tearIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(MessageBenchmark_jmhType_B2.class, "tearIterationMutex");

    volatile public int setupInvocationMutex;
    volatile public int tearInvocationMutex;

    public final static AtomicIntegerFieldUpdater<MessageBenchmark_jmhType_B2> setupInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(MessageBenchmark_jmhType_B2.class, "setupInvocationMutex");
    public final static AtomicIntegerFieldUpdater<MessageBenchmark_jmhType_B2> tearInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(MessageBenchmark_jmhType_B2.class, "tearInvocationMutex");

    /**
     * Kept separate from the mutex ints, so reading it takes no compare-and-set.
     */
    volatile public boolean readyTrial;

    volatile public boolean readyIteration;

    volatile public boolean readyInvocation;

}
