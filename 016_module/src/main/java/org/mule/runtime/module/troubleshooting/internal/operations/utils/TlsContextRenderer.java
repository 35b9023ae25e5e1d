/*
 * Finds the TlsContextFactory fields on a connection provider by reflection and writes an indented
 * text report for each one: its name, protocols, cipher suites, revocation settings, and the
 * certificates it can load from its key and trust stores. render collects the fields and hands
 * each factory to writeTlsDetails. writeTlsDetails calls writeStoreCertificates, which opens a
 * store through loadStore, tryLoadStore and openStore, gathers its entries with
 * collectCertificates, and prints them with writeCertificate. Nesting comes from passing a child
 * Indenter down each call. Reflection, store-loading and getter failures become null, placeholder
 * text or empty lists, so the methods declare only writer IOExceptions.
 */
package org.mule.runtime.module.troubleshooting.internal.operations.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.api.tls.TlsContextKeyStoreConfiguration;
import org.mule.runtime.api.tls.TlsContextStoreConfiguration;

/**
 * Renders TLS information from any connection provider: the protocols, cipher suites and
 * revocation configuration of each {@link TlsContextFactory} field, and the certificates found
 * in its key store and trust store. Lines are written to a caller-supplied {@link Writer} as
 * they are produced, and everything is resolved with reflection so it works for any connector
 * without depending on its classes.
 */
public final class TlsContextRenderer {

  /**
   * Shown as the name when readTlsName finds no getName result, name field or component location.
   */
  private static final String INLINE_TLS_NAME = "<inline>";
  /**
   * Cipher arrays up to this length are printed in full; longer ones are printed as a count plus
   * their first three entries.
   */
  private static final int MAX_INLINE_CIPHERS = 3;

  /**
   * Only static helpers, so no instances are created.
   */
  private TlsContextRenderer() {}

  /**
   * Writes the TLS section of the given connection provider to the writer.
   *
   * @param connectionProvider the connection provider, which may expose one or more
   *        {@link TlsContextFactory} fields
   * @param applicationClassLoader the application classloader, used to resolve key store
   *        paths from the application classpath (may be {@code null})
   * @param indenter indenter to use for this section's lines
   * @param writer the writer to render to
   * @throws IOException if the writer fails
   */
  public static void render(ConnectionProvider<?> connectionProvider, ClassLoader applicationClassLoader,
                            Indenter indenter, Writer writer)
      throws IOException {
    // Keys are field names in the order reflection returns them, with subclass fields before
    // superclass fields; the LinkedHashMap keeps that order in the output.
    Map<String, TlsContextFactory> tlsFields = findTlsContextFactories(connectionProvider);
    // With no factory fields, a single "None" line is written and no nested section follows.
    if (tlsFields.isEmpty()) {
      writer.write(indenter.indent("TLS:                     None\n"));
      return;
    }
    writer.write(indenter.indent("TLS:\n"));
    Indenter fieldIndenter = indenter.child();
    // Each factory gets a heading with its field name, and its details go one indent level deeper.
    for (Map.Entry<String, TlsContextFactory> e : tlsFields.entrySet()) {
      writer.write(fieldIndenter.indent(e.getKey() + ":\n"));
      writeTlsDetails(e.getValue(), applicationClassLoader, fieldIndenter.child(), writer);
    }
  }

  private static void writeTlsDetails(TlsContextFactory tls, ClassLoader applicationClassLoader, Indenter indenter,
                                      Writer writer)
      throws IOException {
    String name = readTlsName(tls);
    writer
        .write(indenter
            .indent("Name:           %s\nProtocols:      %s\nCipher Suites:  %s\nRevocation:     %s\n"
                .formatted(name != null ? name : INLINE_TLS_NAME,
                           formatProtocols(tls),
                           formatCipherSuites(tls),
                           formatRevocationCheck(tls))));

    // safeCall turns a RuntimeException from the getter into null, so a failing getter skips the
    // key store section as if none were configured.
    TlsContextKeyStoreConfiguration ks = safeCall(tls::getKeyStoreConfiguration);
    if (ks != null) {
      String alias = ks.getAlias();
      // The alias is printed only when set. It is also passed on as a filter, so only that alias's
      // entries are listed.
      writer.write(indenter.indent("KeyStore:       " + describeStore(ks) + (alias != null ? " alias=" + alias : "") + "\n"));
      writeStoreCertificates(ks, alias, applicationClassLoader, indenter.child(), writer);
    }

    TlsContextStoreConfiguration ts = safeCall(tls::getTrustStoreConfiguration);
    if (ts != null) {
      writer.write(indenter.indent("TrustStore:     " + describeStore(ts) + "\n"));
      // A trust store has no alias filter, so every alias in it is listed.
      writeStoreCertificates(ts, null, applicationClassLoader, indenter.child(), writer);
    }
  }

