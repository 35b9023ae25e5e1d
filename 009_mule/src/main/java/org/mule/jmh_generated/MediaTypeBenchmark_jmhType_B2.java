/*
 * Declares, for each of three levels named trial, iteration and invocation, a setup and a teardown
 * int field plus a volatile boolean for the MediaTypeBenchmark state. Each int field has its own
 * static AtomicIntegerFieldUpdater, so a caller can compare-and-set that field in place without
 * allocating an atomic object per instance.
 */
package org.mule.jmh_generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class MediaTypeBenchmark_jmhType_B2 extends MediaTypeBenchmark_jmhType_B1 {

    volatile public int setupTrialMutex;
    volatile public int tearTrialMutex;

    /**
     * newUpdater looks the field up by this exact name string during class initialization, so
     * renaming a field without changing the string makes this class fail to load.
     */
    public final static AtomicIntegerFieldUpdater<MediaTypeBenchmark_jmhType_B2> setupTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(MediaTypeBenchmark_jmhType_B2.class, "setupTrialMutex");
    public final static AtomicIntegerFieldUpdater<MediaTypeBenchmark_jmhType_B2> tearTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(MediaTypeBenchmark_jmhType_B2.class, "tearTrialMutex");

    volatile public int setupIterationMutex;
    volatile public int tearIterationMutex;

    public final static AtomicIntegerFieldUpdater<MediaTypeBenchmark_jmhType_B2> setupIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(MediaTypeBenchmark_jmhType_B2.class, "setupIterationMutex");
    public final static AtomicIntegerFieldUpdater<MediaTypeBenchmark_jmhType_B2> tearIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(MediaTypeBenchmark_jmhType_B2.class, "tearIterationMutex");

    volatile public int setupInvocationMutex;
    volatile public int tearInvocationMutex;

    public final static AtomicIntegerFieldUpdater<MediaTypeBenchmark_jmhType_B2> setupInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(MediaTypeBenchmark_jmhType_B2.class, "setupInvocationMutex");
    public final static AtomicIntegerFieldUpdater<MediaTypeBenchmark_jmhType_B2> tearInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(MediaTypeBenchmark_jmhType_B2.class, "tearInvocationMutex");

    /**
     * Starts false, and being volatile, a write by one thread is visible to every thread that
     * reads it afterwards.
     */
    volatile public boolean readyTrial;

    volatile public boolean readyIteration;

    volatile public boolean readyInvocation;

}
