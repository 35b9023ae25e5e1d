/*
 * Adds no members; all its state comes from the superclass it extends.
 */
package org.mule.runtime.core.policy.generated;

public class DefaultPolicyStateHandlerBenchmark_jmhType extends DefaultPolicyStateHandlerBenchmark_jmhType_B3 {

}
