/*
 * Part of the stub server in stubs/server: a replacement of the storage server and the phone-login
 * service, written from the client's calls (not from any real service). This file: the phone-login
 * JSON service (host api.cloudstore.example, under /opin/): phone lookup, verification (the code
 * is "sent" by printing it and writing it to the codes file), code check, sign-up, claiming a
 * number for an account, and the forgotten-password mail.
 */
package com.elnebex.stub;

import com.elnebex.stub.Http.Request;
import com.elnebex.stub.Http.Response;
import com.elnebex.stub.Store.Account;
import com.elnebex.stub.Store.Verification;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class PhoneLoginService {

    private final Store store;
    private final StorageService storage;

    PhoneLoginService(Store store, StorageService storage) {
        this.store = store;
        this.storage = storage;
    }

    Response handle(Request r) {
        List<String> seg = StorageService.segments(r.rawPath);
        if (seg.size() < 2 || !seg.get(0).equals("opin")) {
            return error(404, "No such resource");
        }
        seg = seg.subList(1, seg.size());
        String route = r.method + " " + String.join("/", seg.subList(0, Math.min(3, seg.size())));
        if (seg.size() == 4 && route.equals("GET public/phone/find")) {
            return find(seg.get(3));
        }
        if (seg.size() == 4 && route.equals("POST public/phone/verify")) {
            return verify(seg.get(3));
        }
        if (seg.size() == 4 && route.equals("POST public/phone/validate_code")) {
            return validateCode(seg.get(3), r.form());
        }
        if (seg.size() == 4 && route.equals("POST public/phone/signup")) {
            return signup(seg.get(3), r.form());
        }
        if (seg.size() == 4 && r.method.equals("POST") && seg.get(0).equals("phone") && seg.get(2).equals("claim")) {
            return claim(r, seg.get(1), seg.get(3));
        }
        if (seg.size() == 3 && route.equals("POST public/password/forgot")) {
            return forgotPassword(r.form());
        }
        return error(404, "No such resource");
    }

    /** "00" + country code + number, as the client sends it. */
    private boolean isValidNumber(String phone) {
        return phone.matches("00[1-9][0-9]{5,14}");
    }

    private Response find(String phone) {
        if (!isValidNumber(phone)) {
            return error(400, "Invalid phone number");
        }
        Account a = store.findByPhone(phone);
        if (a == null) {
            return error(404, "No account has this number");
        }
        return Http.json(200, "{\"username\":" + string(a.username) + ",\"pre_subscription\":null}");
    }

    private Response verify(String phone) {
        if (!isValidNumber(phone)) {
            return error(400, "Invalid phone number");
        }
        Verification v = store.startVerification(phone);
        return Http.json(200, "{\"verification_id\":" + string(v.id) + "}");
    }

    private Response validateCode(String verificationId, Map<String, String> form) {
        Verification v = store.verifications.get(verificationId);
        if (v == null) {
            return error(404, "No such verification");
        }
        if (!v.code.equals(form.get("verification_code"))) {
            return error(403, "Wrong code");
        }
        v.verified = true;
        return Http.empty(200);
    }

    private Response signup(String verificationId, Map<String, String> form) {
        Verification v = store.verifications.get(verificationId);
        if (v == null || !v.verified) {
            return error(403, "The phone number is not verified");
        }
        String email = form.get("email");
        String password = form.get("password");
        if (email == null || !email.contains("@") || password == null || password.isEmpty()) {
            return error(400, "Email and password are needed");
        }
        if (store.findByEmail(email) != null) {
            return error(409, "Email is in use");
        }
        // The username is made from the email's name part, made unique
        String base = email.substring(0, email.indexOf('@')).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]", "");
        if (base.isEmpty()) {
            base = "user";
        }
        String username = base;
        for (int i = 2; store.findAccount(username) != null; i++) {
            username = base + i;
        }
        Account old = store.findByPhone(v.phone);
        if (old != null) {
            old.phone = null;
        }
        store.createAccount(username, password, email, form.get("name"), v.phone);
        store.verifications.remove(verificationId);
        return Http.json(200, "{\"username\":" + string(username) + "}");
    }

    /** Moves a verified number to the account given by the Basic header. */
    private Response claim(Request r, String username, String verificationId) {
        Account a = storage.authenticate(r);
        if (a == null || a != store.findAccount(username)) {
            return error(401, "Wrong username or password");
        }
        Verification v = store.verifications.get(verificationId);
        if (v == null || !v.verified) {
            return error(403, "The phone number is not verified");
        }
        Account old = store.findByPhone(v.phone);
        if (old != null) {
            old.phone = null;
        }
        a.phone = v.phone;
        store.verifications.remove(verificationId);
        return Http.empty(200);
    }

    private Response forgotPassword(Map<String, String> form) {
        Account a = form.get("email") == null ? null : store.findByEmail(form.get("email"));
        if (a == null) {
            return error(404, "No account has this email");
        }
        store.send(a.email, "password reset for " + a.username + ": https://www.elnebex.com/reset?token=" + store.newToken(a));
        return Http.empty(200);
    }

    private Response error(int status, String message) {
        return Http.json(status, "{\"message\":" + string(message) + ",\"xid\":" + string(UUID.randomUUID().toString()) + "}");
    }

    private static String string(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
