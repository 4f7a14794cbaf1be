/*
 * Part of the stub server in stubs/server: a replacement of the storage server and the phone-login
 * service, written from the client's calls (not from any real service). This file: a lenient
 * multipart/form-data reader for the upload body (the client's boundary holds '*', which a strict
 * RFC 2046 parser would refuse).
 */
package com.elnebex.stub;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

final class Multipart {

    final Map<String, String> fields = new LinkedHashMap<String, String>();
    byte[] file;
    String fileName;

    static Multipart parse(byte[] body, String boundary) {
        Multipart result = new Multipart();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            // "--" after the delimiter ends the body
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
                break;
            }
            partStart = skipLineEnd(body, partStart);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            if (headEnd < 0) {
                break;
            }
            String head = new String(body, partStart, headEnd - partStart, StandardCharsets.UTF_8);
            int contentStart = headEnd + 4;
            byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int contentEnd = indexOf(body, next, contentStart);
            if (contentEnd < 0) {
                contentEnd = body.length;
            }
            byte[] content = Arrays.copyOfRange(body, contentStart, contentEnd);
            String name = attribute(head, "name");
            String fileName = attribute(head, "filename");
            if (fileName != null) {
                result.file = content;
                result.fileName = fileName;
            } else if (name != null) {
                result.fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = contentEnd < body.length ? contentEnd + 2 : -1;
        }
        return result;
    }

    private static int skipLineEnd(byte[] body, int i) {
        if (i < body.length && body[i] == '\r') {
            i++;
        }
        if (i < body.length && body[i] == '\n') {
            i++;
        }
        return i;
    }

    private static String attribute(String head, String name) {
        String key = " " + name + "=\"";
        int i = head.indexOf(key);
        if (i < 0) {
            key = ";" + name + "=\"";
            i = head.indexOf(key);
        }
        if (i < 0) {
            return null;
        }
        int from = i + key.length();
        int to = head.indexOf('"', from);
        return to < 0 ? null : head.substring(from, to);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
