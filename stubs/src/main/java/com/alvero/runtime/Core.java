// Stand-in for the profiler agent that runs inside a profiled JVM: a small TCP server on loopback that keeps the
// profiling modes as real state, answers the status bit mask from it, writes snapshot files and runs a GC. It speaks
// the protocol of com.alvero.api.ControllerImpl. Run on its own: java com.alvero.runtime.Core [port [snapshotDir]].
package com.alvero.runtime;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class Core {

  /** Port of the agent running in this JVM, null when none runs; read by reflection by the controller. */
  public static Integer ourPort;

  static final int AGENT_PROTOCOL_VERSION = 20070719;

  private final ServerSocket serverSocket;
  private final File snapshotDir;
  private long allocationMode;
  private long cpuMode;
  private String cpuFilters = "";
  private boolean monitorProfiling;
  private final List<String> markers = new ArrayList<String>();
  private int snapshotCount;

  private Core(ServerSocket serverSocket, File snapshotDir) {
    this.serverSocket = serverSocket;
    this.snapshotDir = snapshotDir;
  }

  /** Starts the agent on loopback; port 0 picks a free one. Sets {@link #ourPort}. */
  public static Core start(int port, File snapshotDir) throws IOException {
    final Core core = new Core(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), snapshotDir);
    Thread acceptor = new Thread(new Runnable() {

      public void run() {
        core.acceptLoop();
      }
    }, "profiler-agent");
    acceptor.setDaemon(true);
    acceptor.start();
    ourPort = core.getPort();
    return core;
  }

  public int getPort() {
    return serverSocket.getLocalPort();
  }

  public void stop() throws IOException {
    ourPort = null;
    serverSocket.close();
  }

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 10001;
    File dir = args.length > 1 ? new File(args[1]) : new File(System.getProperty("user.home"), "Snapshots");
    Core core = start(port, dir);
    System.out.println("Profiler agent listening on " + InetAddress.getLoopbackAddress().getHostAddress() + ":"
        + core.getPort() + ", snapshots in " + dir.getAbsolutePath());
    Thread.currentThread().join();
  }

  private void acceptLoop() {
    while (!serverSocket.isClosed()) {
      try {
        final Socket socket = serverSocket.accept();
        Thread session = new Thread(new Runnable() {

          public void run() {
            serve(socket);
          }
        }, "profiler-agent-session");
        session.setDaemon(true);
        session.start();
      } catch (IOException e) {
        // closed by stop()
      }
    }
  }

  private void serve(Socket socket) {
    try {
      DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
      in.readInt();
      out.writeInt(AGENT_PROTOCOL_VERSION);
      out.flush();
      while (true) {
        String command = in.readUTF();
        long number = in.readLong();
        String text = in.readUTF();
        boolean ok = true;
        String replyText = "";
        long[] numbers = new long[0];
        try {
          synchronized (this) {
            if ("captureSnapshot".equals(command)) {
              replyText = captureSnapshot(number, text);
            } else if ("startAllocationRecording".equals(command)) {
              allocationMode = number;
            } else if ("stopAllocationRecording".equals(command)) {
              allocationMode = 0;
            } else if ("startCPUProfiling".equals(command)) {
              cpuMode = number;
              cpuFilters = text;
            } else if ("stopCPUProfiling".equals(command)) {
              cpuMode = 0;
            } else if ("startMonitorProfiling".equals(command)) {
              monitorProfiling = true;
            } else if ("stopMonitorProfiling".equals(command)) {
              monitorProfiling = false;
            } else if ("markMemory".equals(command)) {
              markers.add(number + " " + text);
            } else if ("forceGC".equals(command)) {
              numbers = forceGC();
            } else if ("getStatus".equals(command)) {
              numbers = new long[] {status()};
            } else {
              throw new IllegalArgumentException("Unknown agent command: " + command);
            }
          }
        } catch (Exception e) {
          ok = false;
          replyText = String.valueOf(e.getMessage());
        }
        out.writeBoolean(ok);
        out.writeUTF(replyText);
        out.writeInt(numbers.length);
        for (long n : numbers) {
          out.writeLong(n);
        }
        out.flush();
      }
    } catch (EOFException e) {
      // controller closed the connection
    } catch (IOException e) {
      // connection lost
    } finally {
      try {
        socket.close();
      } catch (IOException e) {
        // nothing left to do
      }
    }
  }

  private long status() {
    return (allocationMode & 0x42L) | (cpuMode & 0x2cL) | (monitorProfiling ? 0x80L : 0L);
  }

  private long[] forceGC() {
    long before = heapUsed();
    System.gc();
    return new long[] {before, heapUsed()};
  }

  private static long heapUsed() {
    return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed();
  }

  private String captureSnapshot(long flags, String name) throws IOException {
    if (!snapshotDir.isDirectory() && !snapshotDir.mkdirs()) {
      throw new IOException("Cannot create snapshot directory " + snapshotDir);
    }
    boolean hprof = (flags & 16L) != 0;
    String base = name.length() > 0 ? name
        : "snapshot-" + new SimpleDateFormat("yyyy-MM-dd-HHmmss").format(new Date()) + "-" + (++snapshotCount);
    File file = new File(snapshotDir, base + (hprof ? ".hprof" : ".snapshot"));
    if (hprof) {
      ManagementFactory.getPlatformMXBean(com.sun.management.HotSpotDiagnosticMXBean.class)
          .dumpHeap(file.getAbsolutePath(), true);
      return file.getAbsolutePath();
    }
    PrintWriter w = new PrintWriter(new FileWriter(file));
    try {
      w.println("flags=" + flags);
      w.println("time=" + new Date());
      w.println("status=" + status());
      w.println("cpuFilters=" + cpuFilters.replace('\n', ','));
      w.println("markers=" + markers);
      if ((flags & 1L) != 0) {
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        w.println("heapUsed=" + heap.getUsed());
        w.println("heapCommitted=" + heap.getCommitted());
        w.println("heapMax=" + heap.getMax());
      }
    } finally {
      w.close();
    }
    return file.getAbsolutePath();
  }
}
