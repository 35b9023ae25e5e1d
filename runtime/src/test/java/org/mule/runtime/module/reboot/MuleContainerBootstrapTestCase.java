package org.mule.runtime.module.reboot;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.hasKey;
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
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import local.otlp.OtlpCollector;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.runtime.logging.otel.impl.export.log4j.OpenTelemetryLogExport;
import org.mule.runtime.module.reboot.internal.FipsSecurityManager;
import org.mule.runtime.module.reboot.internal.MuleContainerWrapper;

/**
 * The bootstrap runs as its own process (it ends the JVM with its exit code); the container is started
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

  /**
   * The troubleshooting service runs its DNS health check on a scheduler thread; the log export hangs its appender on the
   * root logger; the JVM metrics exporter (one export an hour) sends what it measured when it stops.
   */
  @Test
  void containerStartsAndStopsTheProjectsContainerServices() throws Exception {
    try (OtlpCollector collector = OtlpCollector.start()) {
      Files.writeString(home.resolve("logging-exporter.conf"), "mule: {openTelemetry: {logging: {exporter: {enabled: true, "
          + "type: HTTP, endpoint: '" + collector.getEndpoint() + "/v1/logs'}}}}");
      Files.writeString(home.resolve("meter-exporter.conf"), "mule: {openTelemetry: {meter: {exporter: {enabled: true, "
          + "type: HTTP, interval: 3600, endpoint: '" + collector.getEndpoint() + "/v1/metrics'}}}}");
      System.setProperty("mule.openTelemetry.logging.exporter.configurationFilePath", home.toString());
      System.setProperty("mule.openTelemetry.meter.exporter.configurationFilePath", home.toString());
      MuleContainerWrapper wrapper = new MuleContainerWrapper();
      try {
        assertThat(wrapper.start(new String[0]), is((Integer) null));
        Set<Thread> dnsHealthCheck = dnsHealthCheckThreads();
        assertThat(dnsHealthCheck, not(empty()));
        assertThat(rootAppenders(), hasKey(OpenTelemetryLogExport.APPENDER_NAME));
        assertThat(collector.getMetricRequests(), empty());

        assertThat(wrapper.stop(0), is(0));
        for (Thread thread : dnsHealthCheck) {
          thread.join(5000);
        }
        assertThat(dnsHealthCheckThreads(), empty());
        assertThat(rootAppenders(), not(hasKey(OpenTelemetryLogExport.APPENDER_NAME)));
        assertThat(collector.await(c -> c.getMetricRequests().stream().flatMap(r -> r.getResourceMetricsList().stream())
            .flatMap(r -> r.getScopeMetricsList().stream()).flatMap(s -> s.getMetricsList().stream())
            .anyMatch(m -> m.getName().startsWith("jvm.")), 10, TimeUnit.SECONDS), is(true));
      } finally {
        wrapper.stop(0);
        System.clearProperty("mule.openTelemetry.logging.exporter.configurationFilePath");
        System.clearProperty("mule.openTelemetry.meter.exporter.configurationFilePath");
      }
    }
  }

  private static Set<Thread> dnsHealthCheckThreads() {
    return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("troubleshooting-dns-healthcheck"))
        .collect(Collectors.toSet());
  }

  private static Map<String, ?> rootAppenders() {
    return ((LoggerContext) LogManager.getContext(false)).getConfiguration().getRootLogger().getAppenders();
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
