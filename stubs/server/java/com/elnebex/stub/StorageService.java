/*
 * Part of the stub server in stubs/server: a replacement of the storage server and the phone-login
 * service, written from the client's calls (not from any real service). This file: the storage
 * server (hosts jfs.elnebex.com and up.elnebex.com): the account's user document, devices, mount
 * points, folder listings, search, upload check, upload, server-side copy, download, thumbnails,
 * counts, changelogs, trash, share links, links, one-time tokens and account creation. Every answer
 * is made from the Store; the XML is the one written down for the client's JottaXmlParser.
 */
package com.elnebex.stub;

import com.elnebex.stub.Http.Request;
import com.elnebex.stub.Http.Response;
import com.elnebex.stub.Store.Account;
import com.elnebex.stub.Store.Device;
import com.elnebex.stub.Store.Node;
import com.elnebex.stub.Store.Revision;

import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class StorageService {

    static final String BASE = "https://jfs.elnebex.com/jfs";
    static final String RECENT_FILES = "Latest?sort=updated&asc=false&first=0&max=25&web=true";
    static final String TRASH = "Trash?sort=deleted&max=50&web=true";

    private final Store store;

    StorageService(Store store) {
        this.store = store;
    }

    Response handle(Request r) throws IOException {
        List<String> seg = segments(r.rawPath);
        if (r.rawPath.equals("/api2/rest/mobile") && r.method.equals("POST")) {
            return createAccount(r);
        }
        if (seg.size() == 4 && seg.get(0).equals("rest") && seg.get(1).equals("info") && seg.get(2).equals("linksByUsername")) {
            return links(r, seg.get(3));
        }
        if (seg.size() == 4 && seg.get(0).equals("rest") && seg.get(1).equals("token") && seg.get(3).equals("createToken")) {
            return token(r, seg.get(2));
        }
        if (seg.size() < 2 || !seg.get(0).equals("jfs")) {
            return error(404, "No such resource");
        }
        Account account = store.findAccount(seg.get(1));
        if (account == null || authenticate(r) != account) {
            return unauthorized();
        }
        if (account.locked) {
            return error(423, "Account is locked");
        }
        List<String> itemPath = seg.subList(2, seg.size());
        if (r.method.equals("GET")) {
            return get(r, account, itemPath);
        } else if (r.method.equals("POST")) {
            return post(r, account, itemPath);
        }
        return error(405, "Method not allowed");
    }

    // ---------------------------------------------------------------- GET

    private Response get(Request r, Account a, List<String> path) throws IOException {
        if (path.isEmpty()) {
            if (r.query.containsKey("search")) {
                return search(r, a);
            }
            return Http.xml(200, userXml(a));
        }
        if (path.get(0).equals(Store.JOTTA_DEVICE) && path.size() >= 2 && isVirtual(path.get(1))) {
            return virtualListing(r, a, path);
        }
        Device device = a.devices.get(path.get(0));
        if (device == null) {
            return error(404, "No such device");
        }
        String mode = r.query.get("mode");
        Node node = store.resolve(a, path);
        if ("count".equals(mode)) {
            // A backup type never uploaded has no folder yet: it holds no files
            StringBuilder sb = new StringBuilder("<mountPointCount>");
            el(sb, "fileCount", "" + (node == null ? 0 : liveFilesBelow(node).size()));
            return Http.xml(200, sb.append("</mountPointCount>").toString());
        }
        if ("changelog".equals(mode)) {
            StringBuilder sb = new StringBuilder("<changelog>");
            el(sb, "title", path.get(path.size() - 1));
            sb.append("<items>");
            if (node != null) {
                for (Node f : liveFilesBelow(node)) {
                    fileXml(sb, a, f);
                }
            }
            return Http.xml(200, sb.append("</items></changelog>").toString());
        }
        if (r.query.containsKey("jwchecksum")) {
            return uploadCheck(r, a, node);
        }
        if (node == null) {
            return error(404, "No such item");
        }
        if ("bin".equals(mode) || "thumb".equals(mode)) {
            if (node.folder) {
                return error(400, "Not a file");
            }
            return new Response(200, mimeType(node.name), store.getBytes(node.current().md5));
        }
        if (node.parent == null) {
            return Http.xml(200, deviceXml(a, device, true));
        }
        if (!node.folder) {
            StringBuilder sb = new StringBuilder();
            fileXml(sb, a, node);
            return Http.xml(200, sb.toString());
        }
        List<Node> children = new ArrayList<Node>();
        for (Node c : node.children.values()) {
            if (c.deleted == null) {
                children.add(c);
            }
        }
        return Http.xml(200, listingXml(node.mountPoint ? "mountPoint" : "folder", node.name, url(a, node.segments()), a, children, false));
    }

    private boolean isVirtual(String name) {
        return name.equals("Latest") || name.equals("Trash") || name.equals("Links") || name.equals("SharedFolders");
    }

    /** Latest, Trash, Links and SharedFolders: views over the account's files, not folders. */
    private Response virtualListing(Request r, Account a, List<String> path) {
        String name = path.get(1);
        if (path.size() > 2) {
            // No folder is shared with the account, so nothing lies below SharedFolders
            return error(404, "No such shared folder");
        }
        List<Node> items = new ArrayList<Node>();
        if (name.equals("Latest")) {
            for (Node f : store.allFiles(a)) {
                if (!f.isDeleted()) {
                    items.add(f);
                }
            }
            sort(items, r.query.get("sort") == null ? "updated" : r.query.get("sort"), "true".equals(r.query.get("asc")));
        } else if (name.equals("Trash")) {
            for (Device d : a.devices.values()) {
                for (Node n : store.allNodes(d.root)) {
                    if (n.deleted != null && (n.parent == null || !n.parent.isDeleted())) {
                        items.add(n);
                    }
                }
            }
            sort(items, "deleted", "true".equals(r.query.get("asc")));
        } else if (name.equals("Links")) {
            for (Node f : store.allFiles(a)) {
                if (f.shareCode != null && !f.isDeleted()) {
                    items.add(f);
                }
            }
            sort(items, "name", true);
        }
        items = page(items, r.query);
        return Http.xml(200, listingXml("folder", name, url(a, Arrays.asList(Store.JOTTA_DEVICE, name)), a, items, name.equals("Trash")));
    }

    private Response search(Request r, Account a) {
        String query = r.query.get("search").toLowerCase(Locale.ROOT);
        List<Node> items = new ArrayList<Node>();
        for (Device d : a.devices.values()) {
            for (Node n : store.allNodes(d.root)) {
                if (n.parent != null && !n.mountPoint && !n.isDeleted() && n.name.toLowerCase(Locale.ROOT).contains(query)) {
                    items.add(n);
                }
            }
        }
        sort(items, r.query.get("sort") == null ? "name" : r.query.get("sort"), !"false".equals(r.query.get("asc")));
        items = page(items, r.query);
        return Http.xml(200, listingXml("search", r.query.get("search"), null, a, items, false));
    }

    /**
     * The upload check: the file is there already (200 with its row), there in the trash (200, row
     * with deleted), there with other content (200, no rows), elsewhere with the same content (303
     * with the rows of those files, no Location), or not known at all (404).
     */
    private Response uploadCheck(Request r, Account a, Node node) {
        String md5 = r.query.get("jwchecksum");
        long size = Long.parseLong(r.query.get("jwfilesize"));
        StringBuilder sb = new StringBuilder("<files>");
        if (node != null && !node.folder) {
            Revision current = node.current();
            if (current.md5.equals(md5) && current.size == size) {
                fileXml(sb, a, node);
            }
            return Http.xml(200, sb.append("</files>").toString());
        }
        boolean found = false;
        for (Node f : store.allFiles(a)) {
            if (!f.isDeleted() && f.current().md5.equals(md5) && f.current().size == size) {
                fileXml(sb, a, f);
                found = true;
            }
        }
        if (!found) {
            return error(404, "No such file");
        }
        return Http.xml(303, sb.append("</files>").toString());
    }

    // ---------------------------------------------------------------- POST

    private Response post(Request r, Account a, List<String> path) throws IOException {
        if (path.isEmpty()) {
            return error(400, "Nothing to post to");
        }
        Device device = a.devices.get(path.get(0));
        String contentType = r.header("content-type");
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            return upload(r, a, path);
        }
        if (path.size() == 1 && r.query.isEmpty()) {
            return createOrUpdateDevice(r, a, path.get(0));
        }
        if (device == null) {
            return error(404, "No such device");
        }
        Node node = store.resolve(a, path);
        Map<String, String> q = r.query;
        if (q.containsKey("cpr")) {
            return copy(r, a, path);
        }
        if (q.isEmpty()) {
            // A mount point (device/name) or a folder below one; existing ones are kept
            Node mountPoint = store.createMountPoint(device, path.get(1));
            Node folder = store.mkdirs(mountPoint, path.subList(2, path.size()));
            StringBuilder sb = new StringBuilder();
            folderXml(sb, a, folder);
            return Http.xml(200, sb.toString());
        }
        if (node == null || node.parent == null) {
            return error(404, "No such item");
        }
        StringBuilder sb = new StringBuilder();
        if ("true".equals(q.get("dl")) || "true".equals(q.get("dlDir"))) {
            node.deleted = System.currentTimeMillis();
        } else if ("true".equals(q.get("rm"))) {
            store.removeNode(node);
        } else if ("true".equals(q.get("rs"))) {
            for (Node n = node; n != null; n = n.parent) {
                n.deleted = null;
            }
        } else if ("true".equals(q.get("mkshare"))) {
            String code = store.share(node);
            sb.append("<publicLink>");
            el(sb, "code", code);
            el(sb, "url", PublicService.shareUrl(code));
            return Http.xml(200, sb.append("</publicLink>").toString());
        } else {
            return error(400, "Unknown operation");
        }
        itemXml(sb, a, node);
        return Http.xml(200, sb.toString());
    }

    private Response createOrUpdateDevice(Request r, Account a, String name) {
        Map<String, String> form = r.form();
        Device device = a.devices.get(name);
        int status = 200;
        if (device == null) {
            device = store.createDevice(a, name, form.get("type"), form.get("cid"));
            status = 201;
        } else {
            if (form.get("type") != null) {
                device.type = form.get("type");
            }
            if (form.get("cid") != null) {
                device.cid = form.get("cid");
            }
        }
        return Http.xml(status, deviceXml(a, device, true));
    }

    /** Server-side copy of a stored file (cpr = "/<user>/<device>/.../<name>", rev) to this path. */
    private Response copy(Request r, Account a, List<String> path) {
        List<String> from = segments(r.query.get("cpr"));
        if (from.size() < 2 || store.findAccount(from.get(0)) != a) {
            return error(404, "No such source");
        }
        Node source = store.resolve(a, from.subList(1, from.size()));
        if (source == null || source.folder) {
            return error(404, "No such source");
        }
        Revision revision = source.current();
        String rev = r.query.get("rev");
        if (rev != null && !rev.isEmpty() && Integer.parseInt(rev) >= 1 && Integer.parseInt(rev) <= source.revisions.size()) {
            revision = source.revisions.get(Integer.parseInt(rev) - 1);
        }
        Node target = fileNode(a, path);
        if (target == null) {
            return error(400, "No such mount point");
        }
        if (overCapacity(a, revision.size)) {
            dropIfEmpty(target);
            return error(507, "Account is full");
        }
        target.deleted = null;
        store.addRevision(target, revision.md5, revision.size, revision.created, revision.modified);
        StringBuilder sb = new StringBuilder();
        fileXml(sb, a, target);
        return Http.xml(200, sb.toString());
    }

    /**
     * A file sent as multipart/form-data (the part named "file"), with JMd5, JSize, JCreated and
     * JModified headers or the created, modified and md5 parts. 400 when the device or mount point
     * is missing.
     */
    private Response upload(Request r, Account a, List<String> path) throws IOException {
        String contentType = r.header("content-type");
        String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length()).trim();
        Multipart parts = Multipart.parse(r.body, boundary);
        if (parts.file == null || path.size() < 3) {
            return error(400, "No file");
        }
        Node target = fileNode(a, path);
        if (target == null) {
            return error(400, "No such mount point");
        }
        byte[] data = parts.file;
        String md5 = Store.md5(data);
        String expectedMd5 = first(r.header("JMd5"), parts.fields.get("md5"));
        String expectedSize = r.header("JSize");
        boolean complete = (expectedMd5 == null || expectedMd5.equalsIgnoreCase(md5))
                && (expectedSize == null || Long.parseLong(expectedSize.trim()) == data.length);
        if (!complete) {
            dropIfEmpty(target);
            return Http.xml(200, "<error><code>400</code><message>Incomplete upload</message></error>")
                    .header("JUploadedStatus", "INCOMPLETE").header("JUploadedSize", "" + data.length);
        }
        boolean isNew = target.revisions.isEmpty();
        Revision current = target.current();
        boolean sameContent = current != null && current.md5.equals(md5);
        if (!(sameContent && "true".equals(parts.fields.get("noNewRevision")))) {
            if (overCapacity(a, data.length)) {
                dropIfEmpty(target);
                return error(507, "Account is full");
            }
            long now = System.currentTimeMillis();
            long created = date(first(r.header("JCreated"), parts.fields.get("created")), now);
            long modified = date(first(r.header("JModified"), parts.fields.get("modified")), created);
            store.addRevision(target, store.putBytes(data), data.length, created, modified);
        }
        target.deleted = null;
        StringBuilder sb = new StringBuilder();
        fileXml(sb, a, target);
        return Http.xml(isNew ? 201 : 200, sb.toString())
                .header("JUploadedStatus", "COMPLETED").header("JUploadedSize", "" + data.length);
    }

    /** The file node at the path, made with its folders when the mount point exists; else null. */
    private Node fileNode(Account a, List<String> path) {
        if (path.size() < 3) {
            return null;
        }
        Node mountPoint = store.resolve(a, path.subList(0, 2));
        if (mountPoint == null) {
            return null;
        }
        Node folder = store.mkdirs(mountPoint, path.subList(2, path.size() - 1));
        for (Node n = folder; n != null; n = n.parent) {
            n.deleted = null;
        }
        String name = path.get(path.size() - 1);
        Node node = folder.children.get(name);
        return node != null ? node : store.newChild(folder, name, false);
    }

    /** A refused upload or copy leaves no file behind that has no content. */
    private void dropIfEmpty(Node file) {
        if (file.revisions.isEmpty()) {
            store.removeNode(file);
        }
    }

    private boolean overCapacity(Account a, long size) {
        return a.capacity != -1 && store.usage(a) + size > a.capacity;
    }

    // ---------------------------------------------------------------- account, links, token

    private Response createAccount(Request r) {
        Map<String, String> form = r.form();
        String username = form.get("username");
        String password = form.get("password");
        String email = form.get("email");
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            return error(400, "Username and password are needed");
        }
        if (store.findAccount(username) != null || (email != null && store.findByEmail(email) != null)) {
            return error(409, "Username or email is taken");
        }
        store.createAccount(username, password, email, null, null);
        return Http.xml(201, userXml(store.findAccount(username)));
    }

    private Response links(Request r, String user) {
        Account a = store.findAccount(user);
        if (a == null || authenticate(r) != a) {
            return unauthorized();
        }
        StringBuilder sb = new StringBuilder("<links>");
        for (Map.Entry<String, String> link : a.links.entrySet()) {
            el(sb, link.getKey(), link.getValue());
        }
        return Http.xml(200, sb.append("</links>").toString());
    }

    private Response token(Request r, String user) {
        Account a = store.findAccount(user);
        if (a == null || authenticate(r) != a) {
            return unauthorized();
        }
        StringBuilder sb = new StringBuilder("<authToken>");
        el(sb, "username", a.username);
        el(sb, "token", store.newToken(a));
        return Http.xml(200, sb.append("</authToken>").toString());
    }

    // ---------------------------------------------------------------- XML

    private String userXml(Account a) {
        StringBuilder sb = new StringBuilder("<user>");
        el(sb, "username", a.username);
        el(sb, "capacity", "" + a.capacity);
        el(sb, "usage", "" + store.usage(a));
        el(sb, "maxDevices", "" + a.maxDevices);
        sb.append("<devices>");
        int order = 10;
        for (Device d : a.devices.values()) {
            if (d.name.equals(Store.JOTTA_DEVICE)) {
                // The built-in device is shown as its folders and views
                virtualDevice(sb, a, "Sync", "Sync", 1, true);
                virtualDevice(sb, a, "Archive", "Archive", 2, true);
                virtualDevice(sb, a, "Latest", RECENT_FILES, 3, false);
                virtualDevice(sb, a, "Links", "Links", 4, false);
                virtualDevice(sb, a, "Shared folders", "SharedFolders", 5, false);
                virtualDevice(sb, a, "Trash", TRASH, 6, false);
            } else {
                sb.append(deviceXml(a, d, false).replace("<sortOrder>0</sortOrder>", "<sortOrder>" + order++ + "</sortOrder>"));
            }
        }
        return sb.append("</devices></user>").toString();
    }

    private void virtualDevice(StringBuilder sb, Account a, String title, String realPath, int sortOrder, boolean uploadable) {
        sb.append("<device>");
        el(sb, "title", title);
        el(sb, "typeOfDevice", "JOTTA");
        el(sb, "realPath", realPath);
        el(sb, "sortOrder", "" + sortOrder);
        el(sb, "uploadable", "" + uploadable);
        el(sb, "url", url(a, Arrays.asList(Store.JOTTA_DEVICE, realPath.split("\\?")[0])));
        sb.append("</device>");
    }

    private String deviceXml(Account a, Device d, boolean withMountPoints) {
        StringBuilder sb = new StringBuilder("<device>");
        el(sb, "title", d.name);
        el(sb, "typeOfDevice", d.type == null ? "UNKNOWN" : d.type.toUpperCase(Locale.ROOT));
        el(sb, "sid", d.sid);
        el(sb, "sortOrder", "0");
        el(sb, "uploadable", "false");
        el(sb, "url", url(a, Collections.singletonList(d.name)));
        if (withMountPoints) {
            sb.append("<items>");
            for (Node m : d.root.children.values()) {
                if (m.deleted == null) {
                    folderXml(sb, a, m);
                }
            }
            sb.append("</items>");
        }
        return sb.append("</device>").toString();
    }

    private String listingXml(String root, String title, String url, Account a, List<Node> items, boolean inTrash) {
        StringBuilder sb = new StringBuilder("<").append(root).append(">");
        el(sb, "title", title);
        el(sb, "url", url);
        sb.append("<items>");
        for (Node n : items) {
            itemXml(sb, a, n);
        }
        return sb.append("</items></").append(root).append(">").toString();
    }

    private void itemXml(StringBuilder sb, Account a, Node n) {
        if (n.folder) {
            folderXml(sb, a, n);
        } else {
            fileXml(sb, a, n);
        }
    }

    private void folderXml(StringBuilder sb, Account a, Node n) {
        String element = n.mountPoint ? "mountPoint" : "folder";
        sb.append('<').append(element).append('>');
        el(sb, "title", n.name);
        el(sb, "url", url(a, n.segments()));
        el(sb, "deleted", deletedDate(n));
        sb.append("</").append(element).append('>');
    }

    private void fileXml(StringBuilder sb, Account a, Node n) {
        Revision r = n.current();
        sb.append("<file>");
        el(sb, "title", n.name);
        el(sb, "url", url(a, n.segments()));
        el(sb, "mimeType", mimeType(n.name));
        el(sb, "fileSize", "" + r.size);
        el(sb, "md5", r.md5);
        el(sb, "addedDate", format(r.created));
        el(sb, "modifiedDate", format(r.modified));
        el(sb, "currentRevionsNumber", "" + r.number);
        el(sb, "deleted", deletedDate(n));
        sb.append("</file>");
    }

    private String deletedDate(Node n) {
        for (Node x = n; x != null; x = x.parent) {
            if (x.deleted != null) {
                return format(x.deleted);
            }
        }
        return null;
    }

    static void el(StringBuilder sb, String name, String value) {
        if (value == null) {
            return;
        }
        sb.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String url(Account a, List<String> segments) {
        StringBuilder sb = new StringBuilder(BASE).append('/').append(Http.pathEncode(a.username));
        for (String s : segments) {
            sb.append('/').append(Http.pathEncode(s));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- helpers

    private Response error(int status, String message) {
        StringBuilder sb = new StringBuilder("<error>");
        el(sb, "code", "" + status);
        el(sb, "message", message);
        return Http.xml(status, sb.append("</error>").toString());
    }

    private Response unauthorized() {
        return error(401, "Wrong username or password").header("WWW-Authenticate", "Basic realm=\"elnebex\"");
    }

    /** The account whose username (or email) and password the Basic header carries, or null. */
    Account authenticate(Request r) {
        String header = r.header("authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = decoded.indexOf(':');
        if (colon < 0) {
            return null;
        }
        Account a = store.findAccount(decoded.substring(0, colon));
        return a != null && a.password.equals(decoded.substring(colon + 1)) ? a : null;
    }

    private List<Node> liveFilesBelow(Node folder) {
        List<Node> files = new ArrayList<Node>();
        if (folder.isDeleted()) {
            return files;
        }
        List<Node> pending = new ArrayList<Node>(Collections.singletonList(folder));
        while (!pending.isEmpty()) {
            Node n = pending.remove(0);
            for (Node c : n.children.values()) {
                if (c.deleted == null) {
                    if (c.folder) {
                        pending.add(c);
                    } else {
                        files.add(c);
                    }
                }
            }
        }
        if (!folder.folder) {
            files.add(folder);
        }
        return files;
    }

    private void sort(List<Node> items, final String by, boolean ascending) {
        Comparator<Node> comparator = new Comparator<Node>() {
            @Override
            public int compare(Node x, Node y) {
                if (by.equals("updated")) {
                    return Long.compare(updated(x), updated(y));
                } else if (by.equals("deleted")) {
                    return Long.compare(x.deleted == null ? 0 : x.deleted, y.deleted == null ? 0 : y.deleted);
                }
                return x.name.compareToIgnoreCase(y.name);
            }
        };
        Collections.sort(items, ascending ? comparator : Collections.reverseOrder(comparator));
    }

    private long updated(Node n) {
        return n.current() == null ? n.created : n.current().updated;
    }

    private List<Node> page(List<Node> items, Map<String, String> query) {
        int first = query.get("first") == null ? 0 : Integer.parseInt(query.get("first"));
        int max = query.get("max") == null ? items.size() : Integer.parseInt(query.get("max"));
        int from = Math.min(first, items.size());
        return new ArrayList<Node>(items.subList(from, Math.min(items.size(), from + max)));
    }

    /** The decoded, non-empty segments of a path. */
    static List<String> segments(String rawPath) {
        List<String> segments = new ArrayList<String>();
        for (String s : rawPath.split("/")) {
            if (!s.isEmpty()) {
                segments.add(Http.pathDecode(s));
            }
        }
        return segments;
    }

    static String mimeType(String name) {
        String type = URLConnection.guessContentTypeFromName(name);
        return type == null ? "application/octet-stream" : type;
    }

    private static SimpleDateFormat dateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
    }

    static String format(long millis) {
        return dateFormat().format(new java.util.Date(millis));
    }

    private static long date(String text, long fallback) {
        if (text == null || text.trim().isEmpty()) {
            return fallback;
        }
        try {
            return dateFormat().parse(text.trim()).getTime();
        } catch (ParseException e) {
            return fallback;
        }
    }

    private static String first(String a, String b) {
        return a != null ? a : b;
    }
}
