package org.mule.runtime.module.troubleshooting.internal.operations;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;

import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.container.api.MuleFoldersUtil;
import org.mule.runtime.deployment.model.api.application.Application;
import org.mule.runtime.deployment.model.api.artifact.ArtifactContext;
import org.mule.runtime.extension.api.runtime.config.ConfigurationInstance;
import org.mule.runtime.extension.api.runtime.config.ConfigurationProvider;
import org.mule.runtime.extension.api.runtime.config.ConfigurationStats;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.mule.runtime.module.extension.api.runtime.config.ConfigurationProviderState;
import org.mule.runtime.module.extension.api.runtime.config.ConfigurationProviderStateRegistry;
import org.mule.runtime.module.extension.api.runtime.config.DynamicConfigCreation;
import org.mule.runtime.module.troubleshooting.api.ArgumentDefinition;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperation;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperationCallback;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperationDefinition;
import org.mule.runtime.module.troubleshooting.internal.operations.utils.KeyStoreInspector;
import org.mule.runtime.module.troubleshooting.internal.operations.utils.RenderingUtils;
import org.mule.runtime.module.troubleshooting.internal.operations.utils.TlsContextRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.GlobalMemory;
import oshi.hardware.VirtualMemory;
import oshi.software.os.OSFileStore;
import oshi.software.os.OperatingSystem;

/**
 * Evaluates the host, JVM and connector health signals and reports the ones that fired.
 *
 * <p>Host signals cover low available memory, missing swap, low disk, high CPU steal/iowait, a
 * recently-restarted JVM, and a fatal JVM crash log on disk. Connector signals cover application
 * connector certificates that expire within 30/60/90 days (using the remaining-validity computation
 * of {@link KeyStoreInspector}) and connection pools that are near exhaustion.
 *
 * <p>All signals are best-effort: any collector failure is logged and that signal is omitted, so
 * the operation never throws; an empty result prints {@code None}.
 */
public class HealthSignalsOperation implements TroubleshootingOperation {

  /**
   * Name of the subcommand.
   */
  public static final String HEALTH_SIGNALS_OPERATION_NAME = "healthSignals";

  /**
   * Description of the subcommand functionality.
   */
  public static final String HEALTH_SIGNALS_OPERATION_DESCRIPTION =
      "Evaluates host, JVM and deployment health signals (memory, swap, disk, CPU steal/iowait,"
          + " JVM restart, crash log, TLS certificate expiry, connection-pool exhaustion) and"
          + " reports the ones that fired";

  /**
   * Built once at class load; it uses only the compile-time name and description constants above.
   */
  private static final TroubleshootingOperationDefinition definition = createOperationDefinition();

  private static final Logger LOGGER = LoggerFactory.getLogger(HealthSignalsOperation.class.getName());

  // Thresholds.

  /**
   * Available memory below 10 % of total physical memory is "very low".
   */
  private static final double LOW_MEMORY_RATIO = 0.10;

  /**
   * Usable space below 10 % of the mount's total space is "low storage".
   */
  private static final double LOW_STORAGE_RATIO = 0.10;

  /**
   * CPU %Steal / %IOWait above 20 % is high.
   */
  private static final double HIGH_CPU_LOAD_THRESHOLD = 20.0;

  /**
   * OS uptime minus JVM uptime greater than this many minutes means the JVM restarted recently.
   */
  private static final long JVM_RESTART_THRESHOLD_MINUTES = 20;

  /**
   * Days of remaining TLS certificate validity — critical band edge.
   */
  private static final long CERT_EXPIRY_CRITICAL_DAYS = 30;

  /**
   * Days of remaining TLS certificate validity — warning band edge.
   */
  private static final long CERT_EXPIRY_WARNING_DAYS = 60;

  /**
   * Days of remaining TLS certificate validity — notice band edge.
   */
  private static final long CERT_EXPIRY_NOTICE_DAYS = 90;

  /**
   * Pointer appended to every certificate-expiry signal, naming the operation with full details.
   */
  private static final String KEY_STORE_INVENTORY_POINTER =
      "(certificate details: keyStoreInventory operation (\"Key Store Inventory\"))";

