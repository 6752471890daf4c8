/*
 * STAND-IN SERVER (not the real one): a small local replacement for the licence and payment server
 * that the app's ZalbeDor names at a fixed address, plus the update file and a TCP probe port.
 * Run: java stubs/StubServer.java <dir>   (JDK 17 source launch; loopback only)
 * - HTTPS on 127.0.0.1 with a self-signed certificate made at start (keytool into <dir>).
 *   POST /api/license/validate  always refuses: {"status":"invalid","reason":"invalid_key"}
 *   POST /api/payment/init      a fresh deposit address and an amount for the requesting device
 *   POST /api/payment/check     "waiting" for an address it handed out, an error otherwise
 *   POST /api/payment/status    "pending": no payment ever arrives here
 *   GET  /update.json           the file <dir>/update.json as the run wrote it (404 if absent)
 * - A TCP port that accepts and closes connections, for the app's RTT probes.
 * - A TLS port that completes a handshake with the same certificate, for the app's TLS timing.
 * It writes <dir>/stub.properties: the settings that point the app at it (server url, host and
 * certificate pin, update url, probe host and port, TLS port, and a trust store holding its certificate).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class StubServer {
  static final char[] PASS = "stubpass".toCharArray();
  static final String BASE58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
  static final SecureRandom RANDOM = new SecureRandom();
  /** Deposit address -> amount, for the addresses handed out on init. */
  static final Map<String, String> deposits = new ConcurrentHashMap<>();
  /** Device id -> its latest deposit address. */
  static final Map<String, String> devices = new ConcurrentHashMap<>();

  public static void main(String[] args) throws Exception {
    File dir = new File(args.length > 0 ? args[0] : "target/stub");
    dir.mkdirs();
    File keys = new File(dir, "stub.p12"), trust = new File(dir, "trust.p12");
    if (!keys.exists()) {
      keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
          "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keys.getPath());
      File cer = new File(dir, "stub.cer");
      keytool("-exportcert", "-alias", "stub", "-keystore", keys.getPath(), "-file", cer.getPath());
      trust.delete();
      keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cer.getPath(), "-storetype", "PKCS12", "-keystore", trust.getPath());
    }
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(keys)) { ks.load(in, PASS); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, PASS);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    Certificate cert = ks.getCertificate("stub");
    String pin = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(cert.getPublicKey().getEncoded()));

    InetAddress loopback = InetAddress.getByName("127.0.0.1");
    HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(ssl));
    https.createContext("/api/license/validate", ex -> {
      String key = field(body(ex), "license_key");
      reply(ex, 403, "{\"status\":\"invalid\",\"reason\":\"invalid_key\",\"message\":\"License key "
          + json(key == null ? "" : key) + " is not valid\"}");
    });
    https.createContext("/api/payment/init", ex -> {
      String device = field(body(ex), "device_id");
      StringBuilder address = new StringBuilder("T");
      for (int i = 0; i < 33; i++) address.append(BASE58.charAt(RANDOM.nextInt(BASE58.length())));
      // A unique fraction tells deposits of the same price apart.
      String amount = String.format(java.util.Locale.US, "49.%03d", 1 + RANDOM.nextInt(999));
      deposits.put(address.toString(), amount);
      if (device != null) devices.put(device, address.toString());
      reply(ex, 200, "{\"wallet\":\"" + address + "\",\"amount\":\"" + amount + "\"}");
    });
    https.createContext("/api/payment/check", ex -> {
      String address = field(body(ex), "deposit_address");
      String amount = address == null ? null : deposits.get(address);
      if (amount == null) {
        reply(ex, 404, "{\"status\":\"error\",\"message\":\"Unknown deposit address\"}");
      } else {
        reply(ex, 200, "{\"status\":\"waiting\",\"message\":\"Waiting for " + amount + " USDT to " + address + "\"}");
      }
    });
    https.createContext("/api/payment/status", ex -> {
      String device = field(body(ex), "device_id");
      String address = device == null ? null : devices.get(device);
      reply(ex, 200, "{\"status\":\"pending\",\"message\":\"No payment received"
          + (address == null ? "" : " at " + address) + "\"}");
    });
    https.createContext("/update.json", ex -> {
      File f = new File(dir, "update.json");
      if (f.exists()) reply(ex, 200, Files.readString(f.toPath()));
      else reply(ex, 404, "{}");
    });
    https.start();

    ServerSocket probe = new ServerSocket(0, 50, loopback);
    serve(probe, s -> s.setSoLinger(true, 0));
    ServerSocket tls = ssl.getServerSocketFactory().createServerSocket(0, 50, loopback);
    serve(tls, s -> { s.setSoTimeout(5000); ((SSLSocket) s).startHandshake(); });

    String base = "https://127.0.0.1:" + https.getAddress().getPort();
    Properties p = new Properties();
    p.setProperty("priretor.server.url", base);
    p.setProperty("priretor.server.host", "127.0.0.1");
    p.setProperty("priretor.server.pin", pin);
    p.setProperty("priretor.update.url", base + "/update.json");
    p.setProperty("priretor.probe.host", "127.0.0.1");
    p.setProperty("priretor.probe.port", String.valueOf(probe.getLocalPort()));
    p.setProperty("priretor.tls.port", String.valueOf(tls.getLocalPort()));
    p.setProperty("javax.net.ssl.trustStore", trust.getAbsolutePath());
    p.setProperty("javax.net.ssl.trustStorePassword", new String(PASS));
    p.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    File tmp = new File(dir, "stub.properties.tmp");
    try (FileOutputStream out = new FileOutputStream(tmp)) { p.store(out, "settings pointing the app at this stand-in"); }
    tmp.renameTo(new File(dir, "stub.properties"));
    System.out.println("stand-in server on " + base + ", probe port " + probe.getLocalPort() + ", TLS port " + tls.getLocalPort() + ", settings in " + new File(dir, "stub.properties"));
  }

  interface Handler { void handle(Socket s) throws Exception; }

  /** Accepts on [server] until it closes, each connection handed to [handler]; a failed one does not stop it. */
  static void serve(ServerSocket server, Handler handler) {
    Thread acceptor = new Thread(() -> {
      while (!server.isClosed()) {
        try (Socket s = server.accept()) { handler.handle(s); } catch (Exception e) { /* next connection */ }
      }
    });
    acceptor.setDaemon(true);
    acceptor.start();
  }

  static void keytool(String... args) throws Exception {
    String[] cmd = new String[args.length + 5];
    cmd[0] = System.getProperty("java.home") + "/bin/keytool";
    System.arraycopy(args, 0, cmd, 1, args.length);
    cmd[args.length + 1] = "-storepass";
    cmd[args.length + 2] = new String(PASS);
    cmd[args.length + 3] = "-keypass";
    cmd[args.length + 4] = new String(PASS);
    if (args[0].equals("-exportcert") || args[0].equals("-importcert")) {
      cmd = java.util.Arrays.copyOf(cmd, args.length + 3);
    }
    Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(proc.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (proc.waitFor() != 0) throw new IllegalStateException("keytool failed: " + out);
  }

  static String body(HttpExchange ex) throws java.io.IOException {
    return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
  }

  /** The string value of a top-level field in a flat JSON object, or null. */
  static String field(String body, String name) {
    Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
    return m.find() ? m.group(1) : null;
  }

  static String json(String s) {
    return s.replace("\\", "\\\\").replace("\"", "\\\"");
  }

  static void reply(HttpExchange ex, int code, String body) throws java.io.IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(code, bytes.length);
    ex.getResponseBody().write(bytes);
    ex.close();
  }
}
