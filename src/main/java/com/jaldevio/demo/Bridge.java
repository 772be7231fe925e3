package com.jaldevio.demo;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bridge {
    static final String CARE = "care";
    static final String SOUL = "soul";
    private final Activity act;

    Bridge(Activity a) { act = a; }
    /**
     * Methods that go through main() need the activity to be a MainActivity, because the cast
     * throws otherwise.
     */
    private MainActivity main() { return (MainActivity) act; }

    static void ensureChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            NotificationChannel care = new NotificationChannel(CARE, "Care alerts", NotificationManager.IMPORTANCE_HIGH);
            care.setDescription("Your egg or monster needs you");
            nm.createNotificationChannel(care);
            NotificationChannel soul = new NotificationChannel(SOUL, "Soul egg", NotificationManager.IMPORTANCE_HIGH);
            soul.setDescription("Your soul egg needs you");
            // Vibration must be set here: once the channel exists the system
            // ignores whatever the notification itself asks for.
            soul.enableVibration(true);
            // The pattern means wait 0 ms, vibrate 400 ms, pause 200 ms, then vibrate 400 ms.
            soul.setVibrationPattern(new long[] { 0, 400, 200, 400 });
            nm.createNotificationChannel(soul);
        }
    }

    // Clear every notification this app has shown.
    static void clearShown(Context context) {
        context.getSystemService(NotificationManager.class).cancelAll();
    }

    // Are we plugged in? Charging or full both count.
    @JavascriptInterface public boolean isCharging() {
        // With a null receiver this only returns the sticky battery broadcast and registers
        // nothing.
        Intent i = act.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (i == null) return false;
        // A missing status reads as -1, which counts as not charging.
        int status = i.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    // Hold the screen on while the page asks for it.
    @JavascriptInterface public void keepAwake(boolean on) {
        main().keepAwake(on);
    }

    // Launch the native camera on the UI thread.
    @JavascriptInterface public void takePhoto() {
        act.runOnUiThread(() -> main().takePhoto());
    }

    // Remove note photos that have no matching .json record beside them.
    // Returns how many files were removed.
    @JavascriptInterface public int notesPrune() {
        // This is the same "field" root that fieldPut writes to, so notes written as "notes/x" end
        // up in this folder.
        java.io.File dir = new java.io.File(new java.io.File(act.getFilesDir(), "field"), "notes");
        java.io.File[] files = dir.listFiles();
        // listFiles returns null when the folder is missing or unreadable, and then nothing is
        // removed.
        if (files == null) return 0;
        int gone = 0;
        for (java.io.File f : files) {
            String n = f.getName();
            if (!n.endsWith(".jpg")) continue;
            // This cuts off ".jpg" (4 characters), so "a1.jpg" is kept only if "a1.json" exists.
            // Only deletions that succeed are counted.
            if (!new java.io.File(dir, n.substring(0, n.length() - 4) + ".json").exists())
                if (f.delete()) gone++;
        }
        return gone;
    }

    // Save the current screen under a name limited to safe characters.
    @JavascriptInterface public void screenshot(String name) {
        // The name is 1 to 40 letters, digits, '_' or '-'. Without dots or slashes it cannot leave
        // the target folder. Other names are ignored silently.
        if (name == null || !name.matches("[A-Za-z0-9_-]{1,40}")) return;
        act.runOnUiThread(() -> main().captureScreen(name));
    }

    // Report the bridge version and the features it offers.
    @JavascriptInterface public String version() { return "android-1.5 update ocr camera shot"; }

    // Label of the installed update, as the updater reports it.
    @JavascriptInterface public String installedUpdate() { return main().updater.installedBuild(); }

    // Whether the updater rolled back an update.
    @JavascriptInterface public boolean wasReverted() { return main().revertedUpdate; }

    // The running update is known good: promote it.
    @JavascriptInterface public void bootOk() {
        main().updater.confirmBoot();
    }

    // Open the picker for an update file.
    @JavascriptInterface public void pickUpdateFile() {
        act.runOnUiThread(() -> main().pickUpdate());
    }

    // Drop the installed update and reload the game.
    @JavascriptInterface public void revertUpdate() {
        main().updater.remove();
        main().reloadGame();
    }

    // Read the text on a photo off the WebView thread and hand the lines back
    // to the page through window.__ocrDone.
    @JavascriptInterface public void ocr(String callId, String base64) {
        // Each recognition pass can block for up to 20 s, so the work runs on its own thread and
        // not on the bridge call.
        new Thread(() -> {
            String payload;
            com.google.mlkit.vision.text.TextRecognizer rec = null;
            android.graphics.Bitmap bmp = null;
            try {
                byte[] data = android.util.Base64.decode(base64, android.util.Base64.DEFAULT);
                android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // A bounds-only decode fills outWidth and outHeight without allocating pixels. If
                // the data cannot be decoded, both are -1, so sample stays 1 and the full decode
                // below returns null.
                android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                // Shrink the decode so the long edge stays at or under 3000px.
                int sample = 1;
                int longEdge = Math.max(bounds.outWidth, bounds.outHeight);
                while (longEdge / sample > 3000) sample *= 2;
                android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
                opts.inSampleSize = sample;
                bmp = android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                if (bmp == null) throw new Exception("could not decode photo");
                rec = com.google.mlkit.vision.text.TextRecognition
                        .getClient(com.google.mlkit.vision.text.latin.TextRecognizerOptions.DEFAULT_OPTIONS);
                // Try each rotation and keep whichever one reads best.
                JSONArray best = new JSONArray();
                // Starting at -1 lets the first rotation win even when it scores 0.
                int bestScore = -1;
                int bestRot = 0;
                int[] rots = { 0, 90, 180, 270 };
                for (int rot : rots) {
                    // await throws on timeout or failure. The outer catch turns that into an
                    // ok:false result.
                    com.google.mlkit.vision.text.Text t = com.google.android.gms.tasks.Tasks
                            .await(rec.process(com.google.mlkit.vision.common.InputImage
                                    .fromBitmap(bmp, rot)), 20, java.util.concurrent.TimeUnit.SECONDS);
                    JSONArray lines = new JSONArray();
                    int score = 0;
                    for (com.google.mlkit.vision.text.Text.TextBlock b : t.getTextBlocks())
                        for (com.google.mlkit.vision.text.Text.Line ln : b.getLines()) {
                            String s = ln.getText().trim();
                            // Only letters and digits count, so "HP 12" scores 4 and "a-b" (2) is
                            // dropped as noise.
                            int chars = s.replaceAll("[^A-Za-z0-9]", "").length();
                            if (chars >= 3) {
                                lines.put(s);
                                score += chars;
                            }
                        }
                    // Ties keep the earlier rotation, so upright wins an equal score.
                    if (score > bestScore) {
                        bestScore = score;
                        bestRot = rot;
                        best = lines;
                    }
                    // The upright read already found the text: stop there.
                    if (rot == 0 && score >= 25) break;
                }

                // If the best read came up thin, re-read the frame in four
                // overlapping quadrants, each 55% of the width and height, at
                // the chosen rotation, and add only lines not seen yet.
                int tiles = 0;
                // The tile pass runs only when fewer than 90 letters and digits were read in
                // total.
                if (bestScore < 90) {
                    java.util.HashSet<String> seen = new java.util.HashSet<>();
                    for (int i = 0; i < best.length(); i++)
                        seen.add(best.getString(i).replaceAll("[^A-Za-z0-9]", "").toUpperCase());
                    final int W = bmp.getWidth(), H = bmp.getHeight();
                    int tileW = (int) (W * 0.55);
                    int tileH = (int) (H * 0.55);
                    // For example, with W = 1000 each tile is 550 wide at x = 0 or 450, so
                    // neighbouring tiles share a 100 px strip and text on the seam is not cut in
                    // both.
                    int[] xs = { 0, W - tileW };
                    int[] ys = { 0, H - tileH };
                    for (int qy = 0; qy < 2; qy++)
                        for (int qx = 0; qx < 2; qx++) {
                            android.graphics.Bitmap tile = android.graphics.Bitmap.createBitmap(
                                    bmp, xs[qx], ys[qy], tileW, tileH);
                            try {
                                tiles++;
                                com.google.mlkit.vision.text.Text t = com.google.android.gms.tasks.Tasks
                                        .await(rec.process(com.google.mlkit.vision.common.InputImage
                                                .fromBitmap(tile, bestRot)), 20, java.util.concurrent.TimeUnit.SECONDS);
                                for (com.google.mlkit.vision.text.Text.TextBlock b : t.getTextBlocks())
                                    for (com.google.mlkit.vision.text.Text.Line ln : b.getLines()) {
                                        String s = ln.getText().trim();
                                        String key = s.replaceAll("[^A-Za-z0-9]", "").toUpperCase();
                                        // add returns false for a key already seen, which also
                                        // drops repeats between overlapping tiles.
                                        if (key.length() < 3 || !seen.add(key)) continue;
                                        best.put(s);
                                    }
                            } finally {
                                // Each tile is released even when recognition on it throws.
                                tile.recycle();
                            }
                        }
                }

                payload = new JSONObject()
                        .put("ok", true).put("lines", best).put("rot", bestRot).put("tiles", tiles).toString();
            } catch (Throwable e) {
                try {
                    payload = new JSONObject().put("ok", false).put("error", String.valueOf(e)).toString();
                } catch (Exception ex) {
                    // This literal is used if even building the error object fails.
                    payload = "{\"ok\":false}";
                }
            } finally {
                if (rec != null) try { rec.close(); } catch (Throwable ignored) {}
                if (bmp != null) bmp.recycle();
            }
            // Both arguments are quoted as JS string literals, so the page receives the payload as
            // a JSON string to parse. The && makes a missing __ocrDone a no-op.
            String js = "window.__ocrDone && window.__ocrDone("
                    + JSONObject.quote(callId) + "," + JSONObject.quote(payload) + ")";
            main().toJs(js);
        }, "ocr").start();
    }

    // Write base64 bytes to a file under the app's private field directory.
    @JavascriptInterface public String fieldWrite(String name, String b64) {
        byte[] bytes = android.util.Base64.decode(b64, android.util.Base64.DEFAULT);
        return fieldPut(name, bytes);
    }

    // Same store, fed utf-8 text instead of base64.
    @JavascriptInterface public String fieldWriteText(String name, String text) {
        return fieldPut(name, text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private String fieldPut(String name, byte[] bytes) {
        try {
            // The name is 1 to 80 characters from letters, digits, '.', '_', '/' and '-'. ".." is
            // refused so the path stays under "field". Slashes make subfolders, and an existing
            // file is overwritten.
            if (!name.matches("[A-Za-z0-9._/-]{1,80}") || name.contains(".."))
                return "error: bad name";
            java.io.File f = new java.io.File(new java.io.File(act.getFilesDir(), "field"), name);
            f.getParentFile().mkdirs();
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
                out.write(bytes);
            }
            return "ok";
        } catch (Exception e) { return "error: " + e.getMessage(); }
    }

    // Whether posting notifications is allowed. Pre-33 grants it at install.
    @JavascriptInterface public boolean notificationsAllowed() {
        // The permission is checked only on API 33+, thanks to the short-circuit.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || act.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    // Ask for the notification permission on the UI thread.
    @JavascriptInterface public void requestNotifications() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || notificationsAllowed()) return;
        act.runOnUiThread(() -> act.requestPermissions(
                new String[] { android.Manifest.permission.POST_NOTIFICATIONS }, 21));
    }

    // Schedule the notifications the page computed. They post from
    // AlarmManager, so they survive the page being unloaded. Each kind
    // replaces only its own alarms; an unknown kind is ignored.
    @JavascriptInterface public void scheduleAlerts(String json, String kind) {
        // A null kind means the game.
        if (kind == null) kind = "game";
        if (!"game".equals(kind) && !"rpg".equals(kind)) return;
        SharedPreferences prefs = act.getSharedPreferences("alerts", Context.MODE_PRIVATE);
        // The old list has to be read and cancelled before it is overwritten, or alarms dropped
        // from the new list would still fire.
        cancelAll(act, prefs.getString(key(kind), "[]"), kind);
        // This saved list is what BootReceiver reschedules from.
        prefs.edit().putString(key(kind), json).apply();
        schedule(act, json, kind);
    }

    @JavascriptInterface public void scheduleAlerts(String json) {
        scheduleAlerts(json, "game");
    }

    /**
     * Cancelling is scheduling an empty list, which cancels the old alarms and saves "[]".
     */
    @JavascriptInterface public void cancelAlerts(String kind) { scheduleAlerts("[]", kind); }
    @JavascriptInterface public void cancelAlerts() { cancelAlerts("game"); }

    // The game uses the plain "json" slot; other kinds get a suffixed one.
    static String key(String kind) { return "game".equals(kind) ? "json" : "json_" + kind; }

    static void schedule(Context context, String json, String kind) {
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Bad JSON, or an entry without "at" or "id", stops the loop. Entries before it stay
            // scheduled.
            JSONArray arr = new JSONArray(json);
            long now = System.currentTimeMillis();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject n = arr.getJSONObject(i);
                long at = n.getLong("at");
                if (at <= now) continue;
                // These alarms may fire during Doze but are not exact to the millisecond.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at,
                        pending(context, kind, n));
            }
        } catch (Exception ignored) {}
    }

    static void cancelAll(Context context, String json, String kind) {
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                // PendingIntent matching ignores extras, so the request code alone picks out the
                // alarm to cancel.
                am.cancel(pending(context, kind, arr.getJSONObject(i)));
            }
        } catch (Exception ignored) {}
    }

    // Request codes are offset per kind so the two kinds' ids never collide.
    // A notification may name its own channel; anything other than "soul" or
    // "care" falls back to the kind's default ("soul" for the rpg, "care"
    // otherwise).
    static final int RPG_BASE = 1000;

    static PendingIntent pending(Context context, String kind, JSONObject n) throws JSONException {
        // For example, game id 5 stays 5 and rpg id 5 becomes 1005. The kinds stay apart only
        // while game ids are below 1000. The same number becomes the notification id.
        int id = n.getInt("id") + ("rpg".equals(kind) ? RPG_BASE : 0);
        String fallback = "rpg".equals(kind) ? SOUL : CARE;
        String channel = n.optString("channel", fallback);
        if (!SOUL.equals(channel) && !CARE.equals(channel)) channel = fallback;
        Intent intent = new Intent(context, AlarmReceiver.class)
                .putExtra("id", id)
                .putExtra("title", n.optString("title", "Chip Monster"))
                .putExtra("body", n.optString("body", ""))
                .putExtra("channel", channel);
        // FLAG_UPDATE_CURRENT puts the new title and body onto an existing alarm with the same id.
        return PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // Save a base64-encoded file to the public Downloads folder so it
    // appears in the phone's file manager. Returns "ok" or "error: ...".
    @JavascriptInterface public String saveFile(String filename, String mime, String base64) {
        try {
            byte[] bytes = android.util.Base64.decode(base64, android.util.Base64.DEFAULT);
            android.content.ContentValues values = new android.content.ContentValues();
            values.put(android.provider.MediaStore.Downloads.DISPLAY_NAME, filename);
            values.put(android.provider.MediaStore.Downloads.MIME_TYPE, mime);
            values.put(android.provider.MediaStore.Downloads.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS + "/JaldeVio");
            android.net.Uri uri = act.getContentResolver().insert(
                    android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            // insert returns null when the store refuses the entry.
            if (uri == null) return "error: no uri";
            try (java.io.OutputStream out = act.getContentResolver().openOutputStream(uri)) {
                out.write(bytes);
            }
            return "ok";
        } catch (Exception e) { return "error: " + e.getMessage(); }
    }
}
