/*
 * Adds paired setup and teardown int fields for three levels (trial, iteration and invocation) and
 * one ready flag per level to the state chain it extends. Each int field has its own static
 * AtomicIntegerFieldUpdater, so any code holding an instance can change that field with atomic
 * compare-and-set and needs no separate lock object. Every field is volatile, so a write by one
 * thread is visible to other threads that read it later.
 */
package org.mule.jmh_generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class StatisticsBenchmark_MyState_jmhType_B2 extends StatisticsBenchmark_MyState_jmhType_B1 {
   /**
    * Starts at zero. AtomicIntegerFieldUpdater accepts only a volatile int field, so changing the
    * type or dropping volatile makes the updater's creation fail.
    */
   public volatile int setupTrialMutex;
   public volatile int tearTrialMutex;
   /**
    * The target field is named by a string, so renaming the field without also changing this
    * string makes newUpdater throw when the class is first initialized.
    */
   public final static AtomicIntegerFieldUpdater<StatisticsBenchmark_MyState_jmhType_B2> setupTrialMutexUpdater =
       AtomicIntegerFieldUpdater.newUpdater(StatisticsBenchmark_MyState_jmhType_B2.class, "setupTrialMutex");
   public final static AtomicIntegerFieldUpdater<StatisticsBenchmark_MyState_jmhType_B2> tearTrialMutexUpdater =
       AtomicIntegerFieldUpdater.newUpdater(StatisticsBenchmark_MyState_jmhType_B2.class, "tearTrialMutex");
   public volatile int setupIterationMutex;
   public volatile int tearIterationMutex;
   public final static AtomicIntegerFieldUpdater<StatisticsBenchmark_MyState_jmhType_B2> setupIterationMutexUpdater =
       AtomicIntegerFieldUpdater.newUpdater(StatisticsBenchmark_MyState_jmhType_B2.class, "setupIterationMutex");
   public final static AtomicIntegerFieldUpdater<StatisticsBenchmark_MyState_jmhType_B2> tearIterationMutexUpdater =
       AtomicIntegerFieldUpdater.newUpdater(StatisticsBenchmark_MyState_jmhType_B2.class, "tearIterationMutex");
   public volatile int setupInvocationMutex;
   public volatile int tearInvocationMutex;
   public final static AtomicIntegerFieldUpdater<StatisticsBenchmark_MyState_jmhType_B2> setupInvocationMutexUpdater =
       AtomicIntegerFieldUpdater.newUpdater(StatisticsBenchmark_MyState_jmhType_B2.class, "setupInvocationMutex");
   public final static AtomicIntegerFieldUpdater<StatisticsBenchmark_MyState_jmhType_B2> tearInvocationMutexUpdater =
       AtomicIntegerFieldUpdater.newUpdater(StatisticsBenchmark_MyState_jmhType_B2.class, "tearInvocationMutex");
   public volatile boolean readyTrial;
   public volatile boolean readyIteration;
   public volatile boolean readyInvocation;
}
