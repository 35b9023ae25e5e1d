/*
 * Extends EitherBenchmark_jmhType_B1 with volatile int setup and tear fields for each of the
 * trial, iteration and invocation levels, and one volatile ready boolean per level. A static
 * AtomicIntegerFieldUpdater per int field permits atomic compare-and-set on that field of any
 * instance.
 */
package org.mule.jmh_generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class EitherBenchmark_jmhType_B2 extends EitherBenchmark_jmhType_B1 {

   volatile public int setupTrialMutex;
   volatile public int tearTrialMutex;
   /**
    * If the string does not name a volatile int field of this class, newUpdater throws while the
    * class initializes.
    */
   public final static AtomicIntegerFieldUpdater<EitherBenchmark_jmhType_B2> setupTrialMutexUpdater = 
      AtomicIntegerFieldUpdater.newUpdater(EitherBenchmark_jmhType_B2.class, "setupTrialMutex");
   public final static AtomicIntegerFieldUpdater<EitherBenchmark_jmhType_B2> tearTrialMutexUpdater = 
      AtomicIntegerFieldUpdater.newUpdater(EitherBenchmark_jmhType_B2.class, "tearTrialMutex");
   volatile public int setupIterationMutex;
   volatile public int tearIterationMutex;
   public final static AtomicIntegerFieldUpdater<EitherBenchmark_jmhType_B2> setupIterationMutexUpdater = 
      AtomicIntegerFieldUpdater.newUpdater(EitherBenchmark_jmhType_B2.class, "setupIterationMutex");
   public final static AtomicIntegerFieldUpdater<EitherBenchmark_jmhType_B2> tearIterationMutexUpdater = 
      AtomicIntegerFieldUpdater.newUpdater(EitherBenchmark_jmhType_B2.class, "tearIterationMutex");
   /**
    * Plain volatile ints keep each instance small, and atomic changes go through the static
    * updaters below.
    */
   volatile public int setupInvocationMutex;
   volatile public int tearInvocationMutex;
   public final static AtomicIntegerFieldUpdater<EitherBenchmark_jmhType_B2> setupInvocationMutexUpdater = 
      AtomicIntegerFieldUpdater.newUpdater(EitherBenchmark_jmhType_B2.class, "setupInvocationMutex");
   public final static AtomicIntegerFieldUpdater<EitherBenchmark_jmhType_B2> tearInvocationMutexUpdater = 
      AtomicIntegerFieldUpdater.newUpdater(EitherBenchmark_jmhType_B2.class, "tearInvocationMutex");
   /**
    * Volatile, so a value set by one thread is visible to others.
    */
   volatile public boolean readyTrial;
   volatile public boolean readyIteration;
   volatile public boolean readyInvocation;
}