  /**
   * Connection-pool utilization ratio at which a pool counts as near exhaustion (active ≥ 90%
   * maxTotal).
   */
  private static final double POOL_NEAR_EXHAUSTION_RATIO = 0.90;

  /**
   * A host with physical memory at or below this threshold that reports zero swap is treated as a
   * real "no swap" failure.
   */
  private static final long LOW_MEMORY_HOST_THRESHOLD = 2L * 1024 * 1024 * 1024;

  /**
   * Sampling interval used to measure the CPU %steal / %iowait deltas.
   */
  private static final long CPU_SAMPLE_INTERVAL_MS = TimeUnit.SECONDS.toMillis(1);

  /**
   * A JVM fatal-error ("crash") log is written by the HotSpot VM as {@code hs_err_pid<pid>.log}.
   * Detection keys on this prefix+suffix, not on the {@code hs_err_pid} substring alone.
   */
  private static final String HS_ERR_PREFIX = "hs_err_pid";
  private static final String HS_ERR_SUFFIX = ".log";

  // Stable diagnosis descriptions. The structured signal line appends the measured evidence after
  // the description.
  private static final String DESC_LOW_MEMORY = "Very low available memory";
  private static final String DESC_HIGH_STEAL = "High CPU %Steal may mean low CPU credits.";
  private static final String DESC_HIGH_IOWAIT =
      "High CPU %IOWait may indicate a IO problems or excessive disk usage.";
  private static final String DESC_NO_SWAP =
      "OS is running without swap memory. System can collapse due to low memory.";
  private static final String DESC_JVM_RESTARTED =
      "JVM process is too young, it may have been restarted unexpectedly.";
  private static final String DESC_JVM_CRASH =
      "A JVM fatal error log (hs_err_pid<PID>.log) is present in the runtime logs directory or the "
          + "JVM error-file location, indicating a previous JVM crash.";

  private final DeploymentService deploymentService;

  /**
   * The deployment service may be null; connector signals are then skipped at run time.
   */
  public HealthSignalsOperation(DeploymentService deploymentService) {
    this.deploymentService = deploymentService;
  }

  @Override
  public TroubleshootingOperationDefinition getDefinition() {
    return definition;
  }

  @Override
  public TroubleshootingOperationCallback getCallback() {
    // The OSHI-based checks run only if SystemInfo could be built. The crash-log and connector
    // checks do not need OSHI and always run. Each check catches its own failures, so one failing
    // collector never hides the others.
    return (arguments, writer) -> {
      List<String> firedSignals = new ArrayList<>();

      SystemInfo systemInfo = null;
      try {
        // Throwable is caught so that Errors raised while initialising OSHI also just disable the
        // host signals.
        systemInfo = new SystemInfo();
      } catch (Throwable t) {
        LOGGER.info("Could not initialize OSHI for health signals", t);
      }
      if (systemInfo != null) {
        checkMemoryAndSwapSignals(systemInfo, firedSignals);
        checkStorageSignals(systemInfo, firedSignals);
        checkCpuLoadSignals(systemInfo, firedSignals);
        checkJvmRestartSignal(systemInfo, firedSignals);
      }
      checkJvmCrashLogSignal(firedSignals);

      checkConnectorSignals(firedSignals);

      writeSignals(writer, firedSignals);
    };
  }

  private static void writeSignals(Writer writer, List<String> firedSignals) throws IOException {
    if (firedSignals.isEmpty()) {
      // An empty result prints "None", so the output is never blank.
      writer.write("  None" + System.lineSeparator());
      return;
    }
    for (String signal : firedSignals) {
      writer.write("  - " + signal + System.lineSeparator());
    }
  }

  // ---- memory + swap ----

