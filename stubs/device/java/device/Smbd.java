/*
 * Part of the stand-in for the backup device ("the box"), used by the tests and by the start run;
 * it is not the device. Runs Debian's smbd (package samba) with a generated configuration, so the
 * app's jcifs 1.3.17 reads and writes the stand-in's share folders over SMB1 on 127.0.0.1:445.
 * Port 445 needs root and the private network namespace of stubs/device/bin/java.
 */
package device;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * One smbd process. Every client user name logs on as the Unix account {@link #UNIX_USER}: the
 * name the device was given is mapped onto it ("username map"), and its password is the one in
 * smbd's own password database. Shares use "force user = root", so files that tests make from
 * Java (as root) and files the app makes over SMB can be read and written by both.
 */
final class Smbd {

    /** The Unix account behind every SMB logon; created with useradd when missing. */
    static final String UNIX_USER = "backupdog";

    static final String SMBD = "/usr/sbin/smbd";
    static final String SMBPASSWD = "/usr/bin/smbpasswd";

    private static final int PORT = 445;

    private final File stateDir;
    private final File conf;
    private final File userMap;
    private Map<String, File> shares = new LinkedHashMap<>();
    private Process process;
    private Thread shutdownHook;

    /** @param stateDir a folder of this server's own for its configuration, databases and logs */
    Smbd(File stateDir) {
        this.stateDir = stateDir.getAbsoluteFile();
        this.conf = new File(this.stateDir, "smb.conf");
        this.userMap = new File(this.stateDir, "users.map");
    }

    File getConfigFile() {
        return conf;
    }

    File getLogFile() {
        return new File(stateDir, "log/log.smbd");
    }

    synchronized boolean isRunning() {
        return process != null && process.isAlive();
    }

    /**
     * Writes the configuration, sets the user, starts smbd and waits until 127.0.0.1:445 accepts.
     *
     * @param shares share name to folder, e.g. "sda1" to target/device/sda1
     */
    synchronized void start(Map<String, File> shares, String user, String password) throws IOException {
        if (isRunning()) {
            throw new IllegalStateException("smbd is already running");
        }
        this.shares = new LinkedHashMap<>(shares);
        if (!new File(SMBD).canExecute()) {
            throw new IOException(SMBD + " is missing: apt-get install -y samba");
        }
        ensureUnixUser();
        for (String dir : Arrays.asList("private", "lock", "state", "cache", "pid", "ncalrpc", "log")) {
            mkdirs(new File(stateDir, dir));
        }
        Files.setPosixFilePermissions(new File(stateDir, "private").toPath(), PosixFilePermissions.fromString("rwx------"));
        writeConfig(shares);
        writeUser(user, password);

        if (portOpen()) {
            throw new IOException("127.0.0.1:" + PORT + " is already taken: is another smbd running here?"
                    + " (run the JVM through stubs/device/bin/java, which gives it a network of its own)");
        }
        File log = new File(stateDir, "log/smbd.out");
        ProcessBuilder pb = new ProcessBuilder(SMBD, "-F", "-s", conf.getPath(), "-l", new File(stateDir, "log").getPath());
        pb.redirectErrorStream(true);
        pb.redirectOutput(ProcessBuilder.Redirect.appendTo(log));
        pb.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
        process = pb.start();
        final Process started = process;
        shutdownHook = new Thread("device-smbd-stop") {
            @Override
            public void run() {
                started.destroy();
            }
        };
        Runtime.getRuntime().addShutdownHook(shutdownHook);

        long deadline = System.currentTimeMillis() + 15000;
        while (!portOpen()) {
            if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                String why = process.isAlive() ? "did not open port " + PORT + " in time" : "exited with " + process.exitValue();
                stop();
                throw new IOException("smbd " + why + ": " + tail(log) + tail(getLogFile()));
            }
            sleep(50);
        }
    }

    /** Stops smbd with SIGTERM (and SIGKILL if it has not gone after 5 s). */
    synchronized void stop() {
        if (process == null) {
            return;
        }
        process.destroy();
        try {
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                process.waitFor(5, TimeUnit.SECONDS);
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        // The children that served connections leave when their parent has gone; wait for the
        // port to close so a next start in this namespace finds it free.
        long deadline = System.currentTimeMillis() + 5000;
        while (portOpen() && System.currentTimeMillis() < deadline) {
            sleep(50);
        }
        process = null;
        if (shutdownHook != null) {
            try {
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
            } catch (IllegalStateException ex) {
                // the JVM is already shutting down
            }
            shutdownHook = null;
        }
    }

    /**
     * Makes {@code user} with {@code password} the one SMB logon of a running smbd (a stopped one
     * takes them at its start). It is restarted with them (as the device reboots after the change): smbd's connection processes remember the last
     * name they mapped, so an old name could otherwise still log on over an open connection.
     */
    synchronized void setUser(String user, String password) throws IOException {
        if (isRunning()) {
            stop();
            start(shares, user, password);
        }
    }

    /**
     * The name is mapped onto the Unix account and the password set in smbd's password database.
     */
    private void writeUser(String user, String password) throws IOException {
        if (user == null || user.isEmpty()) {
            throw new IOException("an SMB user needs a name");
        }
        // Lines: "!unix = client name" maps a client name and stops; a client logging on with the
        // Unix account's own name when another name was given is sent to an account that has no
        // SMB password, so only the given name logs on.
        StringBuilder map = new StringBuilder();
        if (!user.equalsIgnoreCase(UNIX_USER)) {
            map.append('!').append(UNIX_USER).append(" = \"").append(user.replace("\"", "")).append("\"\n");
            map.append("!nobody = ").append(UNIX_USER).append('\n');
        }
        Files.write(userMap.toPath(), map.toString().getBytes(StandardCharsets.UTF_8));
        String pw = password == null ? "" : password;
        run(Arrays.asList(SMBPASSWD, "-c", conf.getPath(), "-a", "-s", UNIX_USER), pw + "\n" + pw + "\n");
    }

    private void writeConfig(Map<String, File> shares) throws IOException {
        Map<String, String> global = new LinkedHashMap<>();
        global.put("server role", "standalone server");
        global.put("server min protocol", "NT1");
        global.put("security", "user");
        global.put("map to guest", "Never");
        global.put("passdb backend", "tdbsam");
        global.put("username map", userMap.getPath());
        global.put("interfaces", "lo");
        global.put("bind interfaces only", "yes");
        global.put("smb ports", Integer.toString(PORT));
        global.put("disable netbios", "yes");
        global.put("host msdfs", "no");
        global.put("rpc start on demand helpers", "no");
        global.put("load printers", "no");
        global.put("printcap name", "/dev/null");
        global.put("disable spoolss", "yes");
        global.put("map archive", "no");
        global.put("create mask", "0644");
        global.put("directory mask", "0755");
        global.put("private dir", new File(stateDir, "private").getPath());
        global.put("lock directory", new File(stateDir, "lock").getPath());
        global.put("state directory", new File(stateDir, "state").getPath());
        global.put("cache directory", new File(stateDir, "cache").getPath());
        global.put("pid directory", new File(stateDir, "pid").getPath());
        global.put("ncalrpc dir", new File(stateDir, "ncalrpc").getPath());
        global.put("log file", new File(stateDir, "log/log.smbd").getPath());
        global.put("log level", "3 auth:5");

        StringBuilder sb = new StringBuilder();
        sb.append("# Generated by the device stand-in (stubs/device): not the device's own configuration.\n");
        sb.append("[global]\n");
        for (Map.Entry<String, String> e : global.entrySet()) {
            sb.append("   ").append(e.getKey()).append(" = ").append(e.getValue()).append('\n');
        }
        for (Map.Entry<String, File> share : shares.entrySet()) {
            File folder = share.getValue().getAbsoluteFile();
            mkdirs(folder);
            sb.append('[').append(share.getKey()).append("]\n");
            sb.append("   path = ").append(folder.getPath()).append('\n');
            sb.append("   read only = no\n");
            sb.append("   valid users = ").append(UNIX_USER).append('\n');
            sb.append("   force user = root\n");
        }
        if (!userMap.exists()) {
            Files.write(userMap.toPath(), new byte[0]);
        }
        Files.write(conf.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void ensureUnixUser() throws IOException {
        if (userExists()) {
            return;
        }
        try {
            run(Arrays.asList("useradd", "-M", "-d", "/nonexistent", "-s", "/usr/sbin/nologin", UNIX_USER), null);
        } catch (IOException ex) {
            // Another JVM may have made it at the same moment.
            if (!userExists()) {
                throw ex;
            }
        }
    }

    private static boolean userExists() throws IOException {
        for (String line : Files.readAllLines(new File("/etc/passwd").toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith(UNIX_USER + ":")) {
                return true;
            }
        }
        return false;
    }

    private static String run(List<String> command, String input) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(new ArrayList<>(command));
        pb.redirectErrorStream(true);
        Process p = pb.start();
        try (OutputStream in = p.getOutputStream()) {
            if (input != null) {
                in.write(input.getBytes(StandardCharsets.UTF_8));
            }
        }
        String output = readAll(p.getInputStream());
        int code;
        try {
            code = p.waitFor();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            p.destroy();
            throw new IOException("interrupted: " + command);
        }
        if (code != 0) {
            throw new IOException(String.join(" ", command) + " exited with " + code + ": " + output);
        }
        return output;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean portOpen() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", PORT), 200);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    private static String tail(File file) {
        try {
            byte[] all = Files.readAllBytes(file.toPath());
            int from = Math.max(0, all.length - 2000);
            return "\n--- " + file + " ---\n" + new String(all, from, all.length - from, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            return "";
        }
    }

    private static void mkdirs(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("cannot make " + dir);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }
}
