/*
 * Runs a real smbd under a temporary folder with a generated smb.conf, after checking that nothing
 * already answers on the port, and waits up to 20 seconds for it to accept connections.
 */
package stubs;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Not a stand-in: starts Debian's samba (smbd) on loopback, on the port given (the share list of
 * jcifs-ng goes to 445), sharing one printer (jobs written to it land in the folder printed()) and one folder, for guests.
 */
public class SambaShare implements Closeable {
    private final File dir;
    private Process smbd;

    public SambaShare() throws IOException {
        dir = Files.createTempDirectory("samba").toFile();
    }

    public void start(int port, String printer, String folder) throws Exception {
        try (Socket taken = new Socket("127.0.0.1", port)) {
            throw new IOException("port " + port + " is taken by another server");
        } catch (java.net.ConnectException free) {
            // the port is free for this samba
        }
        for (String sub : new String[] {"lock", "state", "cache", "pid", "private", "spool", "printed", "share"}) {
            new File(dir, sub).mkdirs();
        }
        new File(dir, "spool").setWritable(true, false);
        String d = dir.getAbsolutePath();
        String conf = "[global]\n smb ports = " + port + "\n interfaces = 127.0.0.1\n bind interfaces only = yes\n"
                + " disable netbios = yes\n lock directory = " + d + "/lock\n state directory = " + d + "/state\n"
                + " cache directory = " + d + "/cache\n pid directory = " + d + "/pid\n private dir = " + d + "/private\n"
                + " log file = " + d + "/log.%m\n map to guest = Bad User\n load printers = no\n printing = bsd\n"
                + " printcap name = /dev/null\n disable spoolss = yes\n"
                + "[" + printer + "]\n path = " + d + "/spool\n printable = yes\n guest ok = yes\n"
                + " print command = mv %s " + d + "/printed/\n"
                + "[" + folder + "]\n path = " + d + "/share\n guest ok = yes\n read only = yes\n";
        File confFile = new File(dir, "smb.conf");
        Files.writeString(confFile.toPath(), conf);
        smbd = new ProcessBuilder("smbd", "--foreground", "-s", confFile.getAbsolutePath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "smbd.out")).start();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IOException("smbd did not start: " + Files.readString(new File(dir, "smbd.out").toPath()));
    }

    /** The folder the shared printer's jobs land in. */
    public File printed() {
        return new File(dir, "printed");
    }

    @Override
    public void close() {
        if (smbd != null) {
            smbd.destroy();
        }
    }
}