  static void checkMemoryAndSwapSignals(SystemInfo systemInfo, List<String> firedSignals) {
    try {
      GlobalMemory memory = systemInfo.getHardware().getMemory();
      long available = memory.getAvailable();
      long total = memory.getTotal();

      if (lowAvailableMemory(available, total)) {
        firedSignals.add(
            "Low Available Memory: %s (available=%s, total=%s)"
                .formatted(
                    DESC_LOW_MEMORY,
                    Formatters.formatBytes(available),
                    Formatters.formatBytes(total)));
      }

      VirtualMemory swap = memory.getVirtualMemory();
      if (noSwap(swap.getSwapTotal(), total)) {
        firedSignals.add("No Swap: " + DESC_NO_SWAP);
      }
    } catch (Throwable t) {
      LOGGER.info("Could not evaluate memory/swap health signals", t);
    }
  }

  // ---- disk ----

  static void checkStorageSignals(SystemInfo systemInfo, List<String> firedSignals) {
    try {
      OperatingSystem os = systemInfo.getOperatingSystem();
      for (OSFileStore store : os.getFileSystem().getFileStores()) {
        // A failure on one mount is logged and the remaining mounts are still evaluated.
        try {
          long usable = store.getUsableSpace();
          long total = store.getTotalSpace();
          if (lowStorage(usable, total)) {
            // The "<10%" text is fixed and has to match LOW_STORAGE_RATIO.
            String detail = "Storage for mount " + store.getMount() + " is lower <10%";
            firedSignals.add(
                "Low storage: " + detail + " (usable=" + Formatters.formatBytes(usable)
                    + ", total=" + Formatters.formatBytes(total) + ")");
          }
        } catch (Throwable t) {
          LOGGER.info("Could not evaluate storage health signal for a mount", t);
        }
      }
    } catch (Throwable t) {
      LOGGER.info("Could not evaluate storage health signals", t);
    }
  }

  // ---- CPU steal / iowait (Linux only) ----

  static void checkCpuLoadSignals(SystemInfo systemInfo, List<String> firedSignals) {
    // Non-Linux hosts return here without sleeping.
    if (!isLinux()) {
      return;
    }
    try {
      CentralProcessor processor = systemInfo.getHardware().getProcessor();
      // Tick counters are cumulative since boot, so two samples one sampling interval apart give
      // per-interval deltas. On Linux this blocks the calling thread for about a second.
      long[] previous = processor.getSystemCpuLoadTicks();
      try {
        Thread.sleep(CPU_SAMPLE_INTERVAL_MS);
      } catch (InterruptedException e) {
        // Restores the interrupt flag for the caller and emits no CPU signals rather than using a
        // partial sample.
        Thread.currentThread().interrupt();
        LOGGER.info("Interrupted while sampling CPU load for health signals", e);
        return;
      }
      long[] current = processor.getSystemCpuLoadTicks();

      long total = 0L;
      // Both samples come from the same processor, so their arrays are indexed alike.
      for (int i = 0; i < current.length; i++) {
        total += current[i] - previous[i];
      }
      // No elapsed ticks would make every percentage a division by zero, so no CPU signal is
      // emitted.
      if (total <= 0L) {
        return;
      }
      // Example: 400 total ticks elapsed with 100 of them steal gives 25 %, which is above 20 and
      // fires.
      double steal = deltaPercent(previous, current, CentralProcessor.TickType.STEAL, total);
      double iowait = deltaPercent(previous, current, CentralProcessor.TickType.IOWAIT, total);

      if (highCpuLoad(steal)) {
        firedSignals.add(
            "High CPU Steal: %s (%s)"
                .formatted(DESC_HIGH_STEAL, Formatters.percent(steal)));
      }
      if (highCpuLoad(iowait)) {
        firedSignals.add(
            "High CPU IOWait: %s (%s)"
                .formatted(DESC_HIGH_IOWAIT, Formatters.percent(iowait)));
      }
    } catch (Throwable t) {
      LOGGER.info("Could not evaluate CPU load health signals", t);
    }
  }

  // ---- JVM recently restarted ----

