/*
 * Part of the stub server in stubs/server: a replacement of the storage server and the phone-login
 * service, written from the client's calls (not from any real service). This file: the server's
 * state — accounts, devices, mount points, folders and files with their revisions (bytes kept on
 * disk under the data dir, by md5), trash, share links, one-time tokens, links, limits, phone
 * verifications — and the seeding of one account from stubs/seed/.
 */
package com.elnebex.stub;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;

final class Store {

    static final String JOTTA_DEVICE = "Jotta";
    static final long DEFAULT_CAPACITY = 5L * 1024 * 1024 * 1024;
    static final long DEFAULT_MAX_DEVICES = 3;

    static final class Account {
        String username;
        String password;
        String email;
        String name;
        String phone;
        long capacity = DEFAULT_CAPACITY;
        long maxDevices = DEFAULT_MAX_DEVICES;
        // A locked account's storage answers 423
        boolean locked;
        final Map<String, Device> devices = new LinkedHashMap<String, Device>();
        final List<String> tokens = new ArrayList<String>();
        final Map<String, String> links = new LinkedHashMap<String, String>();
    }

    static final class Device {
        Account account;
        String name;
        String type;
        String cid;
        String sid;
        long created;
        // Its children are the mount points
        Node root;
    }

    static final class Revision {
        int number;
        String md5;
        long size;
        long created;
        long modified;
        long updated;
    }

    static final class Node {
        Device device;
        Node parent;
        String name;
        boolean folder;
        boolean mountPoint;
        final TreeMap<String, Node> children = new TreeMap<String, Node>();
        final List<Revision> revisions = new ArrayList<Revision>();
        long created;
        Long deleted;
        String shareCode;

        Revision current() {
            return revisions.isEmpty() ? null : revisions.get(revisions.size() - 1);
        }

        /** Path segments below the account: device, mount point, folders, name. */
        List<String> segments() {
            List<String> segments = new ArrayList<String>();
            for (Node n = this; n.parent != null; n = n.parent) {
                segments.add(0, n.name);
            }
            segments.add(0, device.name);
            return segments;
        }

        /** In the trash itself, or inside a folder that is. */
        boolean isDeleted() {
            for (Node n = this; n != null; n = n.parent) {
                if (n.deleted != null) {
                    return true;
                }
            }
            return false;
        }
    }

    static final class Verification {
        String id;
        String phone;
        String code;
        boolean verified;
    }

    final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    final Map<String, Verification> verifications = new HashMap<String, Verification>();
    // share code -> node
    final Map<String, Node> shares = new HashMap<String, Node>();
    final File blobs;
    final File codesFile;
    private final SecureRandom random = new SecureRandom();

    Store(File dataDir, File codesFile) throws IOException {
        this.blobs = new File(dataDir, "blobs");
        this.codesFile = codesFile;
        blobs.mkdirs();
        codesFile.getParentFile().mkdirs();
    }

    // ---- accounts ----

    /** By username or email, ignoring case. */
    Account findAccount(String name) {
        if (name == null) {
            return null;
        }
        for (Account a : accounts.values()) {
            if (a.username.equalsIgnoreCase(name) || (a.email != null && a.email.equalsIgnoreCase(name))) {
                return a;
            }
        }
        return null;
    }

    Account findByPhone(String phone) {
        for (Account a : accounts.values()) {
            if (phone.equals(a.phone)) {
                return a;
            }
        }
        return null;
    }

