/*
 * Holds shared per-instance fields for three phases (trial, iteration and invocation), each with a
 * setup int, a teardown int and a ready boolean. Static field updaters give atomic operations on
 * the int fields without wrapping each one in its own object.
 */
package org.mule.runtime.core.policy.generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class DefaultPolicyStateHandlerBenchmark_jmhType_B2 extends DefaultPolicyStateHandlerBenchmark_jmhType_B1 {

   public volatile int setupTrialMutex;
   public volatile int tearTrialMutex;
   /**
    * newUpdater looks up the field by name when the class initializes. Renaming setupTrialMutex,
    * or making it non-volatile, makes that initialization fail.
    */
   public final static AtomicIntegerFieldUpdater<DefaultPolicyStateHandlerBenchmark_jmhType_B2> setupTrialMutexUpdater
      = AtomicIntegerFieldUpdater.newUpdater(DefaultPolicyStateHandlerBenchmark_jmhType_B2.class, "setupTrialMutex");
   public final static AtomicIntegerFieldUpdater<DefaultPolicyStateHandlerBenchmark_jmhType_B2> tearTrialMutexUpdater
      = AtomicIntegerFieldUpdater.newUpdater(DefaultPolicyStateHandlerBenchmark_jmhType_B2.class, "tearTrialMutex");

   /**
    * Same pairing as the trial fields, and each updater targets exactly the field named in its
    * string.
    */
   public volatile int setupIterationMutex;
   public volatile int tearIterationMutex;
   public final static AtomicIntegerFieldUpdater<DefaultPolicyStateHandlerBenchmark_jmhType_B2> setupIterationMutexUpdater
      = AtomicIntegerFieldUpdater.newUpdater(DefaultPolicyStateHandlerBenchmark_jmhType_B2.class, "setupIterationMutex");
   public final static AtomicIntegerFieldUpdater<DefaultPolicyStateHandlerBenchmark_jmhType_B2> tearIterationMutexUpdater
      = AtomicIntegerFieldUpdater.newUpdater(DefaultPolicyStateHandlerBenchmark_jmhType_B2.class, "tearIterationMutex");

   public volatile int setupInvocationMutex;
   public volatile int tearInvocationMutex;
   public final static AtomicIntegerFieldUpdater<DefaultPolicyStateHandlerBenchmark_jmhType_B2> setupInvocationMutexUpdater
      = AtomicIntegerFieldUpdater.newUpdater(DefaultPolicyStateHandlerBenchmark_jmhType_B2.class, "setupInvocationMutex");
   public final static AtomicIntegerFieldUpdater<DefaultPolicyStateHandlerBenchmark_jmhType_B2> tearInvocationMutexUpdater
      = AtomicIntegerFieldUpdater.newUpdater(DefaultPolicyStateHandlerBenchmark_jmhType_B2.class, "tearInvocationMutex");

   /**
    * Volatile, so a write by one thread is visible to reads in other threads without locking.
    */
   public volatile boolean readyTrial;
   public volatile boolean readyIteration;
   public volatile boolean readyInvocation;
}