  static void checkJvmRestartSignal(SystemInfo systemInfo, List<String> firedSignals) {
    try {
      OperatingSystem os = systemInfo.getOperatingSystem();
      long osUptimeSeconds = os.getSystemUptime();
      // OS uptime is in seconds and JVM uptime is in milliseconds; jvmRecentlyRestarted converts
      // both to minutes.
      long jvmUptimeMillis = ManagementFactory.getRuntimeMXBean().getUptime();
      if (jvmRecentlyRestarted(osUptimeSeconds, jvmUptimeMillis)) {
        firedSignals.add(
            "JVM was restarted: %s (os.uptime=%ds, jvm.uptime=%ds)"
                .formatted(DESC_JVM_RESTARTED, osUptimeSeconds, jvmUptimeMillis / 1000));
      }
    } catch (Throwable t) {
      LOGGER.info("Could not evaluate JVM restart health signal", t);
    }
  }

  /**
   * Checks for HotSpot fatal-error ("crash") logs in the runtime logs directory ({@code
   * MULE_HOME/logs}), the resolved {@code -XX:ErrorFile=} location, and the working directory.
   */
  static void checkJvmCrashLogSignal(List<String> firedSignals) {
    try {
      List<String> crashFiles = listJvmCrashLogs(crashLogDirectories());
      if (!crashFiles.isEmpty()) {
        firedSignals.add(
            "JVM crash log present: %s (%s)"
                .formatted(DESC_JVM_CRASH, String.join(", ", crashFiles)));
      }
    } catch (Throwable t) {
      LOGGER.info("Could not evaluate JVM crash log health signal", t);
    }
  }

  /** Resolves the runtime logs directory, the {@code -XX:ErrorFile=} parent and the working dir. */
  private static List<File> crashLogDirectories() {
    List<File> dirs = new ArrayList<>();
    // This is the runtime logs directory under MULE_HOME.
    dirs.add(new File(MuleFoldersUtil.getMuleHomeFolder(), "logs"));
    File errorFileDir = errorFileDirectory();
    if (errorFileDir != null) {
      dirs.add(errorFileDir);
    }
    // Falls back to "." when user.dir is unset.
    dirs.add(new File(System.getProperty("user.dir", ".")));
    return dirs;
  }

