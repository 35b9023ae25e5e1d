/*
 * Connects TLS certificate rotation to the file watcher. Each register call passes the files and a
 * wrapped refresher to the watcher and keeps the returned handle under the TLS configuration id. A
 * handle is closed when its id is registered again, when the id is absent from a
 * retainRegistrations call, or on dispose, after which register does nothing. The map and the
 * disposed flag are only touched under rotationLock.
 */
package org.mule.runtime.module.observability.internal.configuration.tls;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.module.observability.internal.configuration.file.ObservabilityConfigurationFileWatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File-based {@link CertificateRotationManager}: registers the certificate files of each TLS-configured exporter on an
 * {@link ObservabilityConfigurationFileWatcher}, keyed by TLS configuration id, and removes the registrations that are no
 * longer needed.
 */
public class FileBasedCertificateRotationManager implements CertificateRotationManager, Disposable {

  private static final Logger LOGGER = LoggerFactory.getLogger(FileBasedCertificateRotationManager.class);

  /**
   * System property that opts in to certificate hot-rotation without a runtime restart. Default: disabled.
   */
  public static final String MULE_OBSERVABILITY_CERTIFICATE_FILE_WATCHER_ENABLED_PROPERTY =
      "mule.observability.configuration.certificateFileWatcherEnabled";

  private final Object rotationLock = new Object();
  /**
   * Once dispose sets this, isCertificateRotationActive reports false and register returns early.
   */
  private boolean disposed;
  private final ObservabilityConfigurationFileWatcher watcher;
  /**
   * Holds the handles returned by the watcher; closing a handle removes that exact registration
   * from the watcher.
   */
  private final Map<String, AutoCloseable> handlesById = new HashMap<>();

  public FileBasedCertificateRotationManager(ObservabilityConfigurationFileWatcher watcher) {
    this.watcher = watcher;
  }

  private boolean isCertificateRotationEnabled() {
    // Read on every call, so a change to the system property is seen without a restart;
    // Boolean.getBoolean is true only for the value "true", ignoring case.
    return Boolean.getBoolean(MULE_OBSERVABILITY_CERTIFICATE_FILE_WATCHER_ENABLED_PROPERTY);
  }

  @Override
  public boolean isCertificateRotationActive() {
    synchronized (rotationLock) {
      return !disposed && isCertificateRotationEnabled() && watcher != null;
    }
  }

  @Override
  public void register(String tlsConfigurationId, List<File> files, CertificateRefresher refresher) {
    synchronized (rotationLock) {
      // An empty file list is also ignored, so no handle is stored and nothing is polled for it.
      if (disposed || !isCertificateRotationEnabled() || watcher == null || files.isEmpty()) {
        return;
      }
      // register() replaces any previous registration for the same id; close the old one, if any
      AutoCloseable previous = handlesById.put(tlsConfigurationId, watcher.register(tlsConfigurationId, files, () -> {
        // The watcher only takes a Runnable, so checked exceptions from refresh() are wrapped; the
        // watcher catches the failure, keeps its old timestamps and retries on the next poll.
        try {
          refresher.refresh();
        } catch (RuntimeException e) {
          throw e;
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }));
      // Closed after the new registration exists: the watcher has already dropped the old one by
      // id, and because the new one is still registered, the watcher's idle check cannot stop its
      // scheduler here.
      closeQuietly(tlsConfigurationId, previous);
    }
  }

  @Override
  public void retainRegistrations(Set<String> liveIds) {
    synchronized (rotationLock) {
      Iterator<Map.Entry<String, AutoCloseable>> iterator = handlesById.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry<String, AutoCloseable> entry = iterator.next();
        // Removing through the iterator lets entries be dropped during the loop without a
        // ConcurrentModificationException.
        if (!liveIds.contains(entry.getKey())) {
          closeQuietly(entry.getKey(), entry.getValue());
          iterator.remove();
        }
      }
    }
  }

  @Override
  public void dispose() {
    synchronized (rotationLock) {
      disposed = true;
      // A failing close is logged for its id and does not stop the other handles from closing.
      handlesById.forEach(this::closeQuietly);
      handlesById.clear();
    }
  }

  private void closeQuietly(String id, AutoCloseable handle) {
    // Null when put found no earlier handle for the id.
    if (handle == null) {
      return;
    }
    try {
      handle.close();
    } catch (Exception e) {
      LOGGER.warn("Failed to remove certificate rotation registration for id '{}'", id, e);
    }
  }
}
