// Stand-in for the host API: the category of an extension.
package org.mule.runtime.api.meta;

public enum Category {
  COMMUNITY, SELECT, PREMIUM, CERTIFIED
}