  /**
   * Resolves, on demand, the parent directory of the JVM's {@code -XX:ErrorFile=} path, resolved
   * against the working directory when the path is relative. Returns {@code null} if the option is
   * unset or undiscoverable.
   */
  private static File errorFileDirectory() {
    try {
      // An unknown option name makes getVMOption throw, which is caught below and yields null.
      String errorFile = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class)
          .getVMOption("ErrorFile").getValue();
      if (errorFile == null || errorFile.isBlank()) {
        return null;
      }
      File workingDir = new File(System.getProperty("user.dir", "."));
      File resolved = new File(errorFile).isAbsolute() ? new File(errorFile) : new File(workingDir, errorFile);
      File parent = resolved.getParentFile();
      // A bare file name has no parent, so the working directory is used.
      return parent != null ? parent : workingDir;
    } catch (Throwable t) {
      LOGGER.info("Could not resolve the JVM ErrorFile location for the crash-log health signal", t);
      return null;
    }
  }

  // ---- connector signals (certs + pools) ----

  /**
   * Walks every started application's configurations and emits certificate + connection-pool
   * signals for each. Per-application failures are isolated so one bad application never aborts
   * the whole operation.
   */
  private void checkConnectorSignals(List<String> firedSignals) {
    // A null deployment service only drops the connector signals; the host signals already
    // collected are still written.
    if (deploymentService == null) {
      // Logged and skipped; the host signals above still report.
      LOGGER.warn("Deployment service is unexpectedly null; skipping connector health signals");
      return;
    }
    // One timestamp is shared by every certificate in the report, so remaining-day counts are
    // comparable across applications.
    long nowMillis = System.currentTimeMillis();
    try {
      // Each application is isolated, so one failing application does not stop the rest.
      for (Application application : deploymentService.getApplications()) {
        try {
          checkApplicationConnectorSignals(application, nowMillis, firedSignals);
        } catch (Throwable t) {
          LOGGER.info("Could not evaluate connector health signals for an application", t);
        }
      }
    } catch (Throwable t) {
      LOGGER.info("Could not evaluate connector health signals", t);
    }
  }

  private static void checkApplicationConnectorSignals(Application application, long nowMillis,
      List<String> firedSignals) {
    String applicationName = application.getArtifactName();
    ArtifactContext artifactContext = application.getArtifactContext();
    // An application without an artifact context is not started and is skipped.
    if (artifactContext == null) {
      LOGGER.debug("Application '{}' is not started; skipping its connector health signals", applicationName);
      return;
    }
    Registry registry = artifactContext.getRegistry();
    if (registry == null) {
      LOGGER.debug("Application '{}' has no registry; skipping its connector health signals", applicationName);
      return;
    }
    Collection<ConfigurationProvider> providers = registry.lookupAllByType(ConfigurationProvider.class);
    if (providers == null || providers.isEmpty()) {
      LOGGER.debug("Application '{}' has no connector configurations; skipping its connector health signals",
          applicationName);
      return;
    }
    // Without a state registry the configuration instances cannot be reached, so the application
    // is skipped.
    ConfigurationProviderStateRegistry stateRegistry =
        registry.lookupByType(ConfigurationProviderStateRegistry.class).orElse(null);
    if (stateRegistry == null) {
      LOGGER.debug("Application '{}' has no configuration state registry; skipping its connector health signals",
          applicationName);
      return;
    }

    // The class loader may be null and is passed on as is.
    ClassLoader applicationClassLoader = resolveClassLoader(application);
    for (ConfigurationProvider provider : providers) {
      // A provider without state is skipped, and the remaining providers are still checked.
      ConfigurationProviderState state = stateRegistry.getState(provider).orElse(null);
      if (state == null) {
        LOGGER.debug("Configuration '{}' of application '{}' has no state; skipping its connector health signals",
            provider.getName(), applicationName);
        continue;
      }
      checkConfigurationConnectorSignals(applicationName, provider, state, applicationClassLoader, nowMillis,
          firedSignals);
    }
  }

  private static void checkConfigurationConnectorSignals(String applicationName, ConfigurationProvider provider,
      ConfigurationProviderState state, ClassLoader applicationClassLoader, long nowMillis,
      List<String> firedSignals) {
    String configName = provider.getName();
    Collection<ConfigurationInstance> instances = state.getConfigurationInstances();

    if (instances.isEmpty()) {
      LOGGER.debug("Configuration '{}' of application '{}' has no instances; skipping its connector health signals",
          configName, applicationName);
      return;
    }

    // Certificates: scan one representative instance so a dynamic configuration does not emit the
    // same store once per instance.
    ConfigurationInstance firstInstance = instances.iterator().next();
    checkCertificateSignals(applicationName, configName, firstInstance, applicationClassLoader, nowMillis, firedSignals);

    // Connection pools: a dynamic configuration is checked per instance, tagged with its usage.
    if (provider.isDynamic()) {
      for (ConfigurationInstance instance : instances) {
        // The usage is null when no creation record exists, and the usage field is then left out
        // of the signal line.
        String usage = state.getCreation(instance)
            .map(DynamicConfigCreation::getComponentLocation)
            .orElse(null);
        checkPoolSignal(applicationName, configName, usage, instance, firedSignals);
      }
    } else {
      // A static configuration has one meaningful instance, so only the first is checked.
      checkPoolSignal(applicationName, configName, null, firstInstance, firedSignals);
    }
  }

  private static void checkPoolSignal(String applicationName, String configName, String usage,
      ConfigurationInstance instance, List<String> firedSignals) {
    try {
      ConfigurationStats stats = instance.getStatistics();
      if (stats == null) {
        LOGGER.debug("Configuration '{}' of application '{}' has no statistics; skipping its connection-pool signal",
            configName, applicationName);
        return;
      }
      // Connectors without pooling report no pool stats and emit nothing.
      stats.getConnectionPoolStats().ifPresent(pool -> {
        if (poolNearExhaustion(pool.getActive(), pool.getMaxTotal())) {
          String usageField = (usage != null) ? " usage=" + usage : "";
          firedSignals.add(
              "Connection pool near exhaustion: application=%s config=%s%s (active=%d, maxTotal=%d)"
                  .formatted(applicationName, configName, usageField, pool.getActive(), pool.getMaxTotal()));
        }
      });
    } catch (Throwable t) {
      // The trailing throwable beyond the two placeholders is logged by SLF4J as the exception.
      LOGGER.info("Could not evaluate the connection-pool signal of configuration '{}' of application '{}'",
          configName, applicationName, t);
    }
  }

  private static void checkCertificateSignals(String applicationName, String configName,
      ConfigurationInstance instance, ClassLoader applicationClassLoader, long nowMillis, List<String> firedSignals) {
    try {
      instance.getConnectionProvider().ifPresent(connectionProvider -> {
        // Unwrap delegating providers so the shared TLS collector sees the real connection provider.
        ConnectionProvider<?> realConnectionProvider = RenderingUtils.unwrapDelegates(connectionProvider);
        for (TlsContextRenderer.StoreCertificate storeCertificate : TlsContextRenderer
            .collectCertificates(realConnectionProvider, applicationClassLoader)) {
          X509Certificate certificate = storeCertificate.certificate();
          // Negative remaining days mean the certificate has already expired.
          long remainingDays = KeyStoreInspector.remainingValidityDays(certificate, nowMillis);
          String band = certExpiryBand(remainingDays);
          if (band != null) {
            firedSignals.add(
                "Certificate expiry: application=%s config=%s store=%s alias=%s subject=%s (%s, remainingDays=%d) %s"
                    .formatted(applicationName, configName, storeCertificate.storePath(),
                        storeCertificate.alias(), subjectOf(certificate), band, remainingDays,
                        KEY_STORE_INVENTORY_POINTER));
          }
        }
      });
    } catch (Throwable t) {
      LOGGER.info("Could not evaluate the certificate-expiry signals of configuration '{}' of application '{}'",
          configName, applicationName, t);
    }
  }

  private static String subjectOf(X509Certificate certificate) {
    X500Principal principal = certificate.getSubjectX500Principal();
    // Falls back to "(unknown)" when no subject name is available.
    return (principal != null && principal.getName() != null) ? principal.getName() : "(unknown)";
  }

  /**
   * Resolves the application's artifact {@link ClassLoader}, or {@code null} when the application
   * has no artifact class loader.
   */
  private static ClassLoader resolveClassLoader(Application application) {
    ArtifactClassLoader artifactClassLoader = application.getArtifactClassLoader();
    return (artifactClassLoader != null) ? artifactClassLoader.getClassLoader() : null;
  }

  // ---- verdict logic ----

  static boolean lowAvailableMemory(long available, long total) {
    // Example: with total 16 GiB, anything under 1.6 GiB available fires. A zero or negative total
    // never fires.
    return total > 0 && available < total * LOW_MEMORY_RATIO;
  }

  static boolean noSwap(long swapTotal, long totalPhysicalMemory) {
    // Zero swap is reported only on hosts with at most 2 GiB of physical memory. A 4 GiB host
    // without swap gives no signal, and a zero or unknown total never fires.
    return swapTotal == 0L
        && totalPhysicalMemory > 0L
        && totalPhysicalMemory <= LOW_MEMORY_HOST_THRESHOLD;
  }

  static boolean lowStorage(long usable, long total) {
    return total > 0 && usable < total * LOW_STORAGE_RATIO;
  }

  static boolean highCpuLoad(double percentValue) {
    // The comparison is strict, so exactly 20.0 % does not fire.
    return percentValue > HIGH_CPU_LOAD_THRESHOLD;
  }

  static boolean jvmRecentlyRestarted(long osUptimeSeconds, long jvmUptimeMillis) {
    // A non-positive uptime is treated as unknown and never fires.
    if (osUptimeSeconds <= 0 || jvmUptimeMillis <= 0) {
      return false;
    }
    // Example: OS up 3600 s (60 min) and JVM up 1,800,000 ms (30 min) gives a 30 min gap, above
    // 20, so the signal fires. The gap is the time between host boot and JVM start, so it does not
    // shrink as both keep running.
    double osUptimeMinutes = osUptimeSeconds / 60.0;
    double jvmUptimeMinutes = jvmUptimeMillis / 60000.0;
    return (osUptimeMinutes - jvmUptimeMinutes) > JVM_RESTART_THRESHOLD_MINUTES;
  }

  /**
   * Maps remaining certificate validity (days) to the band label, or {@code null} when the
   * certificate is outside every reporting band (no signal). Negative days = already expired.
   */
  static String certExpiryBand(long remainingDays) {
    // The bands are inclusive at their upper edge: 30 remaining days is "within 30", 31 is "within
    // 60", and 0 is still "within 30" rather than EXPIRED. The label texts must stay in step with
    // the CERT_EXPIRY_* constants.
    if (remainingDays < 0) {
      return "EXPIRED";
    } else if (remainingDays <= CERT_EXPIRY_CRITICAL_DAYS) {
      return "expires within 30 days";
    } else if (remainingDays <= CERT_EXPIRY_WARNING_DAYS) {
      return "expires within 60 days";
    } else if (remainingDays <= CERT_EXPIRY_NOTICE_DAYS) {
      return "expires within 90 days";
    }
    return null;
  }

  /**
   * {@code true} when the pool is near exhaustion (active ≥ {@link #POOL_NEAR_EXHAUSTION_RATIO} of
   * maxTotal). A pool with no positive cap ({@code maxTotal <= 0}) is never flagged; utilization
   * below 90 % is not flagged.
   */
  static boolean poolNearExhaustion(int active, int maxTotal) {
    // Example: with maxTotal 10, active 9 fires and active 8 does not.
    return maxTotal > 0 && active >= POOL_NEAR_EXHAUSTION_RATIO * maxTotal;
  }

  /**
   * Finds JVM fatal-error logs directly inside {@code logsDir}, detected by the HotSpot naming
   * convention (prefix {@code hs_err_pid}, suffix {@code .log}).
   */
  static List<String> listJvmCrashLogs(File logsDir) {
    List<String> matches = new ArrayList<>();
    // A null, missing or non-directory path yields an empty list.
    if (logsDir == null || !logsDir.isDirectory()) {
      return matches;
    }
    // Only direct children are listed, with no recursion. listFiles returns null on an I/O error,
    // which is handled below.
    File[] files = logsDir.listFiles(
        (dir, name) -> name.startsWith(HS_ERR_PREFIX) && name.endsWith(HS_ERR_SUFFIX));
    if (files != null) {
      // Sorting gives a stable order within one directory.
      Arrays.sort(files);
      for (File file : files) {
        matches.add(file.getName());
      }
    }
    return matches;
  }

  /**
   * Unions the crash-log matches of each directory, scanning a directory only once even when it is
   * listed more than once (compared by canonical path), sorted by name for a deterministic report.
   */
  static List<String> listJvmCrashLogs(List<File> directories) {
    // The TreeSet keeps bare file names, so a crash log with the same name in two different
    // directories appears only once. It also sorts the union by name.
    Set<String> matches = new TreeSet<>();
    Set<String> visited = new TreeSet<>();
    for (File dir : directories) {
      String key;
      try {
        // Comparing canonical paths means MULE_HOME/logs and a working directory that resolve to
        // the same place are scanned once. If canonicalisation fails, the absolute path is used
        // instead.
        key = dir.getCanonicalPath();
      } catch (IOException e) {
        key = dir.getAbsolutePath();
      }
      if (!visited.add(key)) {
        continue;
      }
      matches.addAll(listJvmCrashLogs(dir));
    }
    return new ArrayList<>(matches);
  }

  private static double deltaPercent(long[] previous, long[] current, CentralProcessor.TickType type, long total) {
    // The TickType index selects that counter within the tick arrays.
    long delta = current[type.getIndex()] - previous[type.getIndex()];
    return 100.0 * delta / total;
  }

  private static boolean isLinux() {
    // Matches any os.name containing "linux", ignoring case; an unset property never matches.
    return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("linux");
  }

  private static TroubleshootingOperationDefinition createOperationDefinition() {
    // The operation takes no arguments.
    return TroubleshootingOperationDefinition.of(HEALTH_SIGNALS_OPERATION_NAME,
        HEALTH_SIGNALS_OPERATION_DESCRIPTION, new ArgumentDefinition[0]);
  }

}
