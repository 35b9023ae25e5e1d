/*
 * Writes the OAuth section of a troubleshooting report for a connection provider.
 * findOAuthProvider walks the HasDelegate chain from the given provider and stops at the first
 * object whose class simple name contains "oauth" in any case. render then writes that class's
 * full name. It also writes each non-static field of String, primitive, Number or Boolean type
 * whose name does not match SECRET_NAME, for the class and each superclass below Object. When no
 * such provider is found, a single NONE line is written instead.
 */
package org.mule.runtime.module.troubleshooting.internal.operations.utils;

import static java.lang.System.lineSeparator;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.regex.Pattern;

import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.connectivity.internal.connection.HasDelegate;

/**
 * Renders the OAuth setup of a connection provider: the first provider of the delegate chain (starting at the wrapped one)
 * whose class is an OAuth one, with its plain (text, number, boolean) fields. Secrets are never printed.
 */
public final class OAuthConfigRenderer {

  /**
   * The pattern must match the whole field name, ignoring case; for example clientSecret or
   * refreshTokenUrl match and are skipped, while clientId does not.
   */
  private static final Pattern SECRET_NAME = Pattern.compile("(?i).*(secret|password|credential|accesstoken|refreshtoken).*");

  private OAuthConfigRenderer() {}

  public static void render(ConnectionProvider<?> wrappedProvider, Indenter indent, Writer writer) throws IOException {
    Object oauthProvider = findOAuthProvider(wrappedProvider);
    if (oauthProvider == null) {
      writer.write(indent + "OAuth:                   " + RenderingUtils.NONE + lineSeparator());
      return;
    }
    writer.write(indent + "OAuth:" + lineSeparator());
    Indenter fieldIndent = indent.child();
    writer.write(fieldIndent + "Provider: " + oauthProvider.getClass().getName() + lineSeparator());
    // The provider's own fields are written first, then those declared in each superclass,
    // stopping before Object.
    for (Class<?> klass = oauthProvider.getClass(); klass != null && klass != Object.class; klass = klass.getSuperclass()) {
      for (Field field : klass.getDeclaredFields()) {
        if (Modifier.isStatic(field.getModifiers()) || SECRET_NAME.matcher(field.getName()).matches()
            || !(field.getType() == String.class || field.getType().isPrimitive()
                || Number.class.isAssignableFrom(field.getType()) || field.getType() == Boolean.class)) {
          continue;
        }
        Object value = RenderingUtils.readField(oauthProvider, field.getName());
        // Fields whose value is null are left out, and written values pass through redactUserInfo
        // first.
        if (value != null) {
          writer.write(fieldIndent + field.getName() + ": " + RenderingUtils.redactUserInfo(value.toString()) + lineSeparator());
        }
      }
    }
  }

  private static Object findOAuthProvider(Object provider) {
    Object current = provider;
    while (current != null) {
      // Only the simple name is checked, lowercased, so OAuthX and XOauthY both match.
      if (current.getClass().getSimpleName().toLowerCase().contains("oauth")) {
        return current;
      }
      // A provider that is neither OAuth nor a wrapper ends the search with no result.
      if (!(current instanceof HasDelegate)) {
        return null;
      }
      Object delegate = ((HasDelegate) current).getDelegate();
      // A self-referencing wrapper ends the walk.
      current = delegate != current ? delegate : null;
    }
    return null;
  }
}
