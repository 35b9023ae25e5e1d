/*
 * Extends EventContextBenchmark_jmhType_B1 with a setup and a tear volatile int for each of the
 * trial, iteration and invocation levels, and one volatile ready boolean per level. Every int
 * field has a static AtomicIntegerFieldUpdater, so compare-and-set works on that field of any
 * instance without a per-instance AtomicInteger.
 */
package org.mule.jmh_generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class EventContextBenchmark_jmhType_B2 extends EventContextBenchmark_jmhType_B1 {

   volatile public int setupTrialMutex;
   volatile public int tearTrialMutex;
   /**
    * newUpdater checks when the class initializes that the named field exists and is a volatile
    * int, and it throws otherwise.
    */
   public final static AtomicIntegerFieldUpdater<EventContextBenchmark_jmhType_B2> setupTrialMutexUpdater = 
      AtomicIntegerFieldUpdater.newUpdater(EventContextBenchmark_jmhType_B2.class, "setupTrialMutex");
   public final static AtomicIntegerFieldUpdater<EventContextBenchmark_jmhType_B2> tearTrialMutexUpdater = 
      AtomicIntegerFieldUpdater.newUpdater(EventContextBenchmark_jmhType_B2.class, "tearTrialMutex");
   volatile public int setupIterationMutex;
   volatile public int tearIterationMutex;
   public final static AtomicIntegerFieldUpdater<EventContextBenchmark_jmhType_B2> setupIterationMutexUpdater = 
      AtomicIntegerFieldUpdater.newUpdater(EventContextBenchmark_jmhType_B2.class, "setupIterationMutex");
   public final static AtomicIntegerFieldUpdater<EventContextBenchmark_jmhType_B2> tearIterationMutexUpdater = 
      AtomicIntegerFieldUpdater.newUpdater(EventContextBenchmark_jmhType_B2.class, "tearIterationMutex");
   /**
    * Atomic access to these ints goes only through the matching static updater.
    */
   volatile public int setupInvocationMutex;
   volatile public int tearInvocationMutex;
   public final static AtomicIntegerFieldUpdater<EventContextBenchmark_jmhType_B2> setupInvocationMutexUpdater = 
      AtomicIntegerFieldUpdater.newUpdater(EventContextBenchmark_jmhType_B2.class, "setupInvocationMutex");
   public final static AtomicIntegerFieldUpdater<EventContextBenchmark_jmhType_B2> tearInvocationMutexUpdater = 
      AtomicIntegerFieldUpdater.newUpdater(EventContextBenchmark_jmhType_B2.class, "tearInvocationMutex");
   /**
    * Volatile, so writes become visible to other threads without locking.
    */
   volatile public boolean readyTrial;
   volatile public boolean readyIteration;
   volatile public boolean readyInvocation;
}
