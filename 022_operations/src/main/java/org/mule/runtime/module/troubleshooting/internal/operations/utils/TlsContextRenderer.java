package org.mule.runtime.module.troubleshooting.internal.operations.utils;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.api.tls.TlsContextKeyStoreConfiguration;
import org.mule.runtime.api.tls.TlsContextStoreConfiguration;

/**
 * Renders the names and configuration of the {@link TlsContextFactory} fields backing a connection provider's configured TLS, and
 * inspects their key/trust stores client-side (see {@link KeyStoreInspector}) for certificate-level findings.
 */
public final class TlsContextRenderer {

  private static final String INLINE_TLS_NAME = "<inline>";

  /**
   * Pointer to the key store inventory operation, where the certificate details of the configured stores can be obtained.
   */
  private static final String KEY_STORE_INVENTORY_POINTER =
      "(certificate details: keyStoreInventory operation (\"Key Store Inventory\"))";

  private static final int MAX_INLINE_CIPHERS = 3;

  /**
   * This is a static utility class and is never instantiated.
   */
  private TlsContextRenderer() {}

  /**
   * Renders the TLS section from the connection provider's configured {@link TlsContextFactory} fields — key store, trust store,
   * enabled protocols/cipher suites and the revocation check — then points the reader at the key store inventory operation for
   * certificate details.
   */
  public static void render(ConnectionProvider<?> connectionProvider, ClassLoader applicationClassLoader, Indenter indent,
                            Writer writer)
      throws IOException {
    Map<String, TlsContextFactory> tlsFields = findTlsContextFactories(connectionProvider);
    if (tlsFields.isEmpty()) {
      // This is reached when no field holds a non-null TlsContextFactory.
      writer.write(indent.indent("TLS:                     None\n"));
      return;
    }

    writer.write(indent.indent("TLS:\n"));
    Indenter fieldIndent = indent.child();
    for (Map.Entry<String, TlsContextFactory> e : tlsFields.entrySet()) {
      writer.write(fieldIndent.indent(e.getKey() + ":\n"));
      writeTlsDetails(e.getValue(), applicationClassLoader, fieldIndent.child(), writer);
    }

    // The pointer is written once, after all TLS fields, at field indentation.
    writer.write(fieldIndent.indent(KEY_STORE_INVENTORY_POINTER + "\n"));
  }

  /**
   * Resolves and writes the TLS config components, and when a store can be resolved, the certificates stored in it.
   *
   * @param tls                   the TLS configuration whose details are written
   * @param applicationClassLoader the application classloader used to resolve a non-JDK keystore provider, may be {@code null}
   * @param indent                the indentation for the information to be written
   * @param writer                the writer for the output
   * @throws IOException when any error occurs while writing the output
   */
  private static void writeTlsDetails(TlsContextFactory tls, ClassLoader applicationClassLoader, Indenter indent, Writer writer)
      throws IOException {
    // A null name is rendered as INLINE_TLS_NAME.
    String name = readTlsName(tls);
    writer.write(indent.indent(
                               ("Name:           %s\n" +
                                   "Protocols:      %s\n" +
                                   "Cipher Suites:  %s\n" +
                                   "Revocation:     %s\n")
                                       .formatted(name != null ? name : INLINE_TLS_NAME,
                                                  formatProtocols(tls),
                                                  formatCipherSuites(tls),
                                                  formatRevocationCheck(tls))));

    TlsStores stores = storesOf(tls);

    TlsContextKeyStoreConfiguration ks = stores.keyStore();
    if (ks != null) {
      String alias = ks.getAlias();
      writer.write(indent.indent("KeyStore:       " + describeStore(ks) + (alias != null ? " alias=" + alias : "") + "\n"));
      // The key store listing is limited to the configured alias. The trust store below passes
      // null, so all of its entries are listed.
      writeStoreCertificates(ks, alias, applicationClassLoader, indent.child(), writer);
    }

    TlsContextStoreConfiguration ts = stores.trustStore();
    if (ts != null) {
      writer.write(indent.indent("TrustStore:     " + describeStore(ts) + "\n"));
      writeStoreCertificates(ts, null, applicationClassLoader, indent.child(), writer);
    }

  }

  /** The key/trust store configurations of a {@link TlsContextFactory}, resolved through a single defensive read. */
  public record TlsStores(TlsContextKeyStoreConfiguration keyStore, TlsContextStoreConfiguration trustStore) {
  }

