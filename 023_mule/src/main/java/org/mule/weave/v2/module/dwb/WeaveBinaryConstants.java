/*
 * Declares no members, so it contributes no constants to implementers.
 */
package org.mule.weave.v2.module.dwb;

public interface WeaveBinaryConstants {

}
