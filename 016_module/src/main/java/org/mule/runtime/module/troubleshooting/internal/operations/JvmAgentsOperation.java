/*
 * Scans the JVM's startup input arguments for -javaagent, -agentpath and -agentlib flags and
 * writes a plain-text report of them to the supplied Writer. getCallback passes the live
 * RuntimeMXBean argument list to writeAgents. writeAgents matches each argument against three
 * anchored patterns, parses it into a JavaAgent or NativeAgent record, and collects both lists
 * before writing anything. For a Java agent, its jar's main manifest is read for a fixed set of
 * headers; for an -agentpath entry, the file's existence is checked. Option strings go through
 * formatOptions, which masks credential-like values in both the report and the log lines.
 */
package org.mule.runtime.module.troubleshooting.internal.operations;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperation;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperationCallback;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperationDefinition;
import org.mule.runtime.module.troubleshooting.internal.DefaultTroubleshootingOperationDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the JVM agents attached via the standard startup flags ({@code -javaagent}, {@code -agentpath},
 * {@code -agentlib}) with whatever metadata is available cheaply and without third-party dependencies:
 * the selected manifest headers of the agent jar for Java agents, and a file-existence check for the
 * native-agent path form.
 * <p>
 * Dynamically attached agents (Attach API) are <strong>not</strong> covered — they don't appear in
 * {@code RuntimeMXBean.getInputArguments()}.
 */
public class JvmAgentsOperation implements TroubleshootingOperation {

  public static final String JVM_AGENTS_OPERATION_NAME = "jvmAgents";
  public static final String JVM_AGENTS_OPERATION_DESCRIPTION =
      "Lists JVM agents attached at startup (-javaagent, -agentpath, -agentlib) with available metadata";

  /**
   * Built once when the class loads and shared by every instance; getDefinition always returns
   * this same object.
   */
  private static final TroubleshootingOperationDefinition definition = createOperationDefinition();
  private static final Logger LOGGER = LoggerFactory.getLogger(JvmAgentsOperation.class.getName());

  /**
   * Replaces only the value of a sensitive option; for keyed parts the key stays visible, e.g.
   * 'password=****'.
   */
  private static final String MASK = "****";

  /**
   * Main-manifest headers copied into the report, in this order; a header that is absent or blank
   * in a jar is skipped.
   */
  private static final List<String> AGENT_MANIFEST_HEADERS = List.of(
                                                                     "Premain-Class",
                                                                     "Agent-Class",
                                                                     "Launcher-Agent-Class",
                                                                     "Can-Redefine-Classes",
                                                                     "Can-Retransform-Classes",
                                                                     "Can-Set-Native-Method-Prefix",
                                                                     "Boot-Class-Path",
                                                                     "Implementation-Title",
                                                                     "Implementation-Vendor",
                                                                     "Implementation-Version");

  /**
   * Substrings of option keys whose values are treated as credentials and masked. A key is masked when its lower-cased form
   * contains any of these fragments, unless it is listed in {@link #SAFE_OPTION_KEYS}.
   */
  private static final Set<String> SENSITIVE_OPTION_KEY_FRAGMENTS = Set.of(
                                                                           "secret",
                                                                           "password",
                                                                           "passwd",
                                                                           "license",
                                                                           "licence",
                                                                           "token",
                                                                           "apikey",
                                                                           "api_key",
                                                                           "api-key",
                                                                           "key",
                                                                           "credential",
                                                                           "auth");

  /**
   * Bare-value heuristic: any agent-option part without a key that looks like a token of plausible secret length (20 or more
   * letters, digits, {@code _}, {@code +} or {@code =}) is masked even without a key name to match against.
   */
  private static final Pattern TOKEN_LIKE_VALUE = Pattern.compile("^[A-Za-z0-9_+=]{20,}$");

  /**
   * Explicit allow-list of option keys whose rendered value is safe to show even if it would otherwise trip the sensitive
   * fragments. Keys not listed here but matching {@link #SENSITIVE_OPTION_KEY_FRAGMENTS} are still masked.
   */
  private static final Set<String> SAFE_OPTION_KEYS = Set.of(
                                                             "address",
                                                             "transport",
                                                             "server",
                                                             "suspend",
                                                             "onthrow",
                                                             "onuncaught",
                                                             "launch",
                                                             "timeout",
                                                             "quiet",
                                                             "keystore",
                                                             "keyspace");

