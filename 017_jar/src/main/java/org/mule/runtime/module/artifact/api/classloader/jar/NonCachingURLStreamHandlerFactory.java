package org.mule.runtime.module.artifact.api.classloader.jar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Handles {@code jar:} URLs without caches: every connection opens its own {@link JarFile} and closes it when its stream is
 * closed, so a jar is never held open after use and a replaced jar is read anew. Other protocols are left to the default
 * handlers.
 */
public class NonCachingURLStreamHandlerFactory implements URLStreamHandlerFactory {

  @Override
  public URLStreamHandler createURLStreamHandler(String protocol) {
    return "jar".equals(protocol) ? new NonCachingJarURLStreamHandler() : null;
  }

  private static class NonCachingJarURLStreamHandler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
      NonCachingJarURLConnection connection = new NonCachingJarURLConnection(url);
      connection.setUseCaches(false);
      return connection;
    }
  }

  private static class NonCachingJarURLConnection extends JarURLConnection {

    private JarFile jarFile;
    private JarEntry jarEntry;

    NonCachingJarURLConnection(URL url) throws IOException {
      super(url);
    }

    @Override
    public void connect() throws IOException {
      if (connected) {
        return;
      }
      jarFile = openJarFile(getJarFileURL());
      if (getEntryName() != null) {
        jarEntry = jarFile.getJarEntry(getEntryName());
        if (jarEntry == null) {
          jarFile.close();
          throw new FileNotFoundException("JAR entry " + getEntryName() + " not found in " + getJarFileURL());
        }
      }
      connected = true;
    }

    private static JarFile openJarFile(URL jarFileUrl) throws IOException {
      if ("file".equals(jarFileUrl.getProtocol())) {
        try {
          return new JarFile(new File(jarFileUrl.toURI()));
        } catch (URISyntaxException e) {
          throw new IOException(e);
        }
      }
      URLConnection connection = jarFileUrl.openConnection();
      connection.setUseCaches(false);
      File copy = File.createTempFile("jar_cache", null);
      try (InputStream in = connection.getInputStream()) {
        Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
      } catch (IOException e) {
        copy.delete();
        throw e;
      }
      return new JarFile(copy, true, JarFile.OPEN_READ | JarFile.OPEN_DELETE);
    }

    @Override
    public JarFile getJarFile() throws IOException {
      connect();
      return jarFile;
    }

    @Override
    public JarEntry getJarEntry() throws IOException {
      connect();
      return jarEntry;
    }

    @Override
    public InputStream getInputStream() throws IOException {
      connect();
      if (jarEntry == null) {
        throw new IOException("no entry name specified");
      }
      return new FilterInputStream(jarFile.getInputStream(jarEntry)) {

        @Override
        public void close() throws IOException {
          try {
            super.close();
          } finally {
            jarFile.close();
          }
        }
      };
    }

    @Override
    public long getContentLengthLong() {
      try {
        boolean wasConnected = connected;
        connect();
        long length = jarEntry == null ? -1 : jarEntry.getSize();
        if (!wasConnected) {
          jarFile.close();
          jarFile = null;
          jarEntry = null;
          connected = false;
        }
        return length;
      } catch (IOException e) {
        return -1;
      }
    }
  }
}