  private static String formatProtocols(TlsContextFactory tls) {
    String[] protocols = safeCall(tls::getEnabledProtocols);
    // Null and empty arrays both mean "(JVM defaults)"; {"TLSv1.2", "TLSv1.3"} prints as "TLSv1.2,
    // TLSv1.3".
    return (protocols == null || protocols.length == 0) ? "(JVM defaults)" : String.join(", ", protocols);
  }

  private static String formatCipherSuites(TlsContextFactory tls) {
    String[] ciphers = safeCall(tls::getEnabledCipherSuites);
    if (ciphers == null || ciphers.length == 0) {
      return "(JVM defaults)";
    }
    // For example, five suites A to E give "5 configured (A, B, C, ...)", while three give "A, B,
    // C".
    if (ciphers.length <= MAX_INLINE_CIPHERS) {
      return String.join(", ", ciphers);
    }
    StringBuilder preview = new StringBuilder();
    for (int i = 0; i < MAX_INLINE_CIPHERS; i++) {
      if (i > 0) {
        preview.append(", ");
      }
      preview.append(ciphers[i]);
    }
    return ciphers.length + " configured (" + preview + ", ...)";
  }

  private static String formatRevocationCheck(TlsContextFactory tls) {
    // The field is looked up first on the factory (walking up its superclasses) and then on a
    // nested tlsConfiguration object; if neither has a non-null value, "None" is printed.
    Object revocationCheck = readField(tls, "revocationCheck");
    if (revocationCheck == null) {
      Object tlsConfiguration = readField(tls, "tlsConfiguration");
      if (tlsConfiguration != null) {
        revocationCheck = readField(tlsConfiguration, "revocationCheck");
      }
    }
    if (revocationCheck == null) {
      return "None";
    }
    // Include the revocation-relevant fields so the configuration is not opaque.
    return revocationCheck.getClass().getSimpleName() + describeRevocation(revocationCheck);
  }

  /**
   * readField yields null for absent fields, so only the fields this revocation class actually has
   * appear, always in this fixed order.
   */
  private static String describeRevocation(Object revocationCheck) {
    StringBuilder sb = new StringBuilder();
    appendIfPresent(sb, "path", readField(revocationCheck, "path"));
    appendIfPresent(sb, "url", readField(revocationCheck, "url"));
    appendIfPresent(sb, "certAlias", readField(revocationCheck, "certAlias"));
    appendIfPresent(sb, "onlyEndEntities", readField(revocationCheck, "onlyEndEntities"));
    appendIfPresent(sb, "preferCrls", readField(revocationCheck, "preferCrls"));
    appendIfPresent(sb, "noFallback", readField(revocationCheck, "noFallback"));
    appendIfPresent(sb, "softFail", readField(revocationCheck, "softFail"));
    // When no field had a value, an empty string is returned so the simple class name stands alone
    // without "()".
    return sb.isEmpty() ? "" : " (" + sb + ")";
  }

  /**
   * Null values and values whose text is empty are skipped; the ", " separator goes only before
   * the second and later items.
   */
  private static void appendIfPresent(StringBuilder sb, String label, Object value) {
    if (value == null) {
      return;
    }
    String text = value.toString();
    if (text.isEmpty()) {
      return;
    }
    if (!sb.isEmpty()) {
      sb.append(", ");
    }
    sb.append(label).append('=').append(text);
  }

