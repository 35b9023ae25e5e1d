/*
 * Extends ParseLogTemplateBenchmark_jmhType_B1 with six volatile int fields, setup and tear for
 * each of the trial, iteration and invocation levels, and three volatile ready flags, one per
 * level. Each int field has a static AtomicIntegerFieldUpdater, which allows compare-and-set on
 * that field of any instance.
 */
package org.mule.el.jmh_generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class ParseLogTemplateBenchmark_jmhType_B2 extends ParseLogTemplateBenchmark_jmhType_B1 {

   volatile public int setupTrialMutex;
   volatile public int tearTrialMutex;
   /**
    * The updater binds to the field by its name string when the class initializes. A mismatched
    * name, or a field that is not a volatile int, makes initialization fail.
    */
   public final static AtomicIntegerFieldUpdater<ParseLogTemplateBenchmark_jmhType_B2> setupTrialMutexUpdater = 
      AtomicIntegerFieldUpdater.newUpdater(ParseLogTemplateBenchmark_jmhType_B2.class, "setupTrialMutex");
   public final static AtomicIntegerFieldUpdater<ParseLogTemplateBenchmark_jmhType_B2> tearTrialMutexUpdater = 
      AtomicIntegerFieldUpdater.newUpdater(ParseLogTemplateBenchmark_jmhType_B2.class, "tearTrialMutex");
   volatile public int setupIterationMutex;
   volatile public int tearIterationMutex;
   public final static AtomicIntegerFieldUpdater<ParseLogTemplateBenchmark_jmhType_B2> setupIterationMutexUpdater = 
      AtomicIntegerFieldUpdater.newUpdater(ParseLogTemplateBenchmark_jmhType_B2.class, "setupIterationMutex");
   public final static AtomicIntegerFieldUpdater<ParseLogTemplateBenchmark_jmhType_B2> tearIterationMutexUpdater = 
      AtomicIntegerFieldUpdater.newUpdater(ParseLogTemplateBenchmark_jmhType_B2.class, "tearIterationMutex");
   volatile public int setupInvocationMutex;
   volatile public int tearInvocationMutex;
   public final static AtomicIntegerFieldUpdater<ParseLogTemplateBenchmark_jmhType_B2> setupInvocationMutexUpdater = 
      AtomicIntegerFieldUpdater.newUpdater(ParseLogTemplateBenchmark_jmhType_B2.class, "setupInvocationMutex");
   public final static AtomicIntegerFieldUpdater<ParseLogTemplateBenchmark_jmhType_B2> tearInvocationMutexUpdater = 
      AtomicIntegerFieldUpdater.newUpdater(ParseLogTemplateBenchmark_jmhType_B2.class, "tearInvocationMutex");
   /**
    * Volatile, so one thread's write is visible to other threads' reads without synchronization.
    */
   volatile public boolean readyTrial;
   volatile public boolean readyIteration;
   volatile public boolean readyInvocation;
}
