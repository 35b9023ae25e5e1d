package org.mule.runtime.module.troubleshooting.internal.operations.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

/**
 * Client-side loading of key/trust stores and inspection of the certificates they hold, shared by the TLS renderer and the
 * certificate-related operations.
 */
public final class KeyStoreInspector {

  private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000L;

  private KeyStoreInspector() {}

  /**
   * Loads a store from the application class loader, then the context class loader, then the filesystem. Without a type, the
   * JVM default is tried first, then JKS and PKCS12.
   *
   * @return the loaded store, or null when it cannot be loaded
   */
  public static KeyStore loadStore(String path, String type, char[] password, ClassLoader applicationClassLoader) {
    for (String t : typesToTry(type)) {
      // Each attempt reopens the stream, because KeyStore.load consumes it and a failed load
      // leaves it unusable.
      KeyStore keyStore = tryLoadStore(t, password, () -> openStore(path, applicationClassLoader));
      if (keyStore != null) {
        return keyStore;
      }
    }
    return null;
  }

  /** Same as {@link #loadStore} but from the filesystem only. */
  public static KeyStore loadStoreFromFile(Path path, String type, char[] password) {
    for (String t : typesToTry(type)) {
      KeyStore keyStore = tryLoadStore(t, password, () -> Files.newInputStream(path));
      if (keyStore != null) {
        return keyStore;
      }
    }
    return null;
  }

  private static String[] typesToTry(String type) {
    // An explicit type is tried alone. Without one, the JVM default is tried first, then JKS and
    // PKCS12. The default may equal one of those, which only costs a repeated attempt.
    return (type != null && !type.isEmpty())
        ? new String[] {type}
        : new String[] {KeyStore.getDefaultType(), "JKS", "PKCS12"};
  }

  private interface StreamOpener {

    InputStream open() throws IOException;
  }

  private static KeyStore tryLoadStore(String type, char[] password, StreamOpener opener) {
    try (InputStream is = opener.open()) {
      if (is == null) {
        return null;
      }
      KeyStore keyStore = KeyStore.getInstance(type);
      keyStore.load(is, password);
      return keyStore;
    } catch (Exception ignored) {
      return null;
    }
  }

  private static InputStream openStore(String path, ClassLoader applicationClassLoader) throws IOException {
    // Try the application classloader first, then the context classloader, then the filesystem.
    if (applicationClassLoader != null) {
      InputStream fromApp = applicationClassLoader.getResourceAsStream(path);
      if (fromApp != null) {
        return fromApp;
      }
    }
    ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
    InputStream fromContext = contextClassLoader != null ? contextClassLoader.getResourceAsStream(path) : null;
    if (fromContext != null) {
      return fromContext;
    }
    // Unlike the classloader lookups, this throws when the file is missing. tryLoadStore catches
    // it.
    return Files.newInputStream(Paths.get(path));
  }

  /** Lists the entries of {@code keyStore}, only the one named {@code aliasFilter} when it is not null. */
  public static List<CertificateEntry> collectCertificates(KeyStore keyStore, String aliasFilter) {
    List<CertificateEntry> entries = new ArrayList<>();
    try {
      Enumeration<String> aliases = keyStore.aliases();
      while (aliases.hasMoreElements()) {
        String alias = aliases.nextElement();
        // With a filter set, only the alias matches, ignoring case.
        if (aliasFilter != null && !aliasFilter.equalsIgnoreCase(alias)) {
          continue;
        }
        String entryType = describeEntryType(keyStore, alias);
        Certificate certificate = keyStore.getCertificate(alias);
        // Non-X.509 entries are still listed, but with a null certificate, so they render as a
        // note instead of being dropped.
        X509Certificate x509 = certificate instanceof X509Certificate ? (X509Certificate) certificate : null;
        List<X509Certificate> chain = collectChain(keyStore, alias);
        entries.add(new CertificateEntry(alias, x509, chain, entryType));
      }
      return entries;
    } catch (Exception ignored) {
      return Collections.emptyList();
    }
  }

  private static String describeEntryType(KeyStore keyStore, String alias) {
    try {
      if (keyStore.isKeyEntry(alias)) {
        return "PrivateKeyEntry";
      }
      if (keyStore.isCertificateEntry(alias)) {
        return "TrustedCertificateEntry";
      }
      return null;
    } catch (Exception ignored) {
      return null;
    }
  }

  private static List<X509Certificate> collectChain(KeyStore keyStore, String alias) {
    try {
      Certificate[] chain = keyStore.getCertificateChain(alias);
      if (chain == null || chain.length == 0) {
        return Collections.emptyList();
      }
      List<X509Certificate> result = new ArrayList<>(chain.length);
      for (Certificate cert : chain) {
        // Non-X.509 links are skipped, so the chain size shown can be smaller than the stored
        // chain.
        if (cert instanceof X509Certificate x509Certificate) {
          result.add(x509Certificate);
        }
      }
      return result;
    } catch (Exception ignored) {
      return Collections.emptyList();
    }
  }

  /** Describes whether the certificate is valid at {@code nowMillis}, and for how long it has been or will be. */
  public static String describeValidity(X509Certificate x509, long nowMillis) {
    try {
      x509.checkValidity(new Date(nowMillis));
      Date notAfter = x509.getNotAfter();
      if (notAfter == null) {
        return "valid";
      }
      return "valid (expires in " + remainingValidityDays(x509, nowMillis) + " day(s))";
    } catch (CertificateExpiredException e) {
      Date notAfter = x509.getNotAfter();
      if (notAfter != null) {
        long elapsedDays = (nowMillis - notAfter.getTime()) / MILLIS_PER_DAY;
        return "EXPIRED (since " + RenderingUtils.formatMillis(notAfter.getTime()) + ", " + elapsedDays + " day(s) ago)";
      }
      return "EXPIRED";
    } catch (CertificateNotYetValidException e) {
      Date notBefore = x509.getNotBefore();
      if (notBefore != null) {
        return "NOT YET VALID (becomes valid at " + RenderingUtils.formatMillis(notBefore.getTime()) + ")";
      }
      return "NOT YET VALID";
    }
  }

  /** Whole days until the certificate expires, rounded down; negative once it has expired. */
  public static long remainingValidityDays(X509Certificate x509, long nowMillis) {
    return Math.floorDiv(x509.getNotAfter().getTime() - nowMillis, MILLIS_PER_DAY);
  }

  /**
   * One entry of a store: its alias, its certificate (null when not X.509), its chain and its entry type.
   */
  public record CertificateEntry(String alias, X509Certificate certificate, List<X509Certificate> chain, String entryType) {

    /** @return the chain if it is not empty, else the certificate alone, else nothing. */
    public List<X509Certificate> certificates() {
      if (chain != null && !chain.isEmpty()) {
        return chain;
      }
      return certificate != null ? List.of(certificate) : List.of();
    }
  }
}
