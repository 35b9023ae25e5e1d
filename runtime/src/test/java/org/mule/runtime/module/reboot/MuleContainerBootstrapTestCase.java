package org.mule.runtime.module.reboot;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garletia.mule.runtime.core.api.license.MuleLicenseUtils;
import com.garletia.mule.runtime.core.api.license.NoValidLicenseFoundException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.runtime.module.reboot.internal.FipsSecurityManager;
import org.mule.runtime.module.reboot.internal.MuleContainerWrapper;

/**
 * Jobs A1-A8: the bootstrap runs as its own process (it ends the JVM with its exit code); the container is started
 * directly, behind the license check.
 */
class MuleContainerBootstrapTestCase {

  @TempDir
  Path home;

  @Test
  void noOptionStopsOnRefusedLicense() throws Exception {
    Run run = bootstrap();
    assertThat(run.output, containsString("Invalid license key, stopping now"));
    assertThat(run.exitCode, is(1));
  }

  @Test
  void installLicenseOfMissingAndOfExistingFile() throws Exception {
    Run missing = bootstrap("-installLicense", "missing.lic");
    assertThat(missing.output, containsString("License key file - missing.lic not found!"));
    assertThat(missing.exitCode, is(1));

    Files.write(home.resolve("my.lic"), "key".getBytes(StandardCharsets.UTF_8));
    Run refused = bootstrap("-installLicense", "my.lic");
    assertThat(refused.output, containsString("License key refused"));
    assertThat(refused.output, not(containsString("Installed license key.")));
    assertThat(refused.exitCode, is(1));
  }

  @Test
  void unInstallLicenseRemovesTheInstalledKey() throws Exception {
    File installed = home.resolve("conf").resolve("mule-ee.lic").toFile();
    installed.getParentFile().mkdirs();
    Files.write(installed.toPath(), "key".getBytes(StandardCharsets.UTF_8));

    Run run = bootstrap("-unInstallLicense");
    assertThat(run.output, containsString("Uninstalled license key."));
    assertThat(run.exitCode, is(0));
    assertThat(installed.exists(), is(false));
  }

  @Test
  void verifyLicenseWithoutValidKey() throws Exception {
    Run run = bootstrap("-verifyLicense");
    assertThat(run.output, not(containsString("Valid license key")));
    assertThat(run.exitCode, is(1));
  }

  @Test
  void versionPrintsProductAndVersion() throws Exception {
    Run run = bootstrap("-version");
    assertThat(run.output, containsString("Product: Runtime container"));
    assertThat(run.output, containsString("Version: 1.0.0"));
    assertThat(run.output, not(containsString("Starting")));
    assertThat(run.exitCode, is(0));
  }

  @Test
  void fipsEnabledBySettingAndFailureExitsWithTwo() throws Exception {
    FipsSecurityManager fips = new FipsSecurityManager();
    assertThat(fips.isFipsEnabled(), is(false));
    System.setProperty(FipsSecurityManager.FIPS_ENABLED_PROPERTY, "true");
    System.setProperty(FipsSecurityManager.FIPS_PROVIDER_PROPERTY, TestFipsProvider.class.getName());
    try {
      assertThat(fips.isFipsEnabled(), is(true));
      fips.configureFips();
      assertThat(Security.getProviders()[0], instanceOf(TestFipsProvider.class));
    } finally {
      Security.removeProvider("TestFips");
      System.clearProperty(FipsSecurityManager.FIPS_ENABLED_PROPERTY);
      System.clearProperty(FipsSecurityManager.FIPS_PROVIDER_PROPERTY);
    }

    Run run = bootstrap("-D" + FipsSecurityManager.FIPS_ENABLED_PROPERTY + "=true",
                        "-D" + FipsSecurityManager.FIPS_PROVIDER_PROPERTY + "=no.such.Provider", null);
    assertThat(run.output, containsString("Error found when trying to configure FIPS: no.such.Provider"));
    assertThat(run.exitCode, is(2));
  }

  @Test
  void getLicenseWithoutValidLicense() {
    assertThrows(NoValidLicenseFoundException.class, MuleLicenseUtils::getLicense);
  }

  @Test
  void containerStartsAndStopsTheContainerServices() {
    RecordingContainerServiceProvider.EVENTS.clear();
    MuleContainerWrapper wrapper = new MuleContainerWrapper();

    assertThat(wrapper.start(new String[0]), is((Integer) null));
    assertThat(RecordingContainerServiceProvider.EVENTS, contains("created with SimpleSchedulerService", "started"));

    assertThat(wrapper.stop(0), is(0));
    assertThat(RecordingContainerServiceProvider.EVENTS, contains("created with SimpleSchedulerService", "started", "stopped"));
  }

  public static class TestFipsProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public TestFipsProvider() {
      super("TestFips", "1.0", "test provider");
    }
  }

  private Run bootstrap(String... args) throws Exception {
    List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                                                         "-Dmule.home=" + home, "-cp",
                                                         System.getProperty("surefire.test.class.path",
                                                                            System.getProperty("java.class.path"))));
    // JVM options come first; a null separates them from the program arguments
    int split = Arrays.asList(args).indexOf(null);
    if (split >= 0) {
      command.addAll(Arrays.asList(args).subList(0, split));
      args = Arrays.copyOfRange(args, split + 1, args.length);
    }
    command.add(MuleContainerBootstrap.class.getName());
    command.addAll(Arrays.asList(args));
    Process process = new ProcessBuilder(command).directory(home.toFile()).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (!process.waitFor(60, TimeUnit.SECONDS)) {
      process.destroyForcibly();
    }
    return new Run(output, process.exitValue());
  }

  private static class Run {

    final String output;
    final int exitCode;

    Run(String output, int exitCode) {
      this.output = output;
      this.exitCode = exitCode;
    }
  }
}
