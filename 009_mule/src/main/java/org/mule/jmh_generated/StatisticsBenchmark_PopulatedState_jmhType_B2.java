/*
 * Adds setup and teardown int fields for the trial, iteration and invocation levels, plus one
 * ready flag per level, to the state chain it extends. A static AtomicIntegerFieldUpdater is bound
 * to each int field, which lets any holder of an instance change that field atomically with
 * compare-and-set instead of locking. All fields are volatile, so a value written by one thread is
 * seen by other threads reading afterwards.
 */
package org.mule.jmh_generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class StatisticsBenchmark_PopulatedState_jmhType_B2 extends StatisticsBenchmark_PopulatedState_jmhType_B1 {
   /**
    * Defaults to zero. The updater below needs this field to remain a volatile int, or building
    * the updater throws.
    */
   public volatile int setupTrialMutex;
   public volatile int tearTrialMutex;
   /**
    * Binds to its field by the string name, so both must change together. A mismatch fails during
    * class initialization.
    */
   public final static AtomicIntegerFieldUpdater<StatisticsBenchmark_PopulatedState_jmhType_B2> setupTrialMutexUpdater =
       AtomicIntegerFieldUpdater.newUpdater(StatisticsBenchmark_PopulatedState_jmhType_B2.class, "setupTrialMutex");
   public final static AtomicIntegerFieldUpdater<StatisticsBenchmark_PopulatedState_jmhType_B2> tearTrialMutexUpdater =
       AtomicIntegerFieldUpdater.newUpdater(StatisticsBenchmark_PopulatedState_jmhType_B2.class, "tearTrialMutex");
   public volatile int setupIterationMutex;
   public volatile int tearIterationMutex;
   public final static AtomicIntegerFieldUpdater<StatisticsBenchmark_PopulatedState_jmhType_B2> setupIterationMutexUpdater =
       AtomicIntegerFieldUpdater.newUpdater(StatisticsBenchmark_PopulatedState_jmhType_B2.class, "setupIterationMutex");
   public final static AtomicIntegerFieldUpdater<StatisticsBenchmark_PopulatedState_jmhType_B2> tearIterationMutexUpdater =
       AtomicIntegerFieldUpdater.newUpdater(StatisticsBenchmark_PopulatedState_jmhType_B2.class, "tearIterationMutex");
   public volatile int setupInvocationMutex;
   public volatile int tearInvocationMutex;
   public final static AtomicIntegerFieldUpdater<StatisticsBenchmark_PopulatedState_jmhType_B2> setupInvocationMutexUpdater =
       AtomicIntegerFieldUpdater.newUpdater(StatisticsBenchmark_PopulatedState_jmhType_B2.class, "setupInvocationMutex");
   public final static AtomicIntegerFieldUpdater<StatisticsBenchmark_PopulatedState_jmhType_B2> tearInvocationMutexUpdater =
       AtomicIntegerFieldUpdater.newUpdater(StatisticsBenchmark_PopulatedState_jmhType_B2.class, "tearInvocationMutex");
   /**
    * Starts false. Because it is volatile, other threads see a change as soon as they next read
    * it.
    */
   public volatile boolean readyTrial;
   public volatile boolean readyIteration;
   public volatile boolean readyInvocation;
}