  /**
   * Reads the key and trust store configurations of a {@link TlsContextFactory} defensively (a misbehaving implementation never
   * breaks the data collection): this is the single read of both stores used by both the descriptor rendering
   * ({@link #writeTlsDetails}) and the structured certificate collection ({@link #collectCertificates}). Either element is
   * {@code null} when the store is not configured (or cannot be read).
   *
   * @param tls the TLS bridge to inspect
   * @return the resolved stores; each one is {@code null} if not configured
   */
  public static TlsStores storesOf(TlsContextFactory tls) {
    // Each store is read in its own safeCall, so a failing key store getter does not hide the
    // trust store.
    return new TlsStores(safeCall(tls::getKeyStoreConfiguration),
                         safeCall(tls::getTrustStoreConfiguration));
  }

  private static String formatProtocols(TlsContextFactory tls) {
    String[] protocols = safeCall(tls::getEnabledProtocols);
    // Both null and an empty array mean no explicit protocols, so the output reports JVM defaults.
    if (protocols == null || protocols.length == 0) {
      return "(JVM defaults)";
    }
    return String.join(", ", protocols);
  }

  private static String formatCipherSuites(TlsContextFactory tls) {
    String[] ciphers = safeCall(tls::getEnabledCipherSuites);
    if (ciphers == null || ciphers.length == 0) {
      return "(JVM defaults)";
    }
    // Up to MAX_INLINE_CIPHERS suites are listed in full.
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
    // With more than MAX_INLINE_CIPHERS suites, only the first three are shown. For example, five
    // suites A..E render as "5 configured (A, B, C, ...)".
    return ciphers.length + " configured (" + preview + ", ...)";
  }

  private static String formatRevocationCheck(TlsContextFactory tls) {
    // The revocation check is read reflectively, first directly on the factory and then under
    // tlsConfiguration.
    Object revocationCheck = RenderingUtils.readField(tls, "revocationCheck");
    if (revocationCheck == null) {
      // fallback: the revocation check may be nested in the tlsConfiguration field
      Object tlsConfiguration = RenderingUtils.readField(tls, "tlsConfiguration");
      if (tlsConfiguration != null) {
        revocationCheck = RenderingUtils.readField(tlsConfiguration, "revocationCheck");
      }
    }
    if (revocationCheck == null) {
      return "None";
    }
    // This yields the simple class name, followed by either nothing or a parenthesised list such
    // as " (url=..., softFail=true)".
    return revocationCheck.getClass().getSimpleName() + describeRevocation(revocationCheck);
  }

  /** Lists the populated fields of a revocation check. */
  private static String describeRevocation(Object revocationCheck) {
    StringBuilder sb = new StringBuilder();
    appendIfPresent(sb, "path", RenderingUtils.readField(revocationCheck, "path"));
    appendIfPresent(sb, "url", RenderingUtils.readField(revocationCheck, "url"));
    appendIfPresent(sb, "certAlias", RenderingUtils.readField(revocationCheck, "certAlias"));
    appendIfPresent(sb, "onlyEndEntities", RenderingUtils.readField(revocationCheck, "onlyEndEntities"));
    appendIfPresent(sb, "preferCrls", RenderingUtils.readField(revocationCheck, "preferCrls"));
    appendIfPresent(sb, "noFallback", RenderingUtils.readField(revocationCheck, "noFallback"));
    appendIfPresent(sb, "softFail", RenderingUtils.readField(revocationCheck, "softFail"));
    return sb.isEmpty() ? "" : " (" + sb + ")";
  }

  private static void appendIfPresent(StringBuilder sb, String label, Object value) {
    if (value == null) {
      return;
    }
    String text = value.toString();
    // Empty strings are skipped, but a false Boolean is kept because its text "false" is not
    // empty.
    if (text.isEmpty()) {
      return;
    }
    if (!sb.isEmpty()) {
      sb.append(", ");
    }
    sb.append(label).append('=').append(text);
  }

  /**
   * Structured counterpart of the {@link #writeStoreCertificates} descriptor rendering: gathers every X.509 certificate found in
   * the key and trust stores referenced by the connection provider's TLS configuration(s).
   *
   * @param connectionProvider    the bean under inspection
   * @param applicationClassLoader the application classloader used to resolve a non-JDK keystore provider, may be {@code null}
   *
   * @return the certificates with their store path/alias, possibly empty
   */
  public static List<StoreCertificate> collectCertificates(ConnectionProvider<?> connectionProvider,
                                                           ClassLoader applicationClassLoader) {
    List<StoreCertificate> certificates = new ArrayList<>();
    // A store referenced by several TLS fields is loaded and reported once per field.
    for (TlsContextFactory tls : findTlsContextFactories(connectionProvider).values()) {
      TlsStores stores = storesOf(tls);
      TlsContextKeyStoreConfiguration keyStore = stores.keyStore();
      if (keyStore != null) {
        addStoreCertificates(keyStore, keyStore.getAlias(), applicationClassLoader, certificates);
      }
      TlsContextStoreConfiguration trustStore = stores.trustStore();
      if (trustStore != null) {
        addStoreCertificates(trustStore, null, applicationClassLoader, certificates);
      }
    }
    return certificates;
  }

