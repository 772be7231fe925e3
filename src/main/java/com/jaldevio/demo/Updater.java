package com.jaldevio.demo;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebResourceResponse;

import androidx.webkit.WebViewAssetLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Over-the-air game updates: a verified index.html stored under files/www is served
 * by the asset loader in place of the packaged one.
 *
 * Safety: an update embeds a CMUPD trailer at the END of the file (after the HTML).
 * The trailer is only honoured if its SHA-256 checksum matches AND its HMAC-SHA-256
 * verifies. A plain HTML file has no trailer and is refused. Tampered/foreign files
 * are rejected and never served.
 */
final class Updater {
    static final String MARK = "\n<!--CMUPD ";
    private final Context ctx;
    Updater(Context c) { ctx = c; }

    File dir() { return new File(ctx.getFilesDir(), "www"); }
    SharedPreferences prefs() { return ctx.getSharedPreferences("update", Context.MODE_PRIVATE); }

    /** Called very early at boot: if a new update never confirmed itself last run,
     *  auto-revert to the stock game. */
    boolean revertIfUnconfirmed() {
        // Reverting removes the installed files and build label, then clears pending so the revert
        // happens only once.
        if (prefs().getBoolean("pending", false)) { remove(); prefs().edit().putBoolean("pending", false).apply(); return true; }
        return false;
    }
    void confirmBoot() { prefs().edit().putBoolean("pending", false).apply(); }

    void remove() {
        File[] fs = dir().listFiles(); if (fs != null) for (File f : fs) f.delete();
        dir().delete(); prefs().edit().remove("build").apply();
    }
    /**
     * The build label is reported only while the installed index.html actually exists.
     */
    String installedBuild() { return new File(dir(), "index.html").exists() ? prefs().getString("build", "") : ""; }

    /** Verify signature + checksum, then atomically install. Returns user-facing msg ("ok:<build>" or "error:…"). */
    String install(byte[] content) {
        try {
            byte[] mb = MARK.getBytes(StandardCharsets.UTF_8);
            // The last occurrence is used, so a MARK string inside the HTML itself does not cut
            // the page short.
            int idx = lastIndexOf(content, mb);
            if (idx < 0) return "error: not a signed Chip Monster update";
            String tail = new String(content, idx + mb.length, content.length - idx - mb.length, StandardCharsets.UTF_8).trim();
            if (!tail.endsWith("-->")) return "error: bad update trailer";
            JSONObject m = new JSONObject(tail.substring(0, tail.length() - 3));
            // Only the bytes before the marker are hashed, written and served. The marker's
            // leading newline and the trailer are excluded.
            byte[] html = new byte[idx]; System.arraycopy(content, 0, html, 0, idx);
            String sum = hex(MessageDigest.getInstance("SHA-256").digest(html));
            if (!sum.equalsIgnoreCase(m.getString("sha256"))) return "error: file is damaged (checksum)";
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(BuildConfig.UPDATE_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // The signature covers "build:sha256hex", e.g. "42:ab12…", so the build label cannot
            // be changed without the content.
            String sig = hex(mac.doFinal((m.getString("build") + ":" + sum).getBytes(StandardCharsets.UTF_8)));
            if (!sig.equalsIgnoreCase(m.getString("sig"))) return "error: signature does not match this app";
            // Only the first 4,000,000 bytes are searched for the build marker.
            String head = new String(html, 0, Math.min(idx, 4000000), StandardCharsets.UTF_8);
            if (!head.contains("const BUILD")) return "error: not a game page";
            dir().mkdirs();
            File tmp = new File(dir(), "index.html.tmp");
            try (java.io.FileOutputStream o = new java.io.FileOutputStream(tmp)) { o.write(html); }
            // The full file is written to tmp first. The old index.html is deleted because
            // renameTo may not replace an existing file.
            File dst = new File(dir(), "index.html"); dst.delete();
            if (!tmp.renameTo(dst)) return "error: could not save the update";
            // pending is set after the file is in place. The next launch reverts unless
            // confirmBoot clears it first.
            prefs().edit().putBoolean("pending", true).putString("build", m.getString("build")).apply();
            return "ok:" + m.getString("build");
        } catch (Exception e) { return "error: " + e.getMessage(); }
    }

    /** AssetLoader handler that serves the downloaded index.html when present, else the packaged asset. */
    WebViewAssetLoader.PathHandler handler(WebViewAssetLoader.PathHandler fallback) {
        return path -> {
            // An empty path means the entry page. Only index.html directly in dir() is ever served
            // from storage. Every other path goes to the packaged assets.
            String p = path.isEmpty() ? "index.html" : path;
            File f = new File(dir(), p);
            if (p.equals("index.html") && f.isFile() && f.getParentFile().equals(dir()))
                try { return new WebResourceResponse("text/html", "utf-8", new java.io.FileInputStream(f)); }
                catch (Exception ignored) {}
            return fallback.handle(path);
        };
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream(); byte[] b = new byte[65536]; int n;
        while ((n = in.read(b)) > 0) o.write(b, 0, n); return o.toByteArray();
    }
    private static int lastIndexOf(byte[] h, byte[] n) {
        // The scan runs from the end. If the needle is longer than the haystack, the loop never
        // runs and the result is -1.
        outer: for (int i = h.length - n.length; i >= 0; i--) { for (int j = 0; j < n.length; j++) if (h[i + j] != n[j]) continue outer; return i; }
        return -1;
    }
    /**
     * Produces lowercase hex, and checksums and signatures are compared case-insensitively.
     */
    private static String hex(byte[] d) { StringBuilder s = new StringBuilder(); for (byte b : d) s.append(String.format("%02x", b)); return s.toString(); }
}
