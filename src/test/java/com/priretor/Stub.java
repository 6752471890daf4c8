package com.priretor;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/** Starts stubs/StubServer.java once per JVM and loads its stub.properties into the system properties. */
public final class Stub {
  private Stub() {}

  public static synchronized void start() throws Exception {
    if (System.getProperty("priretor.probe.port") != null) return;
    // Naming the folder by process id keeps test JVMs that run at the same time from sharing
    // files.
    File dir = new File("target/stub-" + ProcessHandle.current().pid());
    File props = new File(dir, "stub.properties");
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StubServer.java", dir.getPath())
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
    Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
    // Polls every 100 ms for at most 600 rounds, about a minute, and fails early if the child
    // exits. If the file is still missing after that, the FileInputStream below throws.
    for (int i = 0; i < 600 && !props.exists(); i++) {
      if (!p.isAlive()) throw new IllegalStateException("stand-in server exited: " + p.exitValue());
      Thread.sleep(100);
    }
    Properties loaded = new Properties();
    try (FileInputStream in = new FileInputStream(props)) { loaded.load(in); }
    loaded.forEach((k, v) -> System.setProperty((String) k, (String) v));
  }

  /** The stand-in's working folder, where the run writes update.json. */
  public static File dir() {
    // The trust store sits in the server's folder, so its parent is that folder. Before start()
    // sets the property, new File(null) throws.
    return new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile();
  }
}
