package examples.misc;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.mule.runtime.module.artifact.api.classloader.jar.CachingURLStreamHandlerFactory;

/**
 * Reads an entry of a copy of the given jar through a jar: URL with the non-caching handler, replaces the copy with a
 * jar whose entry holds the given text, and reads the same URL again. Usage: NonCachingJarRead file.jar entry text
 */
public class NonCachingJarRead {

  public static void main(String[] args) throws IOException {
    Path jar = Files.createTempDirectory("jar-read").resolve("copy.jar");
    jar.getParent().toFile().deleteOnExit();
    Files.copy(Paths.get(args[0]), jar);
    jar.toFile().deleteOnExit();
    URL url = new URL(null, "jar:" + jar.toUri() + "!/" + args[1],
                      CachingURLStreamHandlerFactory.getCachingURLStreamHandlerFactory().createURLStreamHandler("jar"));
    try {
      System.out.println("before: " + read(url));
      Path replacement = Files.createTempFile(jar.getParent(), "new", ".jar");
      try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(replacement))) {
        out.putNextEntry(new JarEntry(args[1]));
        out.write(args[2].getBytes(StandardCharsets.UTF_8));
      }
      Files.move(replacement, jar, StandardCopyOption.REPLACE_EXISTING);
      System.out.println("after:  " + read(url));
    } catch (FileNotFoundException e) {
      System.out.println("refused: " + e.getMessage());
    }
  }

  private static String read(URL url) throws IOException {
    try (InputStream in = url.openStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
