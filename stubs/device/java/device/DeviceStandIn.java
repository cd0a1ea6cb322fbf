/*
 * The stand-in for the backup device ("the box") that the app finds on the Wi-Fi, used by the tests
 * and by the start run; it is not the device. It runs in-process, inside the private network
 * namespace of stubs/device/bin/java: it answers the UDP discovery search, serves the JSON HTTP API
 * (/v1/...), shares two folders over SMB through Debian's smbd (when asked: startSmb()) and takes
 * FTP uploads (Apache FtpServer). Sizes and lists come from its real folders.
 */
package device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The device stand-in. Set it up with the setters, then {@link #start()} (discovery, HTTP API, FTP)
 * and, for tests that use the shares, {@link #startSmb()}; {@link #stop()} (or close()) ends all.
 * <pre>
 *   DeviceStandIn device = new DeviceStandIn().setFwVersion("...").start();
 *   device.startSmb();            // only where SMB is needed: needs root and port 445
 *   ...
 *   device.stop();
 * </pre>
 * The app finds it by its multicast search: the answer names 127.0.0.1 and the free ports the HTTP
 * API and FTP server got. The settings the app sets are kept, read back by the API and by the
 * getters here.
 */
public final class DeviceStandIn implements AutoCloseable {

    /** Firmware version the device reports unless given another (the version the app expects). */
    public static final String DEFAULT_FW_VERSION = "BKD0_1_20171127_1.0.1.5.112_CN_1001";
    /** The address everything listens on, and the one the discovery answer names. */
    public static final String ADDRESS = "127.0.0.1";
    /** Discovery: the app sends its search to this group and port, and listens there. */
    public static final String DISCOVERY_GROUP = "224.0.0.1";
    public static final int DISCOVERY_PORT = 5168;

    /** The HDD share (the "hdd" entry of /v1/deviceList): SMB share name and display name. */
    public static final String HDD_ID = "sda1";
    public static final String HDD_NAME = "USB";
    /** The SD card share (the "sd" entry of /v1/deviceList). */
    public static final String SD_ID = "mmcblk0p1";
    public static final String SD_NAME = "SD";

    /**
     * The SMB logon unless another is given. The app has no default of its own (it starts with
     * empty credentials, gets "Logon failure" and asks the user in SambaAuthActivity), so tests
     * type these in, or give the device another pair with setSmbUser / the app's setSmbUserInfo.
     */
    public static final String DEFAULT_SMB_USER = "backupdog";
    public static final String DEFAULT_SMB_PASSWORD = "backupdog";

    /** The FTP login FindBackupDogActivity.FirmwareUpdateTask uses. */
    public static final String FTP_USER = "YOUR_FTP_USERNAME";
    public static final String FTP_PASSWORD = "YOUR_FTP_PASSWORD";

    private final File baseDir;
    private volatile File hddFolder;
    private volatile File sdFolder;
    private volatile File ftpFolder;
    private volatile long hddCapacity = -1;
    private volatile long sdCapacity = -1;

    private volatile String fwVersion = DEFAULT_FW_VERSION;
    private volatile boolean rescueMode;
    private volatile long clockOffsetMillis;

    private volatile String ssid = "BackupDog";
    private volatile String apPassword = "12345678";
    private volatile int hintTone = 1;
    private volatile int language = 0;
    private volatile int copyStatus = 1;
    private volatile int copyProgress = 100;

    private volatile String smbUser = DEFAULT_SMB_USER;
    private volatile String smbPassword = DEFAULT_SMB_PASSWORD;
    private volatile int smbRwPermission = 3;

    private volatile String upgradeFwVersion;
    private volatile String upgradeFwDirectory;
    private volatile File upgradeFirmwareFile;
    private volatile Map<String, String> syncTime;
    private final AtomicInteger rebootCount = new AtomicInteger();
    private final AtomicInteger searchCount = new AtomicInteger();
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private HttpServer http;
    private ExecutorService httpExecutor;
    private FtpServer ftp;
    private int ftpPort;
    private MulticastSocket discoverySocket;
    private DatagramSocket replySocket;
    private Thread discoveryThread;
    private Smbd smbd;
    private File smbdStateDir;

    /** A device whose folders are under target/device (of the working folder). */
    public DeviceStandIn() {
        this(new File("target/device"));
    }

    /** A device whose folders are under {@code baseDir}: sda1/, mmcblk0p1/, ftp/. */
    public DeviceStandIn(File baseDir) {
        this.baseDir = baseDir.getAbsoluteFile();
        this.hddFolder = new File(this.baseDir, HDD_ID);
        this.sdFolder = new File(this.baseDir, SD_ID);
        this.ftpFolder = new File(this.baseDir, "ftp");
    }

    // ---------------------------------------------------------------- set-up

    /** The folder shared as sda1 (the HDD); null: the device has no HDD. Set before start. */
    public DeviceStandIn setHddFolder(File folder) {
        hddFolder = folder == null ? null : folder.getAbsoluteFile();
        return this;
    }

    /** The folder shared as mmcblk0p1 (the SD card); null: the device has no SD card. Set before start. */
    public DeviceStandIn setSdFolder(File folder) {
        sdFolder = folder == null ? null : folder.getAbsoluteFile();
        return this;
    }

    /** The folder FTP uploads land in (the FTP user's root). Set before start. */
    public DeviceStandIn setFtpFolder(File folder) {
        ftpFolder = folder.getAbsoluteFile();
        return this;
    }

    /**
     * A size for the HDD share in bytes: deviceList then reports it as the capacity, the bytes of
     * the files in the folder as used, and the rest as available. -1 (the default): the sizes of
     * the disk the folder is on.
     */
    public DeviceStandIn setHddCapacity(long bytes) {
        hddCapacity = bytes;
        return this;
    }

    /** The same as {@link #setHddCapacity(long)} for the SD card share. */
    public DeviceStandIn setSdCapacity(long bytes) {
        sdCapacity = bytes;
        return this;
    }

    /** The firmware version that discovery and /v1/fwVersion report. */
    public DeviceStandIn setFwVersion(String version) {
        fwVersion = version;
        return this;
    }

    /** Rescue mode: discovery answers with resp_status 201 (until a firmware upgrade). */
    public DeviceStandIn setRescueMode(boolean rescue) {
        rescueMode = rescue;
        return this;
    }

    /** The device clock (/v1/time) runs this far from this machine's clock. */
    public DeviceStandIn setClockOffsetMillis(long offset) {
        clockOffsetMillis = offset;
        return this;
    }

    /** The Wi-Fi name and password /v1/apSsidPwd reports until the app sets others. */
    public DeviceStandIn setApSsidPwd(String ssid, String password) {
        this.ssid = ssid;
        this.apPassword = password;
        return this;
    }

    /** The hint tone status /v1/hintTone reports (0 off, else on) until the app sets another. */
    public DeviceStandIn setHintTone(int status) {
        hintTone = status;
        return this;
    }

    /** The language /v1/language reports (0 Chinese, 1 English) until the app sets another. */
    public DeviceStandIn setLanguage(int language) {
        this.language = language;
        return this;
    }

    /** What /v1/copyStatus reports: copystatus (2 running, 1 done) and progress. */
    public DeviceStandIn setCopyStatus(int status, int progress) {
        copyStatus = status;
        copyProgress = progress;
        return this;
    }

    /** The SMB logon (a running smbd takes it at once). */
    public DeviceStandIn setSmbUser(String user, String password) throws IOException {
        if (user == null || user.isEmpty()) {
            throw new IOException("an SMB user needs a name");
        }
        synchronized (this) {
            if (smbd != null && smbd.isRunning()) {
                smbd.setUser(user, password);
            }
            smbUser = user;
            smbPassword = password;
        }
        return this;
    }

    // ---------------------------------------------------------------- start and stop

    /** Starts discovery, the HTTP API and the FTP server. */
    public synchronized DeviceStandIn start() throws IOException {
        if (http != null) {
            throw new IllegalStateException("already started");
        }
        try {
            for (File folder : new File[] {hddFolder, sdFolder, ftpFolder}) {
                if (folder != null) {
                    mkdirs(folder);
                }
            }
            startHttp();
            startFtp();
            startDiscovery();
        } catch (IOException | RuntimeException ex) {
            stop();
            throw ex;
        }
        return this;
    }

    /**
     * Starts smbd sharing the HDD folder as sda1 and the SD folder as mmcblk0p1 on 127.0.0.1:445,
     * with the SMB logon; returns once it accepts connections. Needs root and a network namespace of
     * its own (stubs/device/bin/java). May be called before or after start().
     */
    public synchronized DeviceStandIn startSmb() throws IOException {
        if (smbd != null && smbd.isRunning()) {
            return this;
        }
        Map<String, File> shares = new LinkedHashMap<>();
        if (hddFolder != null) {
            shares.put(HDD_ID, hddFolder);
        }
        if (sdFolder != null) {
            shares.put(SD_ID, sdFolder);
        }
        mkdirs(baseDir);
        smbdStateDir = Files.createTempDirectory(baseDir.toPath(), "smbd-").toFile();
        smbd = new Smbd(smbdStateDir);
        try {
            smbd.start(shares, smbUser, smbPassword);
        } catch (IOException | RuntimeException ex) {
            stopSmb();
            throw ex;
        }
        return this;
    }

    /** Stops smbd (SIGTERM) and removes its state folder. */
    public synchronized void stopSmb() {
        if (smbd != null) {
            smbd.stop();
            smbd = null;
        }
        if (smbdStateDir != null) {
            deleteTree(smbdStateDir);
            smbdStateDir = null;
        }
    }

    public synchronized boolean isSmbRunning() {
        return smbd != null && smbd.isRunning();
    }

    /** Stops everything it started; the folders and what is in them stay. */
    public synchronized void stop() {
        if (discoverySocket != null) {
            discoverySocket.close();
            discoverySocket = null;
        }
        if (replySocket != null) {
            replySocket.close();
            replySocket = null;
        }
        if (discoveryThread != null) {
            try {
                discoveryThread.join(2000);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            discoveryThread = null;
        }
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (httpExecutor != null) {
            httpExecutor.shutdownNow();
            httpExecutor = null;
        }
        if (ftp != null) {
            ftp.stop();
            ftp = null;
            ftpPort = 0;
        }
        stopSmb();
    }

    @Override
    public void close() {
        stop();
    }

    // ---------------------------------------------------------------- getters

    public int getHttpPort() {
        HttpServer server = http;
        return server == null ? 0 : server.getAddress().getPort();
    }

    public int getFtpPort() {
        return ftpPort;
    }

    public File getBaseDir() {
        return baseDir;
    }

    public File getHddFolder() {
        return hddFolder;
    }

    public File getSdFolder() {
        return sdFolder;
    }

    public File getFtpFolder() {
        return ftpFolder;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public boolean isRescueMode() {
        return rescueMode;
    }

    public long getClockOffsetMillis() {
        return clockOffsetMillis;
    }

    /** The device clock: this machine's clock plus the offset (moved by /v1/synctime). */
    public long getClockMillis() {
        return System.currentTimeMillis() + clockOffsetMillis;
    }

    public String getSsid() {
        return ssid;
    }

    public String getApPassword() {
        return apPassword;
    }

    public int getHintTone() {
        return hintTone;
    }

    public int getLanguage() {
        return language;
    }

    public String getSmbUser() {
        return smbUser;
    }

    public String getSmbPassword() {
        return smbPassword;
    }

    /** The rwpermission of the last /v1/setSmbUserInfo (3 until then). */
    public int getSmbRwPermission() {
        return smbRwPermission;
    }

    /** The fwversion of the last /v1/fwLocalUpgrade, or null. */
    public String getUpgradeFwVersion() {
        return upgradeFwVersion;
    }

    /** The fwdirectory of the last /v1/fwLocalUpgrade, or null. */
    public String getUpgradeFwDirectory() {
        return upgradeFwDirectory;
    }

    /** The firmware file the last /v1/fwLocalUpgrade found and took, or null. */
    public File getUpgradeFirmwareFile() {
        return upgradeFirmwareFile;
    }

    /** The fields of the last /v1/synctime (timezone, year, month, day, hour, min, sec), or null. */
    public Map<String, String> getSyncTime() {
        Map<String, String> t = syncTime;
        return t == null ? null : Collections.unmodifiableMap(t);
    }

    public int getRebootCount() {
        return rebootCount.get();
    }

    /** How many discovery searches it has answered. */
    public int getSearchCount() {
        return searchCount.get();
    }

    /** The API paths called so far, in order (e.g. "/v1/deviceList"). */
    public List<String> getCalls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    // ---------------------------------------------------------------- discovery

    private void startDiscovery() throws IOException {
        final InetAddress group = InetAddress.getByName(DISCOVERY_GROUP);
        // MulticastSocket sets SO_REUSEADDR, as the app's own sockets on 5168 do: a multicast
        // datagram reaches every one of them.
        discoverySocket = new MulticastSocket(DISCOVERY_PORT);
        discoverySocket.joinGroup(group);
        // The answer comes from 127.0.0.1: under Robolectric the phone's Wi-Fi address reads
        // 0.0.0.0, and the app drops packets from its own address.
        replySocket = new DatagramSocket(new InetSocketAddress(ADDRESS, 0));
        final MulticastSocket listen = discoverySocket;
        final DatagramSocket reply = replySocket;
        discoveryThread = new Thread("device-discovery") {
            @Override
            public void run() {
                byte[] buf = new byte[2048];
                while (!listen.isClosed()) {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    try {
                        listen.receive(packet);
                    } catch (IOException ex) {
                        break;
                    }
                    if (packet.getPort() == reply.getLocalPort() && packet.getAddress().isLoopbackAddress()) {
                        continue; // its own answer
                    }
                    String text = new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8);
                    if (!isSearch(text)) {
                        continue;
                    }
                    byte[] answer = new JSONObject(discoveryAnswer()).toString().getBytes(StandardCharsets.UTF_8);
                    try {
                        reply.send(new DatagramPacket(answer, answer.length, group, DISCOVERY_PORT));
                        searchCount.incrementAndGet();
                    } catch (IOException ex) {
                        if (reply.isClosed()) {
                            break;
                        }
                        ex.printStackTrace();
                    }
                }
            }
        };
        discoveryThread.setDaemon(true);
        discoveryThread.start();
    }

    private static boolean isSearch(String text) {
        if (!text.contains("search_backupdog")) {
            return false;
        }
        try {
            return "search_backupdog".equals(new JSONObject(text).optString("command"));
        } catch (JSONException ex) {
            return false;
        }
    }

    private Map<String, Object> discoveryAnswer() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("backupdog_ip", ADDRESS);
        m.put("backupdog_port", Integer.toString(getHttpPort()));
        m.put("backupdog_ftp_ip", ADDRESS);
        m.put("backupdog_ftp_port", Integer.toString(getFtpPort()));
        m.put("resp_status", rescueMode ? 201 : 200);
        m.put("fwversion", fwVersion);
        return m;
    }

    // ---------------------------------------------------------------- HTTP API

    private void startHttp() throws IOException {
        http = HttpServer.create(new InetSocketAddress(ADDRESS, 0), 50);
        httpExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "device-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(httpExecutor);
        http.createContext("/", this::handle);
        http.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            calls.add(path);
            JSONObject request;
            try {
                request = new JSONObject(body);
            } catch (JSONException ex) {
                request = new JSONObject();
            }
            Map<String, Object> reply = new LinkedHashMap<>();
            int status = answer(path, request, reply);
            byte[] bytes = new JSONObject(reply).toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** Fills the reply for one API call; returns the HTTP status. */
    private int answer(String path, JSONObject req, Map<String, Object> reply) {
        reply.put("resp_status", 200);
        switch (path) {
            case "/v1/deviceList": {
                List<Object> hdd = new ArrayList<>();
                List<Object> sd = new ArrayList<>();
                File h = hddFolder;
                File s = sdFolder;
                if (h != null) {
                    hdd.add(shareInfo(HDD_ID, HDD_NAME, h, hddCapacity));
                }
                if (s != null) {
                    sd.add(shareInfo(SD_ID, SD_NAME, s, sdCapacity));
                }
                reply.put("hdd", hdd);
                reply.put("sd", sd);
                return 200;
            }
            case "/v1/apSsidPwd":
                synchronized (this) {
                    reply.put("ssid", ssid);
                    reply.put("appwd", apPassword);
                }
                return 200;
            case "/v1/setApSsidPwd":
                synchronized (this) {
                    ssid = req.optString("ssid", null);
                    apPassword = req.optString("appwd", null);
                }
                return 200;
            case "/v1/hintTone":
                reply.put("hinttonestatus", hintTone);
                return 200;
            case "/v1/setHintTone":
                hintTone = req.optInt("hinttonestatus", hintTone);
                return 200;
            case "/v1/language":
                reply.put("language", language);
                return 200;
            case "/v1/setLanguage":
                language = req.optInt("language", language);
                return 200;
            case "/v1/rebootDevice":
                rebootCount.incrementAndGet();
                return 200;
            case "/v1/setSmbUserInfo": {
                String user = req.optString("username", null);
                String password = req.optString("userpwd", null);
                try {
                    setSmbUser(user, password);
                    smbRwPermission = req.optInt("rwpermission", smbRwPermission);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    reply.put("resp_status", 500);
                    reply.put("error", String.valueOf(ex.getMessage()));
                }
                return 200;
            }
            case "/v1/copyStatus":
                synchronized (this) {
                    reply.put("copystatus", copyStatus);
                    reply.put("progress", copyProgress);
                }
                return 200;
            case "/v1/fwVersion":
                reply.put("fwversion", fwVersion);
                return 200;
            case "/v1/fwLocalUpgrade":
                localUpgrade(req.optString("fwversion", null), req.optString("fwdirectory", null));
                return 200;
            case "/v1/time": {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(getClockMillis());
                reply.put("year", c.get(Calendar.YEAR));
                reply.put("month", c.get(Calendar.MONTH) + 1);
                reply.put("day", c.get(Calendar.DAY_OF_MONTH));
                reply.put("hour", c.get(Calendar.HOUR_OF_DAY));
                reply.put("min", c.get(Calendar.MINUTE));
                reply.put("sec", c.get(Calendar.SECOND));
                return 200;
            }
            case "/v1/synctime": {
                Map<String, String> fields = new LinkedHashMap<>();
                for (String key : new String[] {"timezone", "year", "month", "day", "hour", "min", "sec"}) {
                    fields.put(key, req.optString(key, null));
                }
                // The fields are local time of this JVM, as the app reads /v1/time back.
                Calendar c = Calendar.getInstance();
                c.clear();
                c.set(req.optInt("year", 1970), req.optInt("month", 1) - 1,
                        req.optInt("day", 1), req.optInt("hour", 0),
                        req.optInt("min", 0), req.optInt("sec", 0));
                synchronized (this) {
                    clockOffsetMillis = c.getTimeInMillis() - System.currentTimeMillis();
                    syncTime = fields;
                }
                return 200;
            }
            default:
                reply.put("resp_status", 404);
                return 404;
        }
    }

    /**
     * The app has put the firmware file (FIRMWARE_660R.bin) in the root of the share named by
     * {@code directory} (over SMB) or, with an empty directory, by FTP; when a .bin file is there
     * the device takes the given version and leaves rescue mode.
     */
    private synchronized void localUpgrade(String version, String directory) {
        upgradeFwVersion = version;
        upgradeFwDirectory = directory;
        File folder;
        if (directory == null || directory.isEmpty()) {
            folder = ftpFolder;
        } else if (HDD_NAME.equals(directory) || HDD_ID.equals(directory)) {
            folder = hddFolder;
        } else if (SD_NAME.equals(directory) || SD_ID.equals(directory)) {
            folder = sdFolder;
        } else {
            folder = null;
        }
        File[] files = folder == null ? null : folder.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isFile() && f.getName().toLowerCase(Locale.ROOT).endsWith(".bin")) {
                upgradeFirmwareFile = f;
                if (version != null && !version.isEmpty()) {
                    fwVersion = version;
                }
                rescueMode = false;
                return;
            }
        }
    }

    private static Map<String, Object> shareInfo(String id, String name, File folder, long givenCapacity) {
        long capacity;
        long used;
        long available;
        if (givenCapacity >= 0) {
            capacity = givenCapacity;
            used = bytesIn(folder);
            available = Math.max(0, capacity - used);
        } else {
            capacity = folder.getTotalSpace();
            available = folder.getUsableSpace();
            used = Math.max(0, capacity - folder.getFreeSpace());
        }
        String type;
        try {
            type = Files.getFileStore(folder.toPath()).type();
        } catch (IOException ex) {
            type = "unknown";
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("name", name);
        m.put("capacity", size(capacity));
        m.put("used", size(used));
        m.put("available", size(available));
        m.put("filesystype", type);
        return m;
    }

    /** A size as the device writes it: a number with a unit, e.g. "12.50G", "40.00M", "512B". */
    static String size(long bytes) {
        final double k = 1024;
        if (bytes >= k * k * k) {
            return String.format(Locale.US, "%.2fG", bytes / (k * k * k));
        }
        if (bytes >= k * k) {
            return String.format(Locale.US, "%.2fM", bytes / (k * k));
        }
        if (bytes >= k) {
            return String.format(Locale.US, "%.2fK", bytes / k);
        }
        return bytes + "B";
    }

    /** The bytes of the regular files under a folder. */
    private static long bytesIn(File folder) {
        final long[] total = {0};
        try {
            Files.walkFileTree(folder.toPath(), new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    if (attrs.isRegularFile()) {
                        total[0] += attrs.size();
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException ex) {
            // what was counted stands
        }
        return total[0];
    }

    // ---------------------------------------------------------------- FTP

    private void startFtp() throws IOException {
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress(ADDRESS);
        listenerFactory.setPort(0);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress(ADDRESS);
        data.setPassiveExternalAddress(ADDRESS);
        listenerFactory.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        serverFactory.addListener("default", listenerFactory.createListener());

        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager userManager = users.createUserManager();
        BaseUser user = new BaseUser();
        user.setName(FTP_USER);
        user.setPassword(FTP_PASSWORD);
        user.setHomeDirectory(ftpFolder.getPath());
        List<Authority> authorities = new ArrayList<>();
        authorities.add(new WritePermission());
        user.setAuthorities(authorities);
        try {
            userManager.save(user);
            serverFactory.setUserManager(userManager);
            ftp = serverFactory.createServer();
            ftp.start();
        } catch (FtpException ex) {
            throw new IOException("FTP server: " + ex.getMessage(), ex);
        }
        ftpPort = serverFactory.getListener("default").getPort();
    }

    // ---------------------------------------------------------------- helpers

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void mkdirs(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("cannot make " + dir);
        }
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                if (!Files.isSymbolicLink(child.toPath())) {
                    deleteTree(child);
                } else {
                    child.delete();
                }
            }
        }
        file.delete();
    }

    /**
     * Runs the stand-in on its own, for trying the app's calls by hand:
     * {@code stubs/device/bin/java -cp ... device.DeviceStandIn [--smb] [--rescue]}; Enter stops it.
     */
    public static void main(String[] args) throws Exception {
        DeviceStandIn device = new DeviceStandIn();
        for (String arg : args) {
            if (arg.equals("--rescue")) {
                device.setRescueMode(true);
            }
        }
        device.start();
        for (String arg : args) {
            if (arg.equals("--smb")) {
                device.startSmb();
            }
        }
        System.out.println("device stand-in: HTTP " + ADDRESS + ":" + device.getHttpPort()
                + ", FTP " + ADDRESS + ":" + device.getFtpPort()
                + (device.isSmbRunning() ? ", SMB " + ADDRESS + ":445 (" + device.getSmbUser() + ")" : "")
                + "; Enter stops it");
        System.in.read();
        device.stop();
    }
}
