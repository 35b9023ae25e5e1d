// Stand-in for the licence manager's interrupter, which would end a run when a time-limited licence runs out. No
// licence ever validates with this stand-in, so nothing is ever scheduled and dispose has nothing to release.
package com.garletia.licm.impl;

public final class MuleLicenseInterrupter {

  private MuleLicenseInterrupter() {}

  public static void dispose() {}
}
