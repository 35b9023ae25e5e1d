// Stand-in for the licence manager's product key type.
package com.garletia.licm.impl;

import com.garletia.licm.EnterpriseLicenseKey;

public class MuleLicenseKey extends EnterpriseLicenseKey {

  public MuleLicenseKey() {
    super("mule-ee");
  }
}