  /**
   * Each pattern is anchored and captures everything after the flag's colon. The three prefixes
   * differ, so an argument matches at most one pattern.
   */
  private static final Pattern JAVAAGENT = Pattern.compile("^-javaagent:(.*)$");
  private static final Pattern AGENTPATH = Pattern.compile("^-agentpath:(.*)$");
  private static final Pattern AGENTLIB = Pattern.compile("^-agentlib:(.*)$");

  @Override
  public TroubleshootingOperationDefinition getDefinition() {
    return definition;
  }

  @Override
  public TroubleshootingOperationCallback getCallback() {
    // The callback's arguments map is not used; the report always reflects the running JVM's own
    // startup arguments.
    return (arguments, writer) -> writeAgents(ManagementFactory.getRuntimeMXBean().getInputArguments(), writer);
  }

  /**
   * Takes the argument list as a parameter instead of reading the MXBean itself. All agents are
   * collected first so the empty case prints a single line, and so that Java agents are listed
   * before native agents whatever their order on the command line. Arguments that match none of
   * the patterns are ignored.
   */
  void writeAgents(List<String> jvmInputArguments, Writer writer) throws IOException {
    final List<JavaAgent> javaAgents = new ArrayList<>();
    final List<NativeAgent> nativeAgents = new ArrayList<>();

    LOGGER.info("Scanning {} JVM input argument(s) for attached agents", jvmInputArguments.size());

    for (String arg : jvmInputArguments) {
      final Matcher javaAgent = JAVAAGENT.matcher(arg);
      if (javaAgent.matches()) {
        final JavaAgent agent = parseJavaAgent(javaAgent.group(1));
        // The log line also goes through formatOptions, so options are masked in the log just as
        // in the report.
        LOGGER.info("Found -javaagent at '{}' (options: {}, manifest headers: {})",
                    agent.path, formatOptions(agent.options), agent.manifestEntries.size());
        javaAgents.add(agent);
        // Skips the remaining pattern checks once an argument has been classified.
        continue;
      }
      final Matcher agentPath = AGENTPATH.matcher(arg);
      if (agentPath.matches()) {
        final NativeAgent agent = parseNativeAgent(agentPath.group(1), "-agentpath", true);
        LOGGER.info("Found -agentpath at '{}' (options: {}, file exists: {})",
                    agent.name, formatOptions(agent.options), agent.fileExists);
        nativeAgents.add(agent);
        continue;
      }
      final Matcher agentLib = AGENTLIB.matcher(arg);
      if (agentLib.matches()) {
        final NativeAgent agent = parseNativeAgent(agentLib.group(1), "-agentlib", false);
        LOGGER.info("Found -agentlib '{}' (options: {})", agent.name, formatOptions(agent.options));
        nativeAgents.add(agent);
      }
    }

    LOGGER.info("Detected {} Java agent(s) and {} native agent(s)", javaAgents.size(), nativeAgents.size());

    // With no agents found, only the 'No JVM agents detected.' line and the dynamic-attach note
    // are written; no section headers appear.
    if (javaAgents.isEmpty() && nativeAgents.isEmpty()) {
      writer.write("No JVM agents detected." + System.lineSeparator());
      writeDynamicAttachNote(writer);
      return;
    }

    if (!javaAgents.isEmpty()) {
      writer.write("Java Agents:" + System.lineSeparator());
      for (JavaAgent agent : javaAgents) {
        writeJavaAgent(agent, writer);
      }
      writer.write(System.lineSeparator());
    }

    if (!nativeAgents.isEmpty()) {
      writer.write("Native Agents:" + System.lineSeparator());
      for (NativeAgent agent : nativeAgents) {
        writeNativeAgent(agent, writer);
      }
      writer.write(System.lineSeparator());
    }

    writeDynamicAttachNote(writer);
  }

  private static void writeDynamicAttachNote(Writer writer) throws IOException {
    writer.write("Note: agents attached dynamically via the Attach API after JVM start are not listed here."
                     + System.lineSeparator());
  }