  private static void addStoreCertificates(TlsContextStoreConfiguration store, String aliasFilter,
                                           ClassLoader applicationClassLoader, List<StoreCertificate> out) {
    String path = store.getPath();
    // Without a path there is no file to load, so no certificates are added and no note is
    // written.
    if (path == null || path.isEmpty()) {
      // no store file to inspect
      return;
    }
    // A null password is passed through as a null char array rather than as an empty one.
    char[] passwordChars = store.getPassword() != null ? store.getPassword().toCharArray() : null;
    KeyStore keyStore = KeyStoreInspector.loadStore(path, store.getType(), passwordChars, applicationClassLoader);
    // Unlike writeStoreCertificates, the structured collection skips an unloadable store silently
    // and leaves out stores with nothing to report.
    if (keyStore == null) {
      return;
    }
    // Every certificate of an entry becomes its own StoreCertificate, so a chain yields several
    // results sharing the same path and alias.
    for (KeyStoreInspector.CertificateEntry entry : KeyStoreInspector.collectCertificates(keyStore, aliasFilter)) {
      for (X509Certificate certificate : entry.certificates()) {
        out.add(new StoreCertificate(path, entry.alias(), certificate));
      }
    }
  }

  private static void writeStoreCertificates(TlsContextStoreConfiguration store, String aliasFilter,
                                             ClassLoader applicationClassLoader, Indenter indent, Writer writer)
      throws IOException {
    String path = store.getPath();
    if (path == null || path.isEmpty()) {
      // no store file to inspect
      return;
    }
    char[] passwordChars = store.getPassword() != null ? store.getPassword().toCharArray() : null;
    KeyStore keyStore = KeyStoreInspector.loadStore(path, store.getType(), passwordChars, applicationClassLoader);
    if (keyStore == null) {
      writer.write(indent.indent("(certificates not inspected: store could not be loaded)\n"));
      return;
    }

    List<KeyStoreInspector.CertificateEntry> entries = KeyStoreInspector.collectCertificates(keyStore, aliasFilter);
    if (entries.isEmpty()) {
      writer.write(indent.indent("(no certificates found in store)\n"));
      return;
    }
    writer.write(indent.indent("Certificates:\n"));
    // The time is taken once so that every certificate in this store is judged against the same
    // instant.
    long now = System.currentTimeMillis();
    for (KeyStoreInspector.CertificateEntry entry : entries) {
      writeCertificate(entry, now, indent.child(), writer);
    }
  }

  private static void writeCertificate(KeyStoreInspector.CertificateEntry entry, long nowMillis, Indenter indent, Writer writer)
      throws IOException {
    writer.write(indent.indent("- alias=" + entry.alias() + "\n"));
    Indenter fieldIndent = indent.child();
    if (entry.entryType() != null) {
      writer.write(fieldIndent.indent("Type:           " + entry.entryType() + "\n"));
    }

    X509Certificate x509 = entry.certificate();
    // A non-X.509 entry still gets its alias and type printed before this note.
    if (x509 == null) {
      writer.write(fieldIndent.indent("(entry is not an X.509 certificate)\n"));
      return;
    }
    writeCertificateDetails(x509, nowMillis, fieldIndent, writer);

    // the rest of the chain, from index 1 on
    if (entry.chain() != null && entry.chain().size() > 1) {
      // The count includes the leaf certificate. For example, a chain of 3 prints "3
      // certificate(s)" and then lists only [1] and [2].
      writer.write(fieldIndent.indent("Chain:          " + entry.chain().size() + " certificate(s)\n"));
      Indenter chainIndent = fieldIndent.child();
      for (int i = 1; i < entry.chain().size(); i++) {
        X509Certificate intermediate = entry.chain().get(i);
        writer.write(chainIndent.indent("- [" + i + "] " + safeName(intermediate.getSubjectX500Principal()) + "\n"));
        writeCertificateDetails(intermediate, nowMillis, chainIndent.child(), writer);
      }
    }
  }