  private static void writeStoreCertificates(TlsContextStoreConfiguration store, String aliasFilter,
                                             ClassLoader applicationClassLoader, Indenter indenter, Writer writer)
      throws IOException {

    // A store without a path prints nothing beneath its summary line, not even a message, and no
    // load is attempted.
    String path = store.getPath();
    if (path == null || path.isEmpty()) {
      return;
    }
    // Null here means every store type tried in loadStore failed, for whatever reason.
    KeyStore keyStore = loadStore(store, applicationClassLoader);
    if (keyStore == null) {
      writer.write(indenter.indent("(certificates not inspected: store could not be loaded)\n"));
      return;
    }
    List<CertificateEntry> entries = collectCertificates(keyStore, aliasFilter);
    if (entries.isEmpty()) {
      writer.write(indenter.indent("(no certificates found in store)\n"));
      return;
    }
    writer.write(indenter.indent("Certificates:\n"));
    // One timestamp is taken per store, so every certificate and chain member in it is judged
    // against the same instant.
    long now = System.currentTimeMillis();
    for (CertificateEntry entry : entries) {
      writeCertificate(entry, now, indenter.child(), writer);
    }
  }

  private static void writeCertificate(CertificateEntry entry, long nowMillis, Indenter indenter, Writer writer)
      throws IOException {
    writer.write(indenter.indent("- alias=" + entry.alias() + "\n"));
    Indenter fieldIndenter = indenter.child();
    // entryType is null when the alias is neither a key entry nor a certificate entry, or when the
    // check threw, so the Type line is left out.
    if (entry.entryType() != null) {
      writer.write(fieldIndenter.indent("Type:           " + entry.entryType() + "\n"));
    }
    X509Certificate x509 = entry.certificate();
    // An alias with no certificate, or a non-X.509 one, gets a placeholder line and its chain is
    // not printed.
    if (x509 == null) {
      writer.write(fieldIndenter.indent("(entry is not an X.509 certificate)\n"));
      return;
    }
    writeCertificateDetails(x509, nowMillis, fieldIndenter, writer);

    // KeyStore.getCertificate returns the first element of a key entry's chain, so printing starts
    // at index 1 to avoid repeating the leaf. The count shown still includes the leaf, and
    // trusted-certificate entries have an empty chain, so they skip this block.
    if (entry.chain() != null && entry.chain().size() > 1) {
      writer.write(fieldIndenter.indent("Chain:          " + entry.chain().size() + " certificate(s)\n"));
      Indenter chainIndenter = fieldIndenter.child();
      for (int i = 1; i < entry.chain().size(); i++) {
        X509Certificate intermediate = entry.chain().get(i);
        writer.write(chainIndenter.indent("- [" + i + "] " + safeName(intermediate.getSubjectX500Principal()) + "\n"));
        writeCertificateDetails(intermediate, nowMillis, chainIndenter.child(), writer);
      }
    }
  }

  private static void writeCertificateDetails(X509Certificate x509, long nowMillis, Indenter indenter, Writer writer)
      throws IOException {
    Date notBefore = x509.getNotBefore();
    Date notAfter = x509.getNotAfter();
    // The serial number is printed in hexadecimal, and any missing date shows as "n/a".
    writer
        .write(indenter
            .indent("Subject:        %s\nIssuer:         %s\nSerial Number:  %s\nValid From:     %s\nValid Until:    %s\nValidity:       %s\n"
                .formatted(safeName(x509.getSubjectX500Principal()),
                           safeName(x509.getIssuerX500Principal()),
                           x509.getSerialNumber() != null ? x509.getSerialNumber().toString(16) : "n/a",
                           notBefore != null ? RenderingUtils.formatMillis(notBefore.getTime()) : "n/a",
                           notAfter != null ? RenderingUtils.formatMillis(notAfter.getTime()) : "n/a",
                           describeValidity(x509, nowMillis))));
  }

