/*
 * Runs one PHP built-in server process per JVM, reused by every test, and resets its state before
 * each test. The first call to start installs an image content handler, picks a port, launches the
 * process and polls until the port accepts connections. Every call then repoints Sys_Config's
 * URLs, empties the data folder and clears the image cache. Both point and replyWithoutDatas
 * rewrite those same static URLs, so a test that changes them calls point(Server.port) to restore
 * them. The static port and data fields are read directly by tests.
 */
package com.cj.app.cg;

import com.cj.app.cg.util.Sys_Config;
import java.io.File;
import java.net.ContentHandler;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/** The shop server stand-in (stubs/server), run by PHP's built-in server, with a fresh data folder per test. */
final class Server {
    /**
     * Null until the first start; a non-null value means the server is already running.
     */
    private static Process php;
    static int port;
    static Path data;

    private Server() {}

    /** Starts the stand-in once (on port, or a free one for 0), empties its data folder and points the app at it. */
    static synchronized void start(int port) throws Exception {
        if (php == null) {
            try { // as on Android, URL.getContent() of a picture is its stream (the JVM would decode it with AWT)
                // The factory can be set only once per JVM. Returning null for non-image types
                // leaves those types to the default handlers.
                URLConnection.setContentHandlerFactory(type -> type.startsWith("image/") ? new ContentHandler() {
                    public Object getContent(URLConnection c) throws java.io.IOException {
                        return c.getInputStream();
                    }
                } : null);
            } catch (Error alreadySet) {
                // another sandbox set it
            }
            // Binding port 0 lets the OS choose a free port. The socket is closed before PHP binds
            // the same number.
            if (port == 0) {
                try (ServerSocket s = new ServerSocket(0)) {
                    port = s.getLocalPort();
                }
            }
            data = Files.createTempDirectory("cg_data");
            ProcessBuilder pb = new ProcessBuilder("php", "-S", "127.0.0.1:" + port, "stubs/server/router.php");
            pb.environment().put("CG_DATA", data.toString());
            pb.redirectErrorStream(true).redirectOutput(new File("target/php-server.log"));
            php = pb.start();
            Runtime.getRuntime().addShutdownHook(new Thread(php::destroy));
            // Tries to connect about 102 times, 50 ms apart, or roughly five seconds, then
            // rethrows the last connection error.
            for (int i = 0; ; i++) {
                try (Socket s = new Socket("127.0.0.1", port)) {
                    break;
                } catch (Exception e) {
                    if (i > 100) throw e;
                    Thread.sleep(50);
                }
            }
            // The parameter hides the field, hence the qualified name. Later calls reuse this port
            // whatever they pass.
            Server.port = port;
        }
        point(Server.port);
        try (Stream<Path> files = Files.walk(data)) {
            // Reverse order deletes children before their directories, so each directory is
            // already empty. The root is kept because the running process was given its path.
            files.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(data)).forEach(p -> p.toFile().delete());
        }
        // Otherwise pictures cached by an earlier test would be shown instead of being fetched
        // again.
        Sys_Config.imgCache.clear();
    }

    /** Points the app at the server on port; port 1 is closed, as with no network. */
    static void point(int port) {
        Sys_Config.web_root = "http://127.0.0.1:" + port + "/";
        Sys_Config.api_url = Sys_Config.web_root + "mobile/index.php?";
    }

    /** Points the app's calls at a valid JSON reply without datas, served from the data folder. */
    static void replyWithoutDatas() throws Exception {
        Files.write(Files.createDirectories(data.resolve("data")).resolve("refusal.json"), "{\"code\":400}".getBytes());
        // The trailing ? puts whatever the app appends into the query string, so every call
        // reaches the same file.
        Sys_Config.api_url = Sys_Config.web_root + "data/refusal.json?";
    }

    static void start() throws Exception {
        // Uses any free port.
        start(0);
    }
}
