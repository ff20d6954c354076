// Stands in for a network scanner: Debian's SANE daemon (saned, package sane-utils, which .ci/run
// installs) on loopback, on a port of its own, serving one scanner of SANE's "test" backend with
// its own configuration folder. The scanner computes each page from its options (size from
// resolution and area, grey or colour from the mode) and reads slowly enough to be cancelled
// midway.
package stubs;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

public final class SanedStandIn implements AutoCloseable {
    public final int port;
    private final File config;
    private final Process process;

    public SanedStandIn() throws IOException, InterruptedException {
        config = Files.createTempDirectory("saned").toFile();
        write(new File(config, "dll.conf"), "test\n");
        write(new File(config, "saned.conf"), "127.0.0.1\nlocalhost\n");
        // Debian's settings of the test scanner, then this one's: one scanner, a picture in colour,
        // read in small parts.
        write(new File(config, "test.conf"), new String(Files.readAllBytes(new File("/etc/sane.d/test.conf").toPath()))
                + "\nnumber_of_devices 1\ntest-picture \"Color pattern\"\n"
                + "read-limit true\nread-limit-size 4096\nread-delay true\nread-delay-duration 2000\n");
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        ProcessBuilder builder = new ProcessBuilder("/usr/sbin/saned", "-l", "-b", "127.0.0.1", "-p", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(new File(config, "saned.log"));
        builder.environment().put("SANE_CONFIG_DIR", config.getPath());
        process = builder.start();
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(50);
            }
        }
        close();
        throw new IOException("saned did not start");
    }

    /** The net.conf line that points the SANE library at this daemon. */
    public String host() {
        return "127.0.0.1:" + port;
    }

    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes());
    }

    @Override
    public void close() {
        process.descendants().forEach(ProcessHandle::destroy);
        process.destroy();
        for (File file : config.listFiles()) file.delete();
        config.delete();
    }
}