  /**
   * Splits at the first '=' only, so '/opt/a.jar=x=1,y' gives path '/opt/a.jar' and options
   * 'x=1,y'. Without any '=', options stay null and render as '(none)'; a trailing '=' gives empty
   * options, which render as '(empty)'.
   */
  private static JavaAgent parseJavaAgent(String spec) {
    final int eq = spec.indexOf('=');
    final String path;
    final String options;
    if (eq >= 0) {
      path = spec.substring(0, eq);
      options = spec.substring(eq + 1);
    } else {
      path = spec;
      options = null;
    }

    final List<ManifestEntry> manifestEntries = readAgentManifest(path);
    return new JavaAgent(path, options, manifestEntries);
  }

  /**
   * Uses the same first-'=' split as parseJavaAgent. isPath is true only for -agentpath; for
   * -agentlib there is no file path, so fileExists stays null and writeNativeAgent omits that
   * line.
   */
  private static NativeAgent parseNativeAgent(String spec, String flag, boolean isPath) {
    final int eq = spec.indexOf('=');
    final String name;
    final String options;
    if (eq >= 0) {
      name = spec.substring(0, eq);
      options = spec.substring(eq + 1);
    } else {
      name = spec;
      options = null;
    }

    // A relative name is resolved by File against the process working directory.
    final Boolean fileExists = isPath ? new File(name).exists() : null;
    return new NativeAgent(name, flag, options, fileExists);
  }

  private static List<ManifestEntry> readAgentManifest(String jarPath) {
    File file = new File(jarPath);
    // isFile is false both for a missing path and for a directory. In either case the agent is
    // still reported, just without manifest metadata.
    if (!file.isFile()) {
      LOGGER.warn("Java agent jar not found at '{}' (resolved to '{}')", jarPath, file.getAbsolutePath());
      return Collections.emptyList();
    }
    // try-with-resources closes the jar on every return path, including the IOException path.
    try (JarFile jar = new JarFile(file)) {
      Manifest manifest = jar.getManifest();
      if (manifest == null) {
        LOGGER.warn("Java agent jar '{}' has no manifest", jarPath);
        return Collections.emptyList();
      }
      Attributes mainAttributes = manifest.getMainAttributes();
      List<ManifestEntry> entries = new ArrayList<>();
      // Iterates the header list rather than the manifest, so entries come out in
      // AGENT_MANIFEST_HEADERS order and unrelated headers are never copied.
      for (String header : AGENT_MANIFEST_HEADERS) {
        String value = mainAttributes.getValue(header);
        if (value != null && !value.isBlank()) {
          entries.add(new ManifestEntry(header, value));
        }
      }
      if (entries.isEmpty()) {
        LOGGER.info("Java agent jar '{}' has a manifest but none of the reported headers {} are present",
                    jarPath, AGENT_MANIFEST_HEADERS);
      }
      return entries;
    } catch (IOException e) {
      // An unreadable jar, such as one that is not a valid archive, is logged with its stack trace
      // and treated like a jar without metadata.
      LOGGER.warn("Unable to read manifest for java agent '{}'", jarPath, e);
      return Collections.emptyList();
    }
  }

  private static void writeJavaAgent(JavaAgent agent, Writer writer) throws IOException {
    writer.write("  - " + agent.path + System.lineSeparator());
    writer.write("    Options: " + formatOptions(agent.options) + System.lineSeparator());
    if (!agent.manifestEntries.isEmpty()) {
      // Aligns the values in one column: with 'Premain-Class' (13 chars) and
      // 'Can-Redefine-Classes' (20 chars), the width is 20 and the first name gets 7 trailing
      // spaces.
      int width = agent.manifestEntries.stream().mapToInt(e -> e.name.length()).max().orElse(0);
      for (ManifestEntry entry : agent.manifestEntries) {
        writer.write("    %s: %s%s".formatted(padRight(entry.name, width), entry.value, System.lineSeparator()));
      }
    } else {
      writer.write("    (no manifest metadata available)" + System.lineSeparator());
    }
  }

