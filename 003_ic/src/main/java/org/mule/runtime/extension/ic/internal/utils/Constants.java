/*
 * Shared constants: the status-code attribute key, the resolver category name suffix, and an
 * immutable set of excluded operation parameter names.
 */
package org.mule.runtime.extension.ic.internal.utils;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class Constants {

  public static final String STATUS_CODE = "statusCode";

  public static final String METADATA_RESOLVER_CATEGORY_NAME_SUFFIX = "-resolver";

  private Constants() {}

  public static final Set<String> OPERATION_PARAMETERS_EXCLUSION_LIST = ImmutableSet.of("config-ref");
}
