/*
 * Concrete MessagingExceptionBenchmark state type, adding no members to
 * MessagingExceptionBenchmark_jmhType_B3.
 */
package org.mule.jmh_generated;

public class MessagingExceptionBenchmark_jmhType extends MessagingExceptionBenchmark_jmhType_B3 {


}
