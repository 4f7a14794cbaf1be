/*
 * The stub server in stubs/server: a replacement of the storage server and the phone-login
 * service, written from the client's calls (not from any real service). It answers on port 443
 * of the address its host names resolve to (127.0.0.1 in target/stub/hosts), over TLS (key store
 * target/stub/server.jks, password changeit, alias stub), every host name of stubs/hosts.txt, by
 * the Host header:
 *   jfs.elnebex.com, up.elnebex.com  the storage server (StorageService)
 *   www.elnebex.com                  public share links and web pages (PublicService)
 *   api.cloudstore.example           the phone-login JSON service under /opin/ (PhoneLoginService)
 * All answers come from its state (Store), seeded with the account in stubs/seed/. Verification
 * codes and mails are printed and written to target/stub/verification-codes.txt.
 *
 * Tests: StubServer.start(dataDir) (once per JVM; later calls return the running server) and
 * stop(). Alone: java com.elnebex.stub.StubServer [dataDir] (default target/stub/data).
 * Paths are taken relative to the working directory, or to -Dstub.basedir.
 */
package com.elnebex.stub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    public static final int PORT = 443;

    private static StubServer running;

    private final Store store;
    private final StorageService storage;
    private final PublicService publicService;
    private final PhoneLoginService phoneLogin;
    private final ServerSocket serverSocket;
    private volatile boolean unavailable;
    private final ExecutorService connections = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "elnebex-stub-connection");
            t.setDaemon(true);
            return t;
        }
    });
    private final Set<Socket> openSockets = Collections.synchronizedSet(new HashSet<Socket>());
    // Set when this class was loaded by a test sandbox's class loader: the server then runs in the
    // copy of this class on the system class path, so that one JVM has one server on port 443
    private final Object delegate;

    private StubServer(Object delegate) {
        this.delegate = delegate;
        this.store = null;
        this.storage = null;
        this.publicService = null;
        this.phoneLogin = null;
        this.serverSocket = null;
    }

    private StubServer(File dataDir) throws Exception {
        this.delegate = null;
        File base = baseDir();
        store = new Store(dataDir, codesFile());
        store.seed(new File(base, "stubs/seed"));
        storage = new StorageService(store);
        publicService = new PublicService(store);
        phoneLogin = new PhoneLoginService(store, storage);

        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(new File(base, "target/stub/server.jks"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        serverSocket = context.getServerSocketFactory().createServerSocket(PORT, 50, address());
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "elnebex-stub-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts the server, or returns the one already running in this JVM. */
    public static synchronized StubServer start(File dataDir) throws Exception {
        if (running != null) {
            return running;
        }
        ClassLoader system = ClassLoader.getSystemClassLoader();
        if (StubServer.class.getClassLoader() != system) {
            Class<?> shared = null;
            try {
                shared = system.loadClass(StubServer.class.getName());
            } catch (ClassNotFoundException e) {
                // not on the system class path: run it here
            }
            if (shared != null && shared != StubServer.class) {
                running = new StubServer(shared.getMethod("start", File.class).invoke(null, dataDir));
                return running;
            }
        }
        running = new StubServer(dataDir);
        return running;
    }

    public static void main(String[] args) throws Exception {
        File dataDir = args.length > 0 ? new File(args[0]) : new File(baseDir(), "target/stub/data");
        start(dataDir);
        Properties seed = seedAccount();
        System.out.println("[elnebex stub] serving " + String.join(", ", hosts()) + " on " + address().getHostAddress() + ":" + PORT
                + "; seeded account " + seed.getProperty("username") + " / " + seed.getProperty("password")
                + " (phone " + seed.getProperty("phone") + "); codes in " + codesFile());
        Thread.currentThread().join();
    }

    /** The seeded account: username, password, email, name, phone, capacity, maxDevices. */
    public static Properties seedAccount() throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(new File(baseDir(), "stubs/seed/account.properties"))) {
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return p;
    }

    /** The file every "sent" verification code and mail is written to. */
    public static File codesFile() {
        return new File(baseDir(), "target/stub/verification-codes.txt");
    }

    public synchronized void stop() throws Exception {
        if (delegate != null) {
            call("stop", new Class<?>[0]);
        } else {
            serverSocket.close();
            synchronized (openSockets) {
                for (Socket s : openSockets) {
                    s.close();
                }
            }
            connections.shutdownNow();
        }
        synchronized (StubServer.class) {
            running = null;
        }
    }

    /** The latest verification code sent to this number ("00<country><number>"), or null. */
    public String verificationCode(String phone) throws Exception {
        if (delegate != null) {
            return (String) call("verificationCode", new Class<?>[]{String.class}, phone);
        }
        synchronized (store) {
            String code = null;
            for (Store.Verification v : store.verifications.values()) {
                if (v.phone.equals(phone)) {
                    code = v.code;
                }
            }
            return code;
        }
    }

    /** Bytes of the file at "/<device>/<mount point>/.../<name>" of the account, or null. */
    public byte[] fileBytes(String username, String path) throws Exception {
        if (delegate != null) {
            return (byte[]) call("fileBytes", new Class<?>[]{String.class, String.class}, username, path);
        }
        synchronized (store) {
            Store.Node n = store.resolve(store.findAccount(username), StorageService.segments(path));
            return n == null || n.folder ? null : store.getBytes(n.current().md5);
        }
    }

    /** Whether the item at the path is in the trash (itself or through a folder). */
    public boolean isInTrash(String username, String path) throws Exception {
        if (delegate != null) {
            return (Boolean) call("isInTrash", new Class<?>[]{String.class, String.class}, username, path);
        }
        synchronized (store) {
            Store.Node n = store.resolve(store.findAccount(username), StorageService.segments(path));
            return n != null && n.isDeleted();
        }
    }

    /**
     * Stores a file at "/<device>/<mount point>/.../<name>" of the account, making the mount point
     * and folders; the device must exist.
     */
    public void putFile(String username, String path, byte[] data) throws Exception {
        if (delegate != null) {
            call("putFile", new Class<?>[]{String.class, String.class, byte[].class}, username, path, data);
            return;
        }
        synchronized (store) {
            List<String> seg = StorageService.segments(path);
            Store.Account a = store.findAccount(username);
            Store.Node mountPoint = store.createMountPoint(a.devices.get(seg.get(0)), seg.get(1));
            Store.Node folder = store.mkdirs(mountPoint, seg.subList(2, seg.size() - 1));
            String name = seg.get(seg.size() - 1);
            Store.Node n = folder.children.get(name);
            if (n == null) {
                n = store.newChild(folder, name, false);
            }
            long now = System.currentTimeMillis();
            store.addRevision(n, store.putBytes(data), data.length, now, now);
        }
    }

    /** Sets the account's storage capacity in bytes (-1 = unlimited) and its device limit. */
    public void setLimits(String username, long capacity, long maxDevices) throws Exception {
        if (delegate != null) {
            call("setLimits", new Class<?>[]{String.class, long.class, long.class}, username, capacity, maxDevices);
            return;
        }
        synchronized (store) {
            Store.Account a = store.findAccount(username);
            a.capacity = capacity;
            a.maxDevices = maxDevices;
        }
    }

    /** Locks or unlocks the account; the storage server answers a locked account with 423. */
    public void setLocked(String username, boolean locked) throws Exception {
        if (delegate != null) {
            call("setLocked", new Class<?>[]{String.class, boolean.class}, username, locked);
            return;
        }
        synchronized (store) {
            store.findAccount(username).locked = locked;
        }
    }

    /** While set, every request is answered with 503, as by a service that is down for maintenance. */
    public void setUnavailable(boolean unavailable) throws Exception {
        if (delegate != null) {
            call("setUnavailable", new Class<?>[]{boolean.class}, unavailable);
            return;
        }
        this.unavailable = unavailable;
    }

    /** Changes the account's password, as its owner would on the web site. */
    public void setPassword(String username, String password) throws Exception {
        if (delegate != null) {
            call("setPassword", new Class<?>[]{String.class, String.class}, username, password);
            return;
        }
        synchronized (store) {
            store.findAccount(username).password = password;
        }
    }

    private Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = delegate.getClass().getMethod(name, types);
        return m.invoke(delegate, args);
    }

    // ---------------------------------------------------------------- connections

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                connections.execute(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                });
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void serve(Socket socket) {
        openSockets.add(socket);
        try {
            socket.setSoTimeout(120000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            while (true) {
                Http.Request request = Http.read(in);
                if (request == null) {
                    break;
                }
                Http.Response response;
                try {
                    synchronized (store) {
                        response = dispatch(request);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    response = Http.text(500, "Stub server error: " + e);
                }
                System.out.println("[elnebex stub] " + request.method + " " + request.host() + request.rawPath
                        + (request.rawQuery != null ? "?" + request.rawQuery : "") + " -> " + response.status);
                boolean close = "close".equalsIgnoreCase(request.header("connection"));
                Http.write(out, response, close);
                if (close) {
                    break;
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            openSockets.remove(socket);
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private Http.Response dispatch(Http.Request request) throws IOException {
        String host = request.host();
        if (unavailable) {
            return Http.text(503, "Service unavailable");
        }
        if (host.equals("jfs.elnebex.com") || host.equals("up.elnebex.com")) {
            return storage.handle(request);
        } else if (host.equals("www.elnebex.com")) {
            return publicService.handle(request);
        } else if (host.equals("api.cloudstore.example")) {
            return phoneLogin.handle(request);
        }
        return Http.text(404, "Unknown host " + host);
    }

    // The address the app reaches the host names at, through the hosts file the JVM is given
    private static InetAddress address() throws IOException {
        return InetAddress.getByName(hosts().get(0));
    }

    private static List<String> hosts() throws IOException {
        String text = new String(java.nio.file.Files.readAllBytes(new File(baseDir(), "stubs/hosts.txt").toPath()), StandardCharsets.UTF_8);
        return Arrays.asList(text.trim().split("\\s+"));
    }

    private static File baseDir() {
        return new File(System.getProperty("stub.basedir", System.getProperty("user.dir")));
    }
}
