package com.alvero.api;

import com.alvero.Constants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Talks to the profiler agent inside the profiled JVM over one TCP connection, opened at
 * construction. After a version handshake every call is one request (command name, a number and a
 * text) and one reply (success flag, a text and a list of numbers); a refused request throws with
 * the agent's message.
 */
final class ControllerImpl {
  private final String myHost;
  private final int myPort;
  private final Socket mySocket;
  private final DataInputStream myIn;
  private final DataOutputStream myOut;

  ControllerImpl(String host, int port) throws Exception {
    myHost = host;
    myPort = port;
    mySocket = new Socket(host, port);
    try {
      myIn = new DataInputStream(new BufferedInputStream(mySocket.getInputStream()));
      myOut = new DataOutputStream(new BufferedOutputStream(mySocket.getOutputStream()));
      myOut.writeInt(Constants.UI_PROTOCOL_VERSION);
      myOut.flush();
      int agentVersion = myIn.readInt();
      if (agentVersion != Constants.AGENT_PROTOCOL_VERSION) {
        throw new IOException("Unsupported profiler agent protocol version " + agentVersion + " at " + host + ":" + port);
      }
    } catch (Exception e) {
      try {
        mySocket.close();
      } catch (IOException closeError) {
        e.addSuppressed(closeError);
      }
      throw e;
    }
  }

  String getHost() {
    return myHost;
  }

  int getPort() {
    return myPort;
  }

  /**
   * @param snapshotName file name for the snapshot, or null to let the agent choose one
   */
  String captureSnapshot(long snapshotFlags, String snapshotName) throws Exception {
    return call("captureSnapshot", snapshotFlags, snapshotName).text;
  }

  void startAllocationRecording(long mode) throws Exception {
    call("startAllocationRecording", mode, null);
  }

  void stopAllocationRecording() throws Exception {
    call("stopAllocationRecording", 0L, null);
  }

  void startCPUProfiling(long mode, String filters) throws Exception {
    call("startCPUProfiling", mode, filters);
  }

  void stopCPUProfiling() throws Exception {
    call("stopCPUProfiling", 0L, null);
  }

  void startMonitorProfiling() throws Exception {
    call("startMonitorProfiling", 0L, null);
  }

  void stopMonitorProfiling() throws Exception {
    call("stopMonitorProfiling", 0L, null);
  }

  void markMemory(int type, String description) {
    try {
      call("markMemory", type, description);
    } catch (IOException e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  long[] forceGC() throws Exception {
    return call("forceGC", 0L, null).numbers;
  }

  long getStatus() throws Exception {
    return call("getStatus", 0L, null).numbers[0];
  }

  private synchronized Reply call(String command, long number, String text) throws IOException {
    myOut.writeUTF(command);
    myOut.writeLong(number);
    myOut.writeUTF(text == null ? "" : text);
    myOut.flush();
    boolean ok = myIn.readBoolean();
    Reply reply = new Reply();
    reply.text = myIn.readUTF();
    reply.numbers = new long[myIn.readInt()];
    for (int i = 0; i < reply.numbers.length; i++) {
      reply.numbers[i] = myIn.readLong();
    }
    if (!ok) {
      throw new IOException(reply.text);
    }
    return reply;
  }

  private static final class Reply {
    String text;
    long[] numbers;
  }
}
