package examples.misc;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.mule.runtime.core.internal.util.version.JdkVersionUtils.JdkVersion;
import org.mule.runtime.module.extension.internal.manager.jdk.ExtensionJvmEnforcement;
import org.mule.runtime.module.extension.internal.manager.jdk.UnsupportedJvmVersionException;
import org.slf4j.LoggerFactory;

/**
 * Checks an extension's declared Java versions against the running JVM with the enforcement mode of the system property
 * mule.jvm.version.extension.enforcement (STRICT, LOOSE or DISABLED; STRICT when unset) and prints the outcome (a LOOSE
 * mismatch is logged as a warning). Usage: JvmEnforcementCheck extension version...
 */
public class JvmEnforcementCheck {

  public static void main(String[] args) {
    try {
      ExtensionJvmEnforcement enforcement = ExtensionJvmEnforcement.fromSystemProperty();
      JdkVersion running = new JdkVersion(System.getProperty("java.version"));
      System.out.println("Enforcement " + enforcement + ", running Java " + running);
      enforcement.createValidator(running, LoggerFactory.getLogger(JvmEnforcementCheck.class))
          .validateJdkSupport(args[0], new LinkedHashSet<>(Arrays.asList(args).subList(1, args.length)));
      System.out.println("accepted: " + args[0]);
    } catch (UnsupportedJvmVersionException | IllegalArgumentException e) {
      System.out.println("refused: " + e.getMessage());
    }
  }
}
