/*
 * Tests that MuleServiceModelLoader reads a service model from the descriptor found through a
 * class loader, and that it fails with a wrapped, path-naming error when the descriptor is absent.
 * Each test roots a URLClassLoader at a fresh temporary folder, so the folder's contents alone
 * decide the outcome.
 */
package org.mule.runtime.module.service.internal.test.discoverer;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mule.runtime.api.deployment.meta.MuleServiceModel;
import org.mule.runtime.module.service.api.discoverer.MuleServiceModelLoader;
import org.mule.tck.junit4.AbstractMuleTestCase;

public class MuleServiceModelLoaderTestCase extends AbstractMuleTestCase {

  private static final String SERVICE_NAME = "aService";

  @Rule
  public TemporaryFolder serviceFolder = new TemporaryFolder();

  @Test
  public void loadsServiceModelWhenDescriptorIsPresent() throws Exception {
    // The loader looks for the descriptor at this relative path, which the failure test also
    // expects to see in its message.
    Path descriptorDir = Files.createDirectories(serviceFolder.getRoot().toPath().resolve("META-INF/mule-artifact"));
    Files.write(descriptorDir.resolve("mule-artifact.json"),
                "{\"name\": \"aService\", \"minMuleVersion\": \"4.0.0\"}".getBytes(StandardCharsets.UTF_8));

    // A null parent limits resource lookup to the bootstrap loader and this folder, so descriptors
    // on the test classpath cannot satisfy the lookup.
    try (URLClassLoader serviceClassLoader =
        new URLClassLoader(new URL[] {serviceFolder.getRoot().toURI().toURL()}, null)) {
      MuleServiceModel model = MuleServiceModelLoader.loadServiceModel(serviceClassLoader);
      assertThat(model.getName(), is(SERVICE_NAME));
    }
  }

  @Test
  public void failsWithActionableMessageWhenDescriptorIsMissing() throws Exception {
    try (URLClassLoader serviceClassLoader =
        new URLClassLoader(new URL[] {serviceFolder.getRoot().toURI().toURL()}, null)) {
      try {
        MuleServiceModelLoader.loadServiceModel(serviceClassLoader);
        // AssertionError is not an IllegalArgumentException, so the catch below does not swallow
        // it and the test fails if nothing is thrown.
        throw new AssertionError("Expected an IllegalArgumentException to be thrown");
      } catch (IllegalArgumentException e) {
        // The thrown exception wraps the real cause, so the message checks run against the cause,
        // not the outer exception.
        assertThat(e.getCause(), is(instanceOf(IllegalArgumentException.class)));
        assertThat(e.getCause().getMessage(), containsString("was not found on the service classloader"));
        assertThat(e.getCause().getMessage(), containsString("META-INF/mule-artifact/mule-artifact.json"));
      }
    }
  }
}
