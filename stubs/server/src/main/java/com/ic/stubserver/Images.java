// Replacement server for the app's backend (stand-in, not the real service): keeps uploaded images and videos in
// memory and serves them by GET at the paths the server hands out; draws the default avatar and video previews.
package com.ic.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Images {
    static final String DEFAULT_AVATAR = "/avatar/def_ava.png";

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicInteger version = new AtomicInteger();

    Images() {
        byte[] avatar = png(64, 0xDDE3EA, 0x8A96A3, true);
        files.put(DEFAULT_AVATAR, avatar);
        // The sign-in stand-ins' settings file points its profile pictures here.
        files.put("/img/default.png", avatar);
    }

    /** Decodes Android Base64.DEFAULT text (76-column lines); null when it is not base64. */
    static byte[] decode(String base64) {
        try {
            return Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Stores bytes under /dir/name-version.ext (a new path every time, so caches never show an old picture). */
    String put(String dir, String name, String ext, byte[] data) {
        String path = "/" + dir + "/" + name + "-" + version.incrementAndGet() + "." + ext;
        files.put(path, data);
        return path;
    }

    byte[] get(String path) {
        return files.get(path);
    }

    /** A dark tile with a light disc, standing in for a video's first frame. */
    static byte[] videoPreview() {
        return png(160, 0x37474F, 0xB0BEC5, false);
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] data = files.get(path);
        if (data == null && path.startsWith("/facebook/") && path.endsWith("/picture")) {
            data = files.get(DEFAULT_AVATAR);
        }
        if (!"GET".equals(exchange.getRequestMethod()) || data == null) {
            ReplacementServer.send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ReplacementServer.send(exchange, 200, contentType(path), data);
    }

    static String contentType(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "png":
                return "image/png";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "bmp":
                return "image/bmp";
            case "mp4":
                return "video/mp4";
            case "3gp":
                return "video/3gpp";
            default:
                return "application/octet-stream";
        }
    }

    /** A size x size RGB PNG: background colour with a figure (head and shoulders, or one disc). */
    static byte[] png(int size, int background, int foreground, boolean person) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                double dx = (x + 0.5) / size - 0.5;
                double dy = (y + 0.5) / size - 0.5;
                boolean inside = person
                        ? dx * dx + (dy + 0.12) * (dy + 0.12) < 0.04 || (dy > 0.2 && dx * dx + (dy - 0.62) * (dy - 0.62) < 0.16)
                        : dx * dx + dy * dy < 0.06;
                int rgb = inside ? foreground : background;
                raw.write(rgb >> 16 & 0xFF);
                raw.write(rgb >> 8 & 0xFF);
                raw.write(rgb & 0xFF);
            }
        }
        try {
            ByteArrayOutputStream compressed = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflater = new DeflaterOutputStream(compressed)) {
                raw.writeTo(deflater);
            }
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream ihdr = new DataOutputStream(header);
            ihdr.writeInt(size);
            ihdr.writeInt(size);
            ihdr.write(new byte[] {8, 2, 0, 0, 0});
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", compressed.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream stream = new DataOutputStream(out);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        stream.writeInt(data.length);
        stream.write(typeBytes);
        stream.write(data);
        stream.writeInt((int) crc.getValue());
    }
}
