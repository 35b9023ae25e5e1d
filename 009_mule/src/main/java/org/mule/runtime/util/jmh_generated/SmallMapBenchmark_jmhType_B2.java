/*
 * Holds shared coordination state for three stages: trial, iteration and invocation. Each stage
 * has a volatile int for its setup and another for its teardown, and each int is paired with a
 * static AtomicIntegerFieldUpdater so it can be changed atomically in place. Each stage also has a
 * volatile ready flag. The constructor starts all three flags at false, and the static initializer
 * binds each updater to its field by name.
 */
package org.mule.runtime.util.jmh_generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class SmallMapBenchmark_jmhType_B2
extends SmallMapBenchmark_jmhType_B1 {
    /**
     * These int fields must stay volatile ints, because AtomicIntegerFieldUpdater.newUpdater
     * throws IllegalArgumentException for any other kind of field.
     */
    public volatile int setupTrialMutex;
    public static final AtomicIntegerFieldUpdater<SmallMapBenchmark_jmhType_B2> setupTrialMutexUpdater;
    public volatile int tearTrialMutex;
    public static final AtomicIntegerFieldUpdater<SmallMapBenchmark_jmhType_B2> tearTrialMutexUpdater;
    public volatile int setupIterationMutex;
    public static final AtomicIntegerFieldUpdater<SmallMapBenchmark_jmhType_B2> setupIterationMutexUpdater;
    public volatile int tearIterationMutex;
    public static final AtomicIntegerFieldUpdater<SmallMapBenchmark_jmhType_B2> tearIterationMutexUpdater;
    public volatile int setupInvocationMutex;
    public static final AtomicIntegerFieldUpdater<SmallMapBenchmark_jmhType_B2> setupInvocationMutexUpdater;
    public volatile int tearInvocationMutex;
    public static final AtomicIntegerFieldUpdater<SmallMapBenchmark_jmhType_B2> tearInvocationMutexUpdater;
    /**
     * Volatile makes a flag written by one thread visible to the other threads that read it.
     */
    public volatile boolean readyTrial;
    public volatile boolean readyIteration;
    public volatile boolean readyInvocation;
    
    public SmallMapBenchmark_jmhType_B2() {
        this.readyTrial = false;
        this.readyIteration = false;
        this.readyInvocation = false;
    }
    
    static {
        // Fields are looked up by their string names when the class loads. If a field is renamed
        // without updating its string here, newUpdater throws and class initialization fails.
        setupTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(SmallMapBenchmark_jmhType_B2.class, "setupTrialMutex");
        tearTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(SmallMapBenchmark_jmhType_B2.class, "tearTrialMutex");
        setupIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(SmallMapBenchmark_jmhType_B2.class, "setupIterationMutex");
        tearIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(SmallMapBenchmark_jmhType_B2.class, "tearIterationMutex");
        setupInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(SmallMapBenchmark_jmhType_B2.class, "setupInvocationMutex");
        tearInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(SmallMapBenchmark_jmhType_B2.class, "tearInvocationMutex");
    }
}
