/*
 * Exercises the JavaScript bridge that MainActivity registers by building a fresh Page per test,
 * calling bridge methods directly and checking what lands in app files, the content resolver, the
 * alarm manager, the notification manager or the battery reading. Results that arrive later, such
 * as text recognition, are caught by waiting for the script the bridge hands to the WebView and
 * parsing that call's arguments. The static helpers build inputs (a printed image, an alert
 * object) and turn outputs (the callback payload, the scheduled alarms) into plain values the
 * assertions can compare.
 */
package com.jaldevio.demo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    @Test public void fieldStoreWritesUnderFilesFieldAndRefusesBadNames() throws Exception {
        Page page = new Page();
        File field = new File(page.activity.getFilesDir(), "field");
        // Base64 flag 0 is DEFAULT; the bridge is expected to decode it, create the nested
        // notes/day-1 folders under files/field and return "ok".
        assertEquals("ok", page.bridge.fieldWrite("notes/day-1/a.bin", Base64.encodeToString(new byte[] { 1, 2, 3 }, 0)));
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(field, "notes/day-1/a.bin").toPath()));
        // The text is stored as UTF-8, which is why the next line reads it back with UTF-8 for the
        // non-ASCII key to match.
        assertEquals("ok", page.bridge.fieldWriteText("notes/x.json", "{\"é\":1}"));
        assertEquals("{\"é\":1}", new String(Files.readAllBytes(new File(field, "notes/x.json").toPath()), "UTF-8"));
        // A parent-directory step and a space are both refused with the same message; the name is
        // passed as the assertion label so a failure shows which one got through.
        for (String bad : new String[] { "../escape.txt", "with space" })
            assertEquals(bad, "error: bad name", page.bridge.fieldWriteText(bad, "no"));
        // Checks that the ../ name wrote nothing one level above field.
        assertFalse(new File(page.activity.getFilesDir(), "escape.txt").exists());
    }

    @Test public void notesPruneDeletesPhotosWithoutARecord() throws Exception {
        Page page = new Page();
        // With no notes folder yet, pruning removes nothing and returns 0.
        assertEquals(0, page.bridge.notesPrune());
        for (String n : new String[] { "kept.jpg", "kept.json", "lone.jpg", "other.jpg", "memo.txt" })
            page.bridge.fieldWriteText("notes/" + n, n);
        // Worked case: lone.jpg and other.jpg have no matching .json and are deleted; kept.jpg has
        // kept.json, and memo.txt is not a photo, so the count is 2.
        assertEquals(2, page.bridge.notesPrune());
        String[] left = new File(page.activity.getFilesDir(), "field/notes").list();
        java.util.Arrays.sort(left);
        assertArrayEquals(new String[] { "kept.jpg", "kept.json", "memo.txt" }, left);
    }

    @Test public void saveFileStoresTheBytesInDownloads() {
        Page page = new Page();
        ShadowContentResolver resolver = shadowOf(page.activity.getContentResolver());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The test expects the bridge's insert into Downloads to come back with id 1, and this
        // registered stream captures whatever is written to that row.
        resolver.registerOutputStream(
                android.content.ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), saved);
        assertEquals("ok", page.bridge.saveFile("save.json", "application/json",
                Base64.encodeToString("{\"lvl\":3}".getBytes(), 0)));
        assertEquals("{\"lvl\":3}", saved.toString());
        // The first recorded insert carries the file name and a relative path under Download/.
        android.content.ContentValues v = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("save.json", v.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertTrue(v.getAsString(MediaStore.Downloads.RELATIVE_PATH).startsWith("Download/"));
    }

    /** A PNG of printed lines, turned clockwise by quarter turns, as base64. */
    static String printed(int quarterTurns, String... lines) throws Exception {
        // Each line gets a 70-pixel row plus 40 of margin: three lines give a 640 by 250 image,
        // with baselines at 70, 140 and 210 for the 40-point font.
        BufferedImage img = new BufferedImage(640, 70 * lines.length + 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 40));
        for (int i = 0; i < lines.length; i++) g.drawString(lines[i], 30, 70 + 70 * i);
        // Each pass maps pixel (x, y) to (height-1-y, x), a clockwise quarter turn that swaps
        // width and height; a 640 by 250 image becomes 250 by 640 and its top-left pixel lands at
        // (249, 0), the new top-right.
        for (int t = 0; t < quarterTurns; t++) {
            BufferedImage o = new BufferedImage(img.getHeight(), img.getWidth(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < img.getHeight(); y++)
                for (int x = 0; x < img.getWidth(); x++) o.setRGB(img.getHeight() - 1 - y, x, img.getRGB(x, y));
            img = o;
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        // NO_WRAP keeps the base64 on one line with no line breaks.
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    static JSONObject ocr(Page page, String callId, String b64) throws Exception {
        page.bridge.ocr(callId, b64);
        // JSONObject.quote gives the call id as a quoted string literal, so only the callback for
        // this call matches the prefix.
        String js = page.awaitJs("window.__ocrDone && window.__ocrDone(" + JSONObject.quote(callId));
        // The text between the first '(' and the last ')' is wrapped in brackets and parsed as a
        // JSON array: element 0 is the call id and element 1, read as text, is the payload object.
        JSONArray args = new JSONArray("[" + js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')) + "]");
        assertEquals(callId, args.getString(0));
        return new JSONObject(args.getString(1));
    }

    /** The whole-frame read comes first; the tile pass may add pieces of lines after it. */
    static List<String> firstLines(JSONObject payload, int n) throws Exception {
        // Throws a JSONException when the payload holds fewer than n lines.
        List<String> read = new ArrayList<>();
        for (int i = 0; i < n; i++) read.add(payload.getJSONArray("lines").getString(i));
        return read;
    }

    @Test public void ocrReadsThePrintedLinesAtTheirRotation() throws Exception {
        Page page = new Page();
        String[] lines = { "FEED THE MONSTER", "CLEAN THE NEST", "Level 12 dragon" };
        JSONObject upright = ocr(page, "up", printed(0, lines));
        assertTrue(upright.toString(), upright.getBoolean("ok"));
        // An upright image is read with no turn, so rot is 0.
        assertEquals(0, upright.getInt("rot"));
        assertEquals(List.of(lines), firstLines(upright, 3));

        // Turned a quarter anticlockwise, the photo reads once turned back a quarter clockwise.
        JSONObject turned = ocr(page, "side", printed(3, lines));
        assertEquals(90, turned.getInt("rot"));
        assertEquals(List.of(lines), firstLines(turned, 3));

        // Input that is not base64 still comes back through the same callback, with ok false and
        // an error naming base-64.
        JSONObject bad = ocr(page, "bad", "%%% not base64 %%%");
        assertFalse(bad.getBoolean("ok"));
        assertTrue(bad.getString("error").contains("base-64"));
    }

    /** The scheduled alarms as "id channel title", sorted. */
    static List<String> alarms(Context c) {
        List<String> out = new ArrayList<>();
        // Each alarm's PendingIntent is unwrapped to the intent it was built with; a missing id
        // reads as 0 and a missing string extra prints as null.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(c.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            out.add(i.getIntExtra("id", 0) + " " + i.getStringExtra("channel") + " " + i.getStringExtra("title"));
        }
        // The sort is on strings, so "1001 ..." sorts before "2 ...".
        java.util.Collections.sort(out);
        return out;
    }

    static JSONObject alert(int id, int minutes) throws Exception {
        // 60000L keeps the product in long arithmetic; a negative minutes value gives a time
        // already past.
        return new JSONObject().put("id", id).put("at", System.currentTimeMillis() + minutes * 60000L)
                .put("title", "T" + id).put("body", "B" + id);
    }

    @Test public void alertsKeepKindsApartAndComeBackAfterAReboot() throws Exception {
        Page page = new Page();
        Context c = page.activity;
        AlarmManager am = c.getSystemService(AlarmManager.class);
        // A list with no kind is treated as the game list, as the later cancel by "game" shows;
        // alerts 1 and 2 go on the care channel, and alert 3, a minute in the past, is not
        // scheduled.
        page.bridge.scheduleAlerts(new JSONArray().put(alert(1, 5)).put(alert(2, 9)).put(alert(3, -1)).toString());
        // Going by the expected list, rpg alerts are scheduled under id + 1000 with soul as their
        // default channel; care is kept, while the unknown channel loud ends up as soul.
        page.bridge.scheduleAlerts(new JSONArray().put(alert(1, 5)).put(alert(2, 5).put("channel", "care"))
                .put(alert(3, 5).put("channel", "loud")).toString(), "rpg");
        // Worked result: game 1 and 2 on care, rpg 1001 and 1003 on soul and 1002 on care, sorted
        // as text.
        assertEquals(List.of("1 care T1", "1001 soul T1", "1002 care T2", "1003 soul T3", "2 care T2"), alarms(c));

        // A new game list cancels the old game alarms and leaves the rpg's alone.
        page.bridge.scheduleAlerts(new JSONArray().put(alert(4, 5).put("channel", "soul")).toString(), "game");
        List<String> scheduled = List.of("1001 soul T1", "1002 care T2", "1003 soul T3", "4 soul T4");
        assertEquals(scheduled, alarms(c));

        // Fires the rpg alarm for alert 2 directly, then idles the main looper so its receiver
        // runs and posts the notification.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
            if (shadowOf(a.operation).getSavedIntent().getIntExtra("id", 0) == 1002) a.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        assertEquals(1, nm.getActiveNotifications().length);
        Notification shown = nm.getActiveNotifications()[0].getNotification();
        // The notification id equals the alarm id, 1002, and its channel, title and body come from
        // the scheduled alert.
        assertEquals(1002, nm.getActiveNotifications()[0].getId());
        assertEquals("care", shown.getChannelId());
        assertEquals("T2", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("B2", shown.extras.getString(Notification.EXTRA_TEXT));
        // Bringing the activity back to the foreground is expected to clear the shown
        // notifications.
        page.controller.pause().resume();
        assertEquals(0, nm.getActiveNotifications().length);

        // A reboot drops every alarm; BootReceiver schedules the saved lists again.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) am.cancel(a.operation);
        assertEquals(List.of(), alarms(c));
        // setPackage sends the boot broadcast to this app alone, and the looper idle below
        // delivers it.
        c.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(c.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // The restored alarms match the lists scheduled before, so both the game and rpg lists
        // outlive the cancelled alarms.
        assertEquals(scheduled, alarms(c));

        // Cancelling one kind leaves the other kind's alarms; the call with no argument then
        // removes every remaining alarm.
        page.bridge.cancelAlerts("rpg");
        assertEquals(List.of("4 soul T4"), alarms(c));
        page.bridge.cancelAlerts();
        assertEquals(List.of(), alarms(c));
    }

    @Test public void chargingReadsTheBatteryBroadcast() {
        Page page = new Page();
        // Before any battery broadcast has been sent, the bridge reports not charging.
        assertFalse(page.bridge.isCharging());
        // Each row is a battery status and the expected answer as 1 or 0: full counts as charging
        // and discharging does not.
        int[][] cases = { { BatteryManager.BATTERY_STATUS_CHARGING, 1 }, { BatteryManager.BATTERY_STATUS_FULL, 1 },
                { BatteryManager.BATTERY_STATUS_DISCHARGING, 0 } };
        for (int[] k : cases) {
            // Each sticky broadcast replaces the previous one, so isCharging sees only the latest
            // status.
            page.activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, k[0]));
            assertEquals(k[1] == 1, page.bridge.isCharging());
        }
    }

    @Test public void versionNamesTheBridge() {
        // The version string must match exactly, word order included.
        assertEquals("android-1.5 update ocr camera shot", new Page().bridge.version());
    }
}
