/*
 * Extends ExpressionBenchmark_jmhType_B1 with setup and tear volatile int fields for each of the
 * trial, iteration and invocation levels, plus a volatile ready boolean per level. Static
 * AtomicIntegerFieldUpdater instances give atomic updates on those ints, and one updater serves
 * every instance.
 */
package org.mule.el.jmh_generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class ExpressionBenchmark_jmhType_B2 extends ExpressionBenchmark_jmhType_B1 {

   volatile public int setupTrialMutex;
   volatile public int tearTrialMutex;
   /**
    * The string must match a volatile int field declared here, or building the updater throws
    * during class initialization.
    */
   public final static AtomicIntegerFieldUpdater<ExpressionBenchmark_jmhType_B2> setupTrialMutexUpdater = 
      AtomicIntegerFieldUpdater.newUpdater(ExpressionBenchmark_jmhType_B2.class, "setupTrialMutex");
   public final static AtomicIntegerFieldUpdater<ExpressionBenchmark_jmhType_B2> tearTrialMutexUpdater = 
      AtomicIntegerFieldUpdater.newUpdater(ExpressionBenchmark_jmhType_B2.class, "tearTrialMutex");
   /**
    * Instances keep plain ints, not AtomicInteger objects; atomic changes go through the matching
    * static updater.
    */
   volatile public int setupIterationMutex;
   volatile public int tearIterationMutex;
   public final static AtomicIntegerFieldUpdater<ExpressionBenchmark_jmhType_B2> setupIterationMutexUpdater = 
      AtomicIntegerFieldUpdater.newUpdater(ExpressionBenchmark_jmhType_B2.class, "setupIterationMutex");
   public final static AtomicIntegerFieldUpdater<ExpressionBenchmark_jmhType_B2> tearIterationMutexUpdater = 
      AtomicIntegerFieldUpdater.newUpdater(ExpressionBenchmark_jmhType_B2.class, "tearIterationMutex");
   volatile public int setupInvocationMutex;
   volatile public int tearInvocationMutex;
   public final static AtomicIntegerFieldUpdater<ExpressionBenchmark_jmhType_B2> setupInvocationMutexUpdater = 
      AtomicIntegerFieldUpdater.newUpdater(ExpressionBenchmark_jmhType_B2.class, "setupInvocationMutex");
   public final static AtomicIntegerFieldUpdater<ExpressionBenchmark_jmhType_B2> tearInvocationMutexUpdater = 
      AtomicIntegerFieldUpdater.newUpdater(ExpressionBenchmark_jmhType_B2.class, "tearInvocationMutex");
   /**
    * Volatile so that changes are visible across threads.
    */
   volatile public boolean readyTrial;
   volatile public boolean readyIteration;
   volatile public boolean readyInvocation;
}
