package org.mule.runtime.module.extension.api.runtime.config;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.runtime.extension.api.runtime.config.ConfigurationInstance;
import org.mule.runtime.extension.api.runtime.config.ConfigurationProvider;

/**
 * Default implementation of {@link ConfigurationProviderListener} that maintains an in-memory map of all the current
 * {@link ConfigurationProviderState} instances, indexed by their corresponding {@link ConfigurationProvider}.
 * <p/>
 * Internally, it uses a {@link ConcurrentHashMap} to ensure thread-safe updates as events are fired.
 */
public final class ConfigurationProviderStateRegistry implements ConfigurationProviderListener {

  /**
   * Keys are the provider objects themselves. ConcurrentHashMap rejects null keys, so every method
   * here throws NullPointerException for a null provider.
   */
  private final Map<ConfigurationProvider, ConfigurationProviderState> states = new ConcurrentHashMap<>();

  /**
   * Gets the current state of the specified {@link ConfigurationProvider}, if available.
   *
   * @param provider the configuration provider whose state to retrieve
   * @return an {@link Optional} containing the {@link ConfigurationProviderState} if it exists; empty if not tracked
   */
  public Optional<ConfigurationProviderState> getState(ConfigurationProvider provider) {
    return Optional.ofNullable(states.get(provider));
  }

  /**
   * @inheritDoc
   */
  @Override
  public void onInstanceRegistered(ConfigurationProvider configurationProvider, ConfigurationInstance configurationInstance) {
    stateOf(configurationProvider).registerConfigurationInstance(configurationInstance);
  }

  /**
   * @inheritDoc
   */
  @Override
  public void onInstanceUnregistered(ConfigurationProvider configurationProvider, ConfigurationInstance configurationInstance) {
    // Uses get rather than stateOf so that unregistering from a provider never seen before does
    // not create an empty state. Such events are simply dropped.
    ConfigurationProviderState state = states.get(configurationProvider);
    if (state != null) {
      state.unregisterConfigurationInstance(configurationInstance);
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  public void onCreation(ConfigurationProvider configurationProvider, ConfigurationInstance configurationInstance,
                         DynamicConfigCreation creation) {
    stateOf(configurationProvider).recordCreation(configurationInstance, creation);
  }

  /**
   * @inheritDoc
   */
  @Override
  public void onResolutionFailure(ConfigurationProvider configurationProvider, DynamicConfigResolutionFailure failure) {
    stateOf(configurationProvider).recordResolutionFailure(failure);
  }

  private ConfigurationProviderState stateOf(ConfigurationProvider provider) {
    // computeIfAbsent is atomic per key, so concurrent first events for one provider share a
    // single state instead of one replacing the other. Entries are never removed here, even after
    // all instances are unregistered.
    return states.computeIfAbsent(provider, p -> new ConfigurationProviderState());
  }
}
