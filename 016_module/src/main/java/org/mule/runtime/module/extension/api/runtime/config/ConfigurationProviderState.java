/*
 * Keeps a provider's registered configuration instances, each instance's creation record, and the
 * latest creation and resolution failure. Writes synchronize on this object; the instance list is
 * read under that lock, while the creation map and two volatile fields are read without it.
 * Registration and recording a creation are separate calls, so neither implies the other.
 */
package org.mule.runtime.module.extension.api.runtime.config;

import static java.util.Collections.emptyList;
import static java.util.Collections.unmodifiableCollection;
import static java.util.Optional.ofNullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.runtime.extension.api.runtime.config.ConfigurationInstance;

public final class ConfigurationProviderState {

  /**
   * Guarded by this object's monitor; duplicates are kept and removal drops one occurrence.
   */
  private final Collection<ConfigurationInstance> configurationInstances = new ArrayList<>();
  private final Map<ConfigurationInstance, DynamicConfigCreation> creationsByInstance = new ConcurrentHashMap<>();
  private volatile DynamicConfigResolutionFailure lastResolutionFailure;
  private volatile DynamicConfigCreation lastCreation;

  public synchronized Collection<ConfigurationInstance> getConfigurationInstances() {
    if (configurationInstances.isEmpty()) {
      return emptyList();
    }
    // Copying under the lock gives callers a snapshot that later registrations cannot change.
    return unmodifiableCollection(new ArrayList<>(configurationInstances));
  }

  public Optional<DynamicConfigResolutionFailure> getLastResolutionFailure() {
    return ofNullable(lastResolutionFailure);
  }

  public Optional<DynamicConfigCreation> getLastCreation() {
    return ofNullable(lastCreation);
  }

  public Optional<DynamicConfigCreation> getCreation(ConfigurationInstance instance) {
    // ConcurrentHashMap rejects null keys, so a null instance throws instead of returning empty.
    return ofNullable(creationsByInstance.get(instance));
  }

  public synchronized void registerConfigurationInstance(ConfigurationInstance instance) {
    configurationInstances.add(instance);
  }

  public synchronized boolean unregisterConfigurationInstance(ConfigurationInstance instance) {
    creationsByInstance.remove(instance);
    // The creation record is dropped either way; the result reflects only the list.
    return configurationInstances.remove(instance);
  }

  public synchronized void recordCreation(ConfigurationInstance instance, DynamicConfigCreation creation) {
    creationsByInstance.put(instance, creation);
    // Unregistering the instance does not clear this field.
    lastCreation = creation;
  }

  public synchronized void recordResolutionFailure(DynamicConfigResolutionFailure failure) {
    lastResolutionFailure = failure;
  }
}
