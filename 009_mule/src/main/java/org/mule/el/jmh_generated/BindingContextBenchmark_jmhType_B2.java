/*
 * Extends BindingContextBenchmark_jmhType_B1 with three pairs of volatile int fields, a setup one
 * and a tear one for each of the trial, iteration and invocation levels, and one volatile ready
 * flag per level. Each int field has its own static AtomicIntegerFieldUpdater, so atomic
 * compare-and-set is possible on it for any instance.
 */
package org.mule.el.jmh_generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class BindingContextBenchmark_jmhType_B2 extends BindingContextBenchmark_jmhType_B1 {

   volatile public int setupTrialMutex;
   volatile public int tearTrialMutex;
   /**
    * newUpdater finds the field by this string when the class initializes, so renaming the field
    * without its string, or making it non-volatile or non-int, makes initialization throw.
    */
   public final static AtomicIntegerFieldUpdater<BindingContextBenchmark_jmhType_B2> setupTrialMutexUpdater = 
      AtomicIntegerFieldUpdater.newUpdater(BindingContextBenchmark_jmhType_B2.class, "setupTrialMutex");
   public final static AtomicIntegerFieldUpdater<BindingContextBenchmark_jmhType_B2> tearTrialMutexUpdater = 
      AtomicIntegerFieldUpdater.newUpdater(BindingContextBenchmark_jmhType_B2.class, "tearTrialMutex");
   volatile public int setupIterationMutex;
   volatile public int tearIterationMutex;
   public final static AtomicIntegerFieldUpdater<BindingContextBenchmark_jmhType_B2> setupIterationMutexUpdater = 
      AtomicIntegerFieldUpdater.newUpdater(BindingContextBenchmark_jmhType_B2.class, "setupIterationMutex");
   public final static AtomicIntegerFieldUpdater<BindingContextBenchmark_jmhType_B2> tearIterationMutexUpdater = 
      AtomicIntegerFieldUpdater.newUpdater(BindingContextBenchmark_jmhType_B2.class, "tearIterationMutex");
   volatile public int setupInvocationMutex;
   volatile public int tearInvocationMutex;
   public final static AtomicIntegerFieldUpdater<BindingContextBenchmark_jmhType_B2> setupInvocationMutexUpdater = 
      AtomicIntegerFieldUpdater.newUpdater(BindingContextBenchmark_jmhType_B2.class, "setupInvocationMutex");
   public final static AtomicIntegerFieldUpdater<BindingContextBenchmark_jmhType_B2> tearInvocationMutexUpdater = 
      AtomicIntegerFieldUpdater.newUpdater(BindingContextBenchmark_jmhType_B2.class, "tearInvocationMutex");
   /**
    * Volatile, so a write by one thread is seen by later reads from other threads without a lock.
    */
   volatile public boolean readyTrial;
   volatile public boolean readyIteration;
   volatile public boolean readyInvocation;
}