  private static String describeValidity(X509Certificate x509, long nowMillis) {
    try {
      // checkValidity throws CertificateExpiredException or CertificateNotYetValidException, which
      // pick the branches below; returning normally means the certificate is valid at nowMillis.
      x509.checkValidity(new Date(nowMillis));
      Date notAfter = x509.getNotAfter();
      if (notAfter == null) {
        return "valid";
      }
      long remainingMillis = notAfter.getTime() - nowMillis;
      // Integer division truncates, so 36 hours left shows as 1 day and anything under 24 hours
      // shows as 0 days.
      long remainingDays = remainingMillis / (24 * 60 * 60 * 1000);
      return "valid (expires in " + remainingDays + " day(s))";
    } catch (CertificateExpiredException e) {
      Date notAfter = x509.getNotAfter();
      if (notAfter != null) {
        // Truncated the same way: a certificate that expired 30 hours ago reports 1 day.
        long elapsedMillis = nowMillis - notAfter.getTime();
        long elapsedDays = elapsedMillis / (24 * 60 * 60 * 1000);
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

  /**
   * Both a missing principal and a principal with a null name print as "n/a".
   */
  private static String safeName(Principal principal) {
    if (principal == null) {
      return "n/a";
    }
    String name = principal.getName();
    return name != null ? name : "n/a";
  }

  private static KeyStore loadStore(TlsContextStoreConfiguration store, ClassLoader applicationClassLoader) {
    String path = store.getPath();
    String type = store.getType();
    String password = store.getPassword();
    // A null password is passed to KeyStore.load unchanged.
    char[] passwordChars = password != null ? password.toCharArray() : null;

    // An explicit type is tried alone. Otherwise the JVM default type is tried, then JKS, then
    // PKCS12, and the first one that loads is used.
    String[] typesToTry = (type != null && !type.isEmpty())
        ? new String[] {type}
        : new String[] {KeyStore.getDefaultType(), "JKS", "PKCS12"};

    for (String t : typesToTry) {
      KeyStore keyStore = tryLoadStore(t, path, passwordChars, applicationClassLoader);
      if (keyStore != null) {
        return keyStore;
      }
    }
    return null;
  }

  /**
   * Each attempt opens a fresh stream and closes it afterwards. Any exception, such as an unknown
   * type, a wrong password or a missing file, becomes null, so the caller just moves on to the
   * next type.
   */
  private static KeyStore tryLoadStore(String type, String path, char[] password, ClassLoader applicationClassLoader) {
    try (InputStream is = openStore(path, applicationClassLoader)) {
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

  /**
   * The path is treated as a classpath resource name before being treated as a filesystem path. A
   * missing file makes Files.newInputStream throw, and tryLoadStore catches that.
   */
  private static InputStream openStore(String path, ClassLoader applicationClassLoader) throws IOException {
    // Try the application classloader first, then the context classloader, then the filesystem.
    if (applicationClassLoader != null) {
      InputStream fromApp = applicationClassLoader.getResourceAsStream(path);
      if (fromApp != null) {
        return fromApp;
      }
    }
    InputStream fromContext = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
    if (fromContext != null) {
      return fromContext;
    }
    return Files.newInputStream(Paths.get(path));
  }

  /**
   * Any exception during enumeration discards the entries already collected and returns an empty
   * list, which the caller reports as "no certificates found in store".
   */
  private static List<CertificateEntry> collectCertificates(KeyStore keyStore, String aliasFilter) {
    List<CertificateEntry> entries = new ArrayList<>();
    try {
      Enumeration<String> aliases = keyStore.aliases();
      while (aliases.hasMoreElements()) {
        String alias = aliases.nextElement();
        // With a filter set, only the alias matches, ignoring case. A misspelled alias yields the
        // "no certificates found" message.
        if (aliasFilter != null && !aliasFilter.equalsIgnoreCase(alias)) {
          continue;
        }
        String entryType = describeEntryType(keyStore, alias);
        Certificate certificate = keyStore.getCertificate(alias);
        // Non-X.509 certificates are still recorded, with a null certificate, so the alias appears
        // with a placeholder.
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
      // Key entries are checked first, so an alias that satisfied both checks would be labelled a
      // private-key entry.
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

  /**
   * A null or empty chain becomes an empty list. Non-X.509 elements are dropped, which shifts the
   * indexes printed by writeCertificate.
   */
  private static List<X509Certificate> collectChain(KeyStore keyStore, String alias) {
    try {
      Certificate[] chain = keyStore.getCertificateChain(alias);
      if (chain == null || chain.length == 0) {
        return Collections.emptyList();
      }
      List<X509Certificate> result = new ArrayList<>(chain.length);
      for (Certificate cert : chain) {
        if (cert instanceof X509Certificate x509Certificate) {
          result.add(x509Certificate);
        }
      }
      return result;
    } catch (Exception ignored) {
      return Collections.emptyList();
    }
  }

  /**
   * For example, path "keystore.jks", type "jks" and no algorithm give "keystore.jks (type=jks)";
   * a null path prints as "n/a".
   */
  private static String describeStore(TlsContextStoreConfiguration store) {
    String path = store.getPath();
    String type = store.getType();
    String algorithm = store.getAlgorithm();
    StringBuilder sb = new StringBuilder();
    sb.append(path != null ? path : "n/a");
    if (type != null) {
      sb.append(" (type=").append(type).append(")");
    }
    if (algorithm != null) {
      sb.append(" algorithm=").append(algorithm);
    }
    return sb.toString();
  }

  /**
   * Three sources are tried in order: a public getName() method, then a field named "name", then
   * the component location.
   */
  private static String readTlsName(TlsContextFactory tls) {
    String name = invokeStringNoArg(tls, "getName");
    if (name != null) {
      return name;
    }
    Object nameField = readField(tls, "name");
    if (nameField != null) {
      return nameField.toString();
    }
    // Fall back to the component location of the configuration element that defines the factory.
    return readNameFromComponentLocation(tls);
  }

  /**
   * Prefers a non-empty root container name and otherwise uses the location's own getLocation
   * string. A missing method or a failed invocation yields null.
   */
  private static String readNameFromComponentLocation(TlsContextFactory tls) {
    try {
      java.lang.reflect.Method getLocation = tls.getClass().getMethod("getLocation");
      Object location = getLocation.invoke(tls);
      if (location == null) {
        return null;
      }
      String rootName = invokeStringNoArg(location, "getRootContainerName");
      if (rootName != null && !rootName.isEmpty()) {
        return rootName;
      }
      return invokeStringNoArg(location, "getLocation");
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Walks from the runtime class up to, but not including, Object. A field counts if its declared
   * type is assignable to TlsContextFactory and its current value is non-null. putIfAbsent lets a
   * subclass field win over a superclass field with the same name.
   */
  private static Map<String, TlsContextFactory> findTlsContextFactories(ConnectionProvider<?> provider) {
    Map<String, TlsContextFactory> result = new LinkedHashMap<>();
    Class<?> klass = provider.getClass();
    while (klass != null && klass != Object.class) {
      for (Field field : klass.getDeclaredFields()) {
        if (TlsContextFactory.class.isAssignableFrom(field.getType())) {
          try {
            // Needed to read private fields. If access is refused or reading throws, the field is
            // silently left out.
            field.setAccessible(true);
            Object value = field.get(provider);
            if (value instanceof TlsContextFactory tlsContextFactory) {
              result.putIfAbsent(field.getName(), tlsContextFactory);
            }
          } catch (Exception ignored) {
            // Field is inaccessible; skip it.
          }
        }
      }
      klass = klass.getSuperclass();
    }
    return result;
  }

  /**
   * The nearest declaration in the class hierarchy wins. NoSuchFieldException moves the search up
   * one level, while any other exception ends it with null. So null means either that the field is
   * absent or that it holds null.
   */
  private static Object readField(Object target, String fieldName) {
    Class<?> klass = target.getClass();
    while (klass != null && klass != Object.class) {
      try {
        Field field = klass.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(target);
      } catch (NoSuchFieldException ignored) {
        klass = klass.getSuperclass();
      } catch (Exception ignored) {
        return null;
      }
    }
    return null;
  }

  /**
   * getMethod finds only public methods, inherited ones included. Any lookup or invocation failure
   * yields null, and non-String results are converted with toString.
   */
  private static String invokeStringNoArg(Object target, String methodName) {
    try {
      java.lang.reflect.Method method = target.getClass().getMethod(methodName);
      Object value = method.invoke(target);
      return value == null ? null : value.toString();
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Only RuntimeException is caught and mapped to null; Errors still propagate.
   */
  private static <T> T safeCall(Supplier<T> supplier) {
    try {
      return supplier.get();
    } catch (RuntimeException e) {
      return null;
    }
  }

  /**
   * Holds one alias's data: certificate is null for non-X.509 entries, chain may be empty, and
   * entryType may be null.
   */
  private record CertificateEntry(String alias, X509Certificate certificate, List<X509Certificate> chain, String entryType) {

  }
}