    Account findByEmail(String email) {
        for (Account a : accounts.values()) {
            if (a.email != null && a.email.equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    Account createAccount(String username, String password, String email, String name, String phone) {
        Account a = new Account();
        a.username = username;
        a.password = password;
        a.email = email;
        a.name = name;
        a.phone = phone;
        String www = "https://www.elnebex.com/";
        a.links.put("supportLink", www + "support");
        a.links.put("homePageLink", www);
        a.links.put("upgradeLink", www + "upgrade");
        a.links.put("forumLink", www + "forum");
        a.links.put("facebookLink", www + "facebook");
        a.links.put("faqLink", www + "faq");
        accounts.put(username, a);
        // Every account has the built-in device holding its Archive and Sync folders
        Device jotta = createDevice(a, JOTTA_DEVICE, "JOTTA", null);
        createMountPoint(jotta, "Archive");
        createMountPoint(jotta, "Sync");
        return a;
    }

    long usage(Account a) {
        long usage = 0;
        for (Device d : a.devices.values()) {
            for (Node n : allNodes(d.root)) {
                if (!n.folder && n.current() != null) {
                    usage += n.current().size;
                }
            }
        }
        return usage;
    }

    String newToken(Account a) {
        String token = randomString(24);
        a.tokens.add(token);
        return token;
    }

    /** A one-time token: valid once. */
    Account useToken(String token) {
        for (Account a : accounts.values()) {
            if (a.tokens.remove(token)) {
                return a;
            }
        }
        return null;
    }

    // ---- devices and nodes ----

    Device createDevice(Account a, String name, String type, String cid) {
        Device d = new Device();
        d.account = a;
        d.name = name;
        d.type = type;
        d.cid = cid;
        d.sid = UUID.randomUUID().toString();
        d.created = System.currentTimeMillis();
        d.root = new Node();
        d.root.device = d;
        d.root.folder = true;
        d.root.name = name;
        d.root.created = d.created;
        a.devices.put(name, d);
        return d;
    }

    Node createMountPoint(Device d, String name) {
        Node n = d.root.children.get(name);
        if (n == null) {
            n = newChild(d.root, name, true);
            n.mountPoint = true;
        }
        return n;
    }

    Node newChild(Node parent, String name, boolean folder) {
        Node n = new Node();
        n.device = parent.device;
        n.parent = parent;
        n.name = name;
        n.folder = folder;
        n.created = System.currentTimeMillis();
        parent.children.put(name, n);
        return n;
    }

    /** The node at these segments (device first), or null. Trashed nodes are found too. */
    Node resolve(Account a, List<String> segments) {
        if (segments.isEmpty()) {
            return null;
        }
        Device d = a.devices.get(segments.get(0));
        if (d == null) {
            return null;
        }
        Node n = d.root;
        for (int i = 1; i < segments.size() && n != null; i++) {
            n = n.children.get(segments.get(i));
        }
        return n;
    }

    /** Folder at the segments, made with its missing parents below an existing mount point. */
    Node mkdirs(Node mountPoint, List<String> folders) {
        Node n = mountPoint;
        for (String name : folders) {
            Node child = n.children.get(name);
            if (child == null) {
                child = newChild(n, name, true);
            }
            n = child;
        }
        return n;
    }

    void removeNode(Node n) {
        for (Node x : allNodes(n)) {
            if (x.shareCode != null) {
                shares.remove(x.shareCode);
            }
        }
        n.parent.children.remove(n.name);
    }

    /** The node and everything below it. */
    List<Node> allNodes(Node root) {
        List<Node> nodes = new ArrayList<Node>();
        nodes.add(root);
        for (int i = 0; i < nodes.size(); i++) {
            nodes.addAll(nodes.get(i).children.values());
        }
        return nodes;
    }

    List<Node> allFiles(Account a) {
        List<Node> files = new ArrayList<Node>();
        for (Device d : a.devices.values()) {
            for (Node n : allNodes(d.root)) {
                if (!n.folder) {
                    files.add(n);
                }
            }
        }
        return files;
    }

    /** Adds a revision to a file node holding the stored bytes with this md5. */
    Revision addRevision(Node file, String md5, long size, long created, long modified) {
        Revision r = new Revision();
        r.number = file.revisions.size() + 1;
        r.md5 = md5;
        r.size = size;
        r.created = created;
        r.modified = modified;
        r.updated = System.currentTimeMillis();
        file.revisions.add(r);
        return r;
    }

    String share(Node n) {
        if (n.shareCode == null) {
            n.shareCode = randomString(16);
            shares.put(n.shareCode, n);
        }
        return n.shareCode;
    }

    // ---- bytes ----

    /** Keeps the bytes under their md5 and returns it. */
    String putBytes(byte[] data) throws IOException {
        String md5 = md5(data);
        File blob = new File(blobs, md5);
        if (!blob.exists()) {
            File tmp = File.createTempFile("upload", ".tmp", blobs);
            Files.write(tmp.toPath(), data);
            Files.move(tmp.toPath(), blob.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return md5;
    }

    byte[] getBytes(String md5) throws IOException {
        return Files.readAllBytes(new File(blobs, md5).toPath());
    }

    static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // ---- phone verification ----

    Verification startVerification(String phone) {
        Verification v = new Verification();
        v.id = UUID.randomUUID().toString();
        v.phone = phone;
        v.code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        verifications.put(v.id, v);
        send(phone, "verification code " + v.code + " (verification id " + v.id + ")");
        return v;
    }

    /** "Sends" a message: printed, and added to the codes file. */
    void send(String to, String message) {
        String line = "to " + to + ": " + message;
        System.out.println("[elnebex stub] " + line);
        try {
            Files.write(codesFile.toPath(), (line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
                    java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    String randomString(int length) {
        String chars = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    // ---- seed ----

    /**
     * Makes the account described by seed/account.properties, with the files under seed/Sync in
     * its Sync folder.
     */
    void seed(File seedDir) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(new File(seedDir, "account.properties"))) {
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        Account a = createAccount(p.getProperty("username"), p.getProperty("password"), p.getProperty("email"),
                p.getProperty("name"), p.getProperty("phone"));
        a.capacity = Long.parseLong(p.getProperty("capacity", "" + DEFAULT_CAPACITY));
        a.maxDevices = Long.parseLong(p.getProperty("maxDevices", "" + DEFAULT_MAX_DEVICES));
        Node sync = a.devices.get(JOTTA_DEVICE).root.children.get("Sync");
        seedFolder(new File(seedDir, "Sync"), sync);
    }

    private void seedFolder(File dir, Node folder) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                seedFolder(f, mkdirs(folder, java.util.Collections.singletonList(f.getName())));
            } else {
                byte[] data = Files.readAllBytes(f.toPath());
                Node n = newChild(folder, f.getName(), false);
                addRevision(n, putBytes(data), data.length, f.lastModified(), f.lastModified());
            }
        }
    }
}
