/*
 * Checks that the jar handler made by the factory opens every connection with caching off, so a
 * jar replaced on disk is read afresh. A temporary directory holds the jar, which is rewritten
 * between two reads of the same jar URL. The test also checks that the factory gives no handler
 * for another protocol.
 */
package org.mule.runtime.module.artifact.api.classloader.jar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NonCachingURLStreamHandlerFactoryTest {

  @TempDir
  Path dir;

  /**
   * The archive is written to a side file and then moved over the target. The move swaps in a
   * whole new file, and REPLACE_EXISTING lets the second write succeed.
   */
  private void writeJar(Path jar, String content) throws Exception {
    Path tmp = dir.resolve("tmp.jar");
    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(tmp))) {
      out.putNextEntry(new JarEntry("a.txt"));
      out.write(content.getBytes(StandardCharsets.UTF_8));
    }
    Files.move(tmp, jar, StandardCopyOption.REPLACE_EXISTING);
  }

  private String read(URLStreamHandlerFactory factory, String spec) throws Exception {
    // Passing the handler explicitly makes the URL use the factory's jar handler instead of the
    // JVM's default one.
    URLConnection connection = new URL(null, spec, factory.createURLStreamHandler("jar")).openConnection();
    // This runs on every read, so both connections must report caching off.
    assertFalse(connection.getUseCaches());
    try (InputStream in = connection.getInputStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  @Test
  void replacedJarIsReadAnew() throws Exception {
    URLStreamHandlerFactory factory = CachingURLStreamHandlerFactory.getCachingURLStreamHandlerFactory();
    Path jar = dir.resolve("lib.jar");
    String spec = "jar:" + jar.toUri() + "!/a.txt";
    writeJar(jar, "one");
    assertEquals("one", read(factory, spec));
    writeJar(jar, "two");
    // Getting "two" shows the second connection reopened the replaced file rather than reusing the
    // first one's content.
    assertEquals("two", read(factory, spec));
    // By the URLStreamHandlerFactory contract, null for "http" leaves that protocol to the JVM's
    // default handler.
    assertNull(factory.createURLStreamHandler("http"));
  }
}
