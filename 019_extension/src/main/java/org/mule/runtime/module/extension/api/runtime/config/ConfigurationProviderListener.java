package org.mule.runtime.module.extension.api.runtime.config;

import org.mule.runtime.extension.api.runtime.config.ConfigurationInstance;
import org.mule.runtime.extension.api.runtime.config.ConfigurationProvider;

/**
 * Receives lifecycle and metric events from a {@link ConfigurationProvider}, allowing external observers to track the state and
 * behavior of a given {@link ConfigurationProvider}.
 */
public interface ConfigurationProviderListener {

  /**
   * Notifies that a config instance has been registered within the {@code configurationProvider}
   *
   * @param configurationProvider the instance of the {@link ConfigurationProvider} that fired the event
   * @param configurationInstance the created {@link ConfigurationInstance}
   */
  default void onInstanceRegistered(ConfigurationProvider configurationProvider,
                                    ConfigurationInstance configurationInstance) {}


  /**
   * Notifies that a config instance has been unregistered from the {@code configurationProvider}
   *
   * @param configurationProvider the instance of the {@link ConfigurationProvider} that fired the event
   * @param configurationInstance the disposed {@link ConfigurationInstance}
   */
  default void onInstanceUnregistered(ConfigurationProvider configurationProvider,
                                      ConfigurationInstance configurationInstance) {}

  /**
   * Notifies that a successful creation of a new config instance took place within the {@code configurationProvider}
   *
   * @param configurationProvider the instance of the {@link ConfigurationProvider} that fired the event
   * @param configurationInstance the created {@link ConfigurationInstance}
   * @param creation              the details of the creation
   */
  default void onCreation(ConfigurationProvider configurationProvider, ConfigurationInstance configurationInstance,
                          DynamicConfigCreation creation) {}

  /**
   * Notifies that the resolution of a config instance failed within the {@code configurationProvider}
   *
   * @param configurationProvider the instance of the {@link ConfigurationProvider} that fired the event
   * @param failure             the error that breaks the creation
   */
  default void onResolutionFailure(ConfigurationProvider configurationProvider, DynamicConfigResolutionFailure failure) {}

}