  private static void writeCertificateDetails(X509Certificate x509, long nowMillis, Indenter indent, Writer writer)
      throws IOException {
    Date notBefore = x509.getNotBefore();
    Date notAfter = x509.getNotAfter();
    // The serial number is printed in hexadecimal, so serial 255 renders as "ff". Missing dates
    // render as "n/a".
    writer.write(indent.indent(
                               ("Subject:        %s\n" +
                                   "Issuer:         %s\n" +
                                   "Serial Number:  %s\n" +
                                   "Valid From:     %s\n" +
                                   "Valid Until:    %s\n" +
                                   "Validity:       %s\n")
                                       .formatted(safeName(x509.getSubjectX500Principal()),
                                                  safeName(x509.getIssuerX500Principal()),
                                                  x509.getSerialNumber() != null ? x509.getSerialNumber().toString(16) : "n/a",
                                                  notBefore != null ? RenderingUtils.formatMillis(notBefore.getTime()) : "n/a",
                                                  notAfter != null ? RenderingUtils.formatMillis(notAfter.getTime()) : "n/a",
                                                  KeyStoreInspector.describeValidity(x509, nowMillis))));
  }

  private static String safeName(Principal principal) {
    if (principal == null) {
      return "n/a";
    }
    String name = principal.getName();
    return name != null ? name : "n/a";
  }

  private static String describeStore(TlsContextStoreConfiguration store) {
    String path = store.getPath();
    String type = store.getType();
    String algorithm = store.getAlgorithm();
    StringBuilder sb = new StringBuilder();
    // The path falls back to "n/a" here, while certificate inspection is skipped for the same
    // store.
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
   * Lookup order is getName(), then a field named name, then the component location. The first
   * non-null result wins.
   */
  private static String readTlsName(TlsContextFactory tls) {
    // The name is read reflectively: getName(), a name field, or the component location
    String name = invokeStringNoArg(tls, "getName");
    if (name != null) {
      return name;
    }
    Object nameField = RenderingUtils.readField(tls, "name");
    if (nameField != null) {
      return nameField.toString();
    }
    return readNameFromComponentLocation(tls);
  }

  private static String readNameFromComponentLocation(TlsContextFactory tls) {
    try {
      // getMethod only sees public methods. Any reflective or invocation failure yields null, and
      // the name then falls back to INLINE_TLS_NAME.
      Method getLocation = tls.getClass().getMethod("getLocation");
      Object location = getLocation.invoke(tls);
      if (location == null) {
        return null;
      }
      String rootName = invokeStringNoArg(location, "getRootContainerName");
      // An empty root container name falls through to the location string.
      if (rootName != null && !rootName.isEmpty()) {
        return rootName;
      }
      return invokeStringNoArg(location, "getLocation");
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Walks the provider's class hierarchy and collects every field holding a {@link TlsContextFactory} (the runtime context of
   * {@code tls:context}), so several TLS contexts configured on the same connection provider are all rendered. Keyed by field
   * name; first match per name wins (subclass fields shadow superclass ones).
   *
   * @param provider the bean under inspection
   * @return TLS context factories keyed by field name, in declaration order; empty when no TLS context is configured
   */
  public static Map<String, TlsContextFactory> findTlsContextFactories(ConnectionProvider<?> provider) {
    Map<String, TlsContextFactory> result = new LinkedHashMap<>();
    // Subclass fields come first, so with putIfAbsent a subclass field shadows a superclass field
    // of the same name. The map keeps the order in which fields are found during this walk.
    for (Class<?> klass = provider.getClass(); klass != null && klass != Object.class; klass = klass.getSuperclass()) {
      for (Field field : klass.getDeclaredFields()) {
        // Matching uses the declared field type, so a TlsContextFactory held in a field declared
        // as Object or another unrelated type is not found.
        if (!TlsContextFactory.class.isAssignableFrom(field.getType())) {
          continue;
        }
        try {
          // setAccessible or get can throw for inaccessible members. The catch below skips such
          // fields instead of failing the whole render.
          field.setAccessible(true);
          Object value = field.get(provider);
          // The instanceof check also drops fields whose value is null, so unset TLS fields are
          // never listed.
          if (value instanceof TlsContextFactory tlsContextFactory) {
            result.putIfAbsent(field.getName(), tlsContextFactory);
          }
        } catch (Exception ignored) {
          // unreadable field: skipped
        }
      }
    }
    return result;
  }

  private static String invokeStringNoArg(Object target, String methodName) {
    try {
      // Failures from the lookup or from the invoked method both give null, the same result as a
      // method returning null.
      Method method = target.getClass().getMethod(methodName);
      Object value = method.invoke(target);
      return value == null ? null : value.toString();
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Only RuntimeException is swallowed, so Errors raised by a TlsContextFactory implementation
   * still propagate.
   */
  private static <T> T safeCall(Supplier<T> supplier) {
    try {
      return supplier.get();
    } catch (RuntimeException e) {
      return null;
    }
  }

  /** A certificate held in a key or trust store (the entry alias locates the certificate within {@code storePath}). */
  public record StoreCertificate(String storePath,
                                 String alias,
                                 X509Certificate certificate) {
  }
}
