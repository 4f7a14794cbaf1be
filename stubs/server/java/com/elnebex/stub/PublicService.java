/*
 * Part of the stub server in stubs/server: a replacement of the storage server and the phone-login
 * service, written from the client's calls (not from any real service). This file: the public web
 * host www.elnebex.com: public share links (/p/CODE, no login) and the account's web pages, which
 * take a one-time token (?token=) made by the storage server.
 */
package com.elnebex.stub;

import com.elnebex.stub.Http.Request;
import com.elnebex.stub.Http.Response;
import com.elnebex.stub.Store.Account;
import com.elnebex.stub.Store.Node;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

final class PublicService {

    private final Store store;

    PublicService(Store store) {
        this.store = store;
    }

    static String shareUrl(String code) {
        return "https://www.elnebex.com/p/" + code;
    }

    Response handle(Request r) throws IOException {
        if (!r.method.equals("GET")) {
            return Http.text(405, "Method not allowed");
        }
        List<String> seg = StorageService.segments(r.rawPath);
        if (seg.size() == 2 && seg.get(0).equals("p")) {
            Node node = store.shares.get(seg.get(1));
            if (node == null || node.folder || node.isDeleted()) {
                return Http.text(404, "No such link");
            }
            return new Response(200, StorageService.mimeType(node.name), store.getBytes(node.current().md5))
                    .header("Content-Disposition", "inline; filename=\"" + node.name.replace("\"", "") + "\"");
        }
        String page = seg.isEmpty() ? "home" : String.join("/", seg);
        String token = r.query.get("token");
        String who = "";
        if (token != null) {
            Account a = store.useToken(token);
            if (a == null) {
                return Http.text(401, "The token is not valid");
            }
            who = "<p>Signed in as " + StorageService.escape(a.username) + "</p>";
        }
        String html = "<html><body><h1>" + StorageService.escape(page) + "</h1>" + who + "</body></html>";
        return new Response(200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
