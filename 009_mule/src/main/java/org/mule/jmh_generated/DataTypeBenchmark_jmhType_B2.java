/*
 * Extends DataTypeBenchmark_jmhType_B1 with a setup and a tear volatile int for each of the trial,
 * iteration and invocation levels, and a volatile ready flag for each level. Static
 * AtomicIntegerFieldUpdater instances apply atomic operations to those ints on any instance.
 */
package org.mule.jmh_generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class DataTypeBenchmark_jmhType_B2 extends DataTypeBenchmark_jmhType_B1 {

   volatile public int setupTrialMutex;
   volatile public int tearTrialMutex;
   /**
    * The field name is checked when the class initializes, so the string has to stay in step with
    * a volatile int field of this class.
    */
   public final static AtomicIntegerFieldUpdater<DataTypeBenchmark_jmhType_B2> setupTrialMutexUpdater = 
      AtomicIntegerFieldUpdater.newUpdater(DataTypeBenchmark_jmhType_B2.class, "setupTrialMutex");
   public final static AtomicIntegerFieldUpdater<DataTypeBenchmark_jmhType_B2> tearTrialMutexUpdater = 
      AtomicIntegerFieldUpdater.newUpdater(DataTypeBenchmark_jmhType_B2.class, "tearTrialMutex");
   volatile public int setupIterationMutex;
   volatile public int tearIterationMutex;
   public final static AtomicIntegerFieldUpdater<DataTypeBenchmark_jmhType_B2> setupIterationMutexUpdater = 
      AtomicIntegerFieldUpdater.newUpdater(DataTypeBenchmark_jmhType_B2.class, "setupIterationMutex");
   public final static AtomicIntegerFieldUpdater<DataTypeBenchmark_jmhType_B2> tearIterationMutexUpdater = 
      AtomicIntegerFieldUpdater.newUpdater(DataTypeBenchmark_jmhType_B2.class, "tearIterationMutex");
   /**
    * One static updater per field serves all instances, so no per-instance atomic object is
    * needed.
    */
   volatile public int setupInvocationMutex;
   volatile public int tearInvocationMutex;
   public final static AtomicIntegerFieldUpdater<DataTypeBenchmark_jmhType_B2> setupInvocationMutexUpdater = 
      AtomicIntegerFieldUpdater.newUpdater(DataTypeBenchmark_jmhType_B2.class, "setupInvocationMutex");
   public final static AtomicIntegerFieldUpdater<DataTypeBenchmark_jmhType_B2> tearInvocationMutexUpdater = 
      AtomicIntegerFieldUpdater.newUpdater(DataTypeBenchmark_jmhType_B2.class, "tearInvocationMutex");
   /**
    * Volatile to make writes visible across threads.
    */
   volatile public boolean readyTrial;
   volatile public boolean readyIteration;
   volatile public boolean readyInvocation;
}