  private static void writeNativeAgent(NativeAgent agent, Writer writer) throws IOException {
    writer.write("  - %s (%s)%s".formatted(agent.name, agent.flag, System.lineSeparator()));
    writer.write("    Options: " + formatOptions(agent.options) + System.lineSeparator());
    if (agent.fileExists != null) {
      writer.write("    File exists: " + agent.fileExists + System.lineSeparator());
    }
  }

  /**
   * null means the spec had no '=' at all; an empty string means it ended with '='. Each case is
   * labelled distinctly so the two can be told apart.
   */
  private static String formatOptions(String options) {
    if (options == null) {
      return "(none)";
    }
    if (options.isEmpty()) {
      return "(empty)";
    }
    return maskSensitiveOptions(options);
  }

  /**
   * Masks values of comma-delimited agent options whose key names match
   * {@link #SENSITIVE_OPTION_KEY_FRAGMENTS} (license keys, secrets, passwords, etc.). For bare values
   * without a key, masks any part that looks like a token-shaped value.
   * <p>
   * Keyed parts whose key is safe-listed or matches no sensitive fragment, and bare parts that are not
   * token-like, are left untouched (e.g. {@code launch=/path/to/prog.jar} renders verbatim).
   */
  static String maskSensitiveOptions(String options) {
    final StringBuilder result = new StringBuilder(options.length());
    // String.split drops trailing empty strings, so 'a,b,' renders as 'a,b'; empty parts in the
    // middle are kept, so 'a,,b' stays 'a,,b'.
    final String[] parts = options.split(",");
    for (int i = 0; i < parts.length; i++) {
      if (i > 0) {
        result.append(',');
      }
      // Each part is masked on its own and rejoined with commas, so untouched parts keep their
      // original text and position.
      result.append(maskOptionPart(parts[i]));
    }
    return result.toString();
  }

  /**
   * Examples: 'password=abc' becomes 'password=****'; 'keystore=/tmp/ks' is unchanged because it
   * is allow-listed; 'debug' is unchanged because it is bare and short; a bare string of 24
   * letters and digits becomes '****'.
   */
  private static String maskOptionPart(String part) {
    final int eq = part.indexOf('=');
    // && binds tighter than ||. A part containing '=' is therefore treated as bare only when
    // everything from its first '=' onward is '=' characters and the whole part, padding included,
    // matches TOKEN_LIKE_VALUE. So 20 letters followed by '==' becomes '****', while 'token='
    // fails the length test and continues to the key checks, coming out as 'token=****'.
    if (eq < 0 || part.substring(eq).matches("=+") && TOKEN_LIKE_VALUE.matcher(part).matches()) {
      // Bare value form (options with no key, or a token ending in '=' padding). Mask if the value itself looks like
      // secret-ish material; leave simple flags alone.
      return TOKEN_LIKE_VALUE.matcher(part).matches() ? MASK : part;
    }
    final String key = part.substring(0, eq);
    // Keys are compared lower-cased, so 'ApiKey' matches as 'apikey'.
    final String keyLc = key.toLowerCase();
    // The allow-list is checked first and matched exactly. 'keystore' survives although it
    // contains 'key', while 'keystorepass' does not match exactly and is masked.
    if (SAFE_OPTION_KEYS.contains(keyLc)) {
      return part;
    }
    // Set.of has no fixed iteration order, but any matching fragment produces the same output, so
    // the order cannot change the result.
    for (String fragment : SENSITIVE_OPTION_KEY_FRAGMENTS) {
      if (keyLc.contains(fragment)) {
        return key + "=" + MASK;
      }
    }
    return part;
  }

  private static String padRight(String value, int width) {
    // Names already at or beyond the width are returned unchanged; names are never truncated.
    if (value.length() >= width) {
      return value;
    }
    return value + " ".repeat(width - value.length());
  }

  private static TroubleshootingOperationDefinition createOperationDefinition() {
    return new DefaultTroubleshootingOperationDefinition(JVM_AGENTS_OPERATION_NAME, JVM_AGENTS_OPERATION_DESCRIPTION);
  }

  private record JavaAgent(String path, String options, List<ManifestEntry> manifestEntries) {
  }

  private record NativeAgent(String name, String flag, String options, Boolean fileExists) {
  }

  private record ManifestEntry(String name, String value) {
  }
}
