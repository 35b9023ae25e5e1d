/*
 * Empty concrete class that inherits every member from MediaTypeBenchmark_jmhType_B3.
 */
package org.mule.jmh_generated;

public class MediaTypeBenchmark_jmhType extends MediaTypeBenchmark_jmhType_B3 {
}
