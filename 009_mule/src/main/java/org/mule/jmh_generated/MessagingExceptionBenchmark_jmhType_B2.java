/*
 * Keeps per-instance coordination fields for MessagingExceptionBenchmark state at three levels,
 * trial, iteration and invocation. Every level has a setup int and a teardown int, each reachable
 * through one shared static AtomicIntegerFieldUpdater, and one volatile boolean flag.
 */
package org.mule.jmh_generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class MessagingExceptionBenchmark_jmhType_B2 extends MessagingExceptionBenchmark_jmhType_B1 {

    volatile public int setupTrialMutex;
    volatile public int tearTrialMutex;

    /**
     * Static, so one updater object serves every instance; it accepts any instance of this class
     * or of a subclass.
     */
    public final static AtomicIntegerFieldUpdater<MessagingExceptionBenchmark_jmhType_B2> setupTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(MessagingExceptionBenchmark_jmhType_B2.class, "setupTrialMutex");
    public final static AtomicIntegerFieldUpdater<MessagingExceptionBenchmark_jmhType_B2> tearTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(MessagingExceptionBenchmark_jmhType_B2.class, "tearTrialMutex");

    /**
     * Setup and teardown use distinct fields, so a compare-and-set on one never changes the other.
     */
    volatile public int setupIterationMutex;
    volatile public int tearIterationMutex;

    public final static AtomicIntegerFieldUpdater<MessagingExceptionBenchmark_jmhType_B2> setupIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(MessagingExceptionBenchmark_jmhType_B2.class, "setupIterationMutex");
    public final static AtomicIntegerFieldUpdater<MessagingExceptionBenchmark_jmhType_B2> tearIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(MessagingExceptionBenchmark_jmhType_B2.class, "tearIterationMutex");

    volatile public int setupInvocationMutex;
    volatile public int tearInvocationMutex;

    /**
     * Atomicity holds only against other operations made through this updater; a plain assignment
     * to the field is a volatile write but not part of a read-modify-write.
     */
    public final static AtomicIntegerFieldUpdater<MessagingExceptionBenchmark_jmhType_B2> setupInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(MessagingExceptionBenchmark_jmhType_B2.class, "setupInvocationMutex");
    public final static AtomicIntegerFieldUpdater<MessagingExceptionBenchmark_jmhType_B2> tearInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(MessagingExceptionBenchmark_jmhType_B2.class, "tearInvocationMutex");

    /**
     * Volatile boolean starting false; its writes become visible to other threads without a lock.
     */
    volatile public boolean readyTrial;

    volatile public boolean readyIteration;

    volatile public boolean readyInvocation;

}
