/*
 * Checks the update path from picking a file to serving it, confirming it and reverting it. The
 * update helper builds the file the updater takes: the HTML, then Updater.MARK, a JSON trailer
 * holding the build, the SHA-256 of the page and an HMAC-SHA256 signature of "build:sum", and a
 * closing "-->". One test installs through the document picker, confirms with bootOk and expects a
 * new Page to keep serving the update; another leaves the install unconfirmed and expects the next
 * start to revert it; the last feeds damaged, foreign-signed, unsigned, malformed and build-less
 * files and expects each to change nothing.
 */
package com.jaldevio.demo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    /**
     * The BUILD constant marks this as a game page; the refused case below uses HTML without it.
     */
    static final String GAME = "<!DOCTYPE html><title>Update</title><script>const BUILD = 42;</script>";

    /** A page with its CMUPD trailer, signed with the given key. */
    static byte[] update(String html, String build, String key) throws Exception {
        byte[] page = html.getBytes(StandardCharsets.UTF_8);
        // signum 1 keeps the digest positive, and %064x pads to 64 hex digits so leading zero
        // bytes are kept.
        String sum = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(page)));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The signed text is the build and the sum joined by a colon, such as "42:" followed by
        // the 64 hex digits.
        String sig = String.format("%064x", new BigInteger(1, mac.doFinal((build + ":" + sum).getBytes(StandardCharsets.UTF_8))));
        JSONObject trailer = new JSONObject().put("build", build).put("sha256", sum).put("sig", sig);
        return (html + Updater.MARK + trailer + "-->").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The usual update: build "42", signed with the app's own key.
     */
    static byte[] update(String html) throws Exception { return update(html, "42", BuildConfig.UPDATE_KEY); }

    @Test public void pickedUpdateIsInstalledServedConfirmedAndRemoved() throws Exception {
        Page page = new Page();
        page.bridge.pickUpdateFile();
        Intent pick = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        Uri file = Uri.parse("content://com.android.externalstorage.documents/document/update.html");
        shadowOf(page.activity.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(update(GAME)));
        shadowOf(page.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
        // The pick result makes the updater read the registered stream and report ok with the
        // build number.
        assertEquals("window.__updateResult && window.__updateResult(\"ok:42\")", page.awaitJs("window.__updateResult"));
        assertEquals(GAME, page.serve(Page.ENTRY));
        assertEquals("42", page.bridge.installedUpdate());
        // bootOk confirms the install, so the next start keeps it.
        page.bridge.bootOk();

        // A new Page stands for the next app start and reads the state the updater saved.
        Page next = new Page();
        assertFalse(next.bridge.wasReverted());
        assertEquals(GAME, next.serve(Page.ENTRY));
        // Reverting empties the installed build and brings back the page from the assets.
        next.bridge.revertUpdate();
        assertEquals("", next.bridge.installedUpdate());
        assertTrue(next.serve(Page.ENTRY).contains("<title>Demo</title>"));
    }

    @Test public void unconfirmedUpdateIsRevertedAtTheNextStart() throws Exception {
        Page page = new Page();
        // Installed but never confirmed with bootOk, so the next start reverts it.
        assertEquals("ok:42", page.activity.updater.install(update(GAME)));
        Page next = new Page();
        assertTrue(next.bridge.wasReverted());
        assertEquals("", next.bridge.installedUpdate());
        assertTrue(next.serve(Page.ENTRY).contains("<title>Demo</title>"));
        // The reverted flag shows on the first start after the revert only.
        assertFalse(new Page().bridge.wasReverted());
    }

    @Test public void refusedFilesChangeNothing() throws Exception {
        Page page = new Page();
        Updater updater = page.activity.updater;
        assertEquals("ok:42", updater.install(update(GAME)));
        byte[] damaged = update(GAME);
        // GAME is ASCII, so its character index is also the byte index; changing the 4 of "42;"
        // after signing breaks the checksum.
        damaged[GAME.indexOf("42;")] = '9';
        String[][] refused = {
                { new String(damaged, StandardCharsets.UTF_8), "error: file is damaged (checksum)" },
                { new String(update(GAME, "42", "someone else's key"), StandardCharsets.UTF_8), "error: signature does not match this app" },
                { GAME, "error: not a signed" },
                { GAME + Updater.MARK + "{}", "error: bad update trailer" },
                { new String(update("<html>no build</html>"), StandardCharsets.UTF_8), "error: not a game page" },
        };
        for (String[] r : refused) {
            String result = updater.install(r[0].getBytes(StandardCharsets.UTF_8));
            // Errors are matched by prefix, so text added after the prefix is allowed.
            assertTrue(result, result.startsWith(r[1]));
            // After each refused file the earlier build 42 stays installed and served.
            assertEquals("42", updater.installedBuild());
            assertEquals(GAME, page.serve(Page.ENTRY));
        }
    }
}
