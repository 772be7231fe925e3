/*
 * Drives MainActivity in Robolectric by calling its WebView clients and answering on behalf of the
 * system: page load and request interception, link handling, the back key, camera and notification
 * permissions, the file chooser, photo capture, screenshots and the keep-screen-on flag. Each test
 * starts a fresh Page, triggers an action, answers the permission dialog or the activity result
 * that action started, and checks the JavaScript call, intent, file or window flag that follows.
 * Results produced on a background thread are awaited with Page.awaitJs.
 */
package com.jaldevio.demo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowFileChooserParams.class)
public class MainActivityTest {

    /** The host WebView's part: Robolectric's stand-in provider has no parseResult. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        /**
         * Returns the picked URI only for RESULT_OK with a non-null intent, and null otherwise, so
         * a cancelled pick reaches the page as null.
         */
        @Implementation protected static Uri[] parseResult(int code, Intent data) {
            return code == Activity.RESULT_OK && data != null ? new Uri[] { data.getData() } : null;
        }
    }

    @Test public void opensEntryPageFromAssetsWithBridgeAndChannels() throws Exception {
        Page page = new Page();
        // The first URL loaded is the entry page, which the activity's client serves from its
        // assets.
        assertEquals(Page.ENTRY, page.web().getLastLoadedUrl());
        assertTrue(page.serve(Page.ENTRY).contains("<title>Demo</title>"));
        // For another host the client returns null and leaves loading to the WebView.
        assertNull(page.serve("https://example.com/"));
        assertNotNull(page.bridge);
        NotificationManager nm = page.activity.getSystemService(NotificationManager.class);
        // Both notification channels exist as soon as the activity is set up.
        assertNotNull(nm.getNotificationChannel(Bridge.CARE));
        assertNotNull(nm.getNotificationChannel(Bridge.SOUL));

        // The page has moved on; a recreated activity comes back there, not to the entry page.
        String moved = "https://" + MainActivity.HOST + "/index.html#map";
        // Puts the entry page and then the moved URL into the WebView's history, so the recreated
        // activity is expected to reopen the last entry.
        page.web().pushEntryToHistory(Page.ENTRY);
        page.web().pushEntryToHistory(moved);
        page.controller.recreate();
        assertEquals(moved, Page.webViewOf(page.controller.get()).getUrl());
    }

    @Test public void linksToOtherHostsOpenTheBrowser() {
        Page page = new Page();
        // A link on the app's own host stays in the WebView: false is returned and no activity is
        // started.
        assertFalse(page.web().getWebViewClient().shouldOverrideUrlLoading(page.webView(),
                Page.request("https://" + MainActivity.HOST + "/other.html")));
        assertNull(shadowOf(page.activity).getNextStartedActivity());
        // A link to another host is taken over (true) and opened with an ACTION_VIEW intent for
        // that URL.
        assertTrue(page.web().getWebViewClient().shouldOverrideUrlLoading(page.webView(),
                Page.request("https://example.com/help")));
        Intent view = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/help", view.getDataString());
    }

    @Test public void backKeyFinishesUnlessThePageAnswersTrue() {
        Page page = new Page();
        page.activity.onBackPressed();
        // The back key first asks the page, through window.__back(), whether it handled the key.
        assertTrue(page.web().getLastEvaluatedJavascript().contains("window.__back()"));
        // The callback gets JSON text; the boolean true keeps the activity open.
        page.web().getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(page.activity.isFinishing());
        page.activity.onBackPressed();
        // A JSON string holding "true" is not the boolean, so the activity finishes.
        page.web().getLastEvaluatedJavascriptCallback().onReceiveValue("\"true\"");
        assertTrue(page.activity.isFinishing());
    }

    /**
     * A camera request from the entry page's origin that records whether the activity granted or
     * denied it.
     */
    static class CameraRequest extends PermissionRequest {
        String answer;
        @Override public Uri getOrigin() { return Uri.parse(Page.ENTRY); }
        @Override public String[] getResources() { return new String[] { RESOURCE_VIDEO_CAPTURE }; }
        @Override public void grant(String[] resources) { answer = "grant"; }
        @Override public void deny() { answer = "deny"; }
    }

    @Test public void cameraForThePageFollowsTheRuntimePermission() {
        Page page = new Page();
        CameraRequest refused = new CameraRequest();
        page.web().getWebChromeClient().onPermissionRequest(refused);
        // No answer is given until the runtime permission dialog comes back.
        assertNull(refused.answer);
        page.answerPermission(false);
        assertEquals("deny", refused.answer);

        CameraRequest asked = new CameraRequest();
        page.web().getWebChromeClient().onPermissionRequest(asked);
        page.answerPermission(true);
        assertEquals("grant", asked.answer);

        // With the permission now held, the request is granted at once, with no dialog.
        CameraRequest held = new CameraRequest();
        page.web().getWebChromeClient().onPermissionRequest(held);
        assertEquals("grant", held.answer);
    }

    @Test public void fileChooserResultReachesThePageAndASecondAnswersTheFirst() {
        Page page = new Page();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] { "image/*" }; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        List<Object> first = new ArrayList<>(), second = new ArrayList<>();
        ValueCallback<Uri[]> one = first::add, two = second::add;
        // Opening a second chooser while the first is pending is expected to call the first
        // callback once with null, so the page's first pick ends.
        assertTrue(page.web().getWebChromeClient().onShowFileChooser(page.webView(), one, params));
        assertTrue(page.web().getWebChromeClient().onShowFileChooser(page.webView(), two, params));
        assertEquals(1, first.size());
        assertNull(first.get(0));

        // The first started-for-result intent belongs to the first chooser and is skipped; the
        // next one is the chooser whose result goes to the second callback.
        shadowOf(page.activity).getNextStartedActivityForResult();
        Intent chooser = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://media/external/images/1");
        shadowOf(page.activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] { picked }, (Uri[]) second.get(0));
    }

    @Test public void photoAsksForTheCameraAndServesTheCapture() throws Exception {
        Page page = new Page();
        page.bridge.takePhoto();
        page.answerPermission(true);
        // takePhoto starts the capture only after the camera permission is granted; the output URI
        // points at shots/capture.jpg through the app's file provider.
        Intent capture = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.jaldevio.demo.fp/shots/capture.jpg", out.toString());

        // OK with no file written yet reports false to the page.
        shadowOf(page.activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals("window.__shot && window.__shot(false)", page.awaitJs("window.__shot"));

        // The permission is already held, so the second capture starts without a dialog.
        page.bridge.takePhoto();
        capture = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        Files.write(new File(page.activity.getCacheDir(), "shots/capture.jpg").toPath(), "jpeg".getBytes());
        shadowOf(page.activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals("window.__shot && window.__shot(true)", page.awaitJs("window.__shot"));
        // The capture is served under the app host, and the ?t=1 query does not change what is
        // served.
        assertEquals("jpeg", page.serve("https://" + MainActivity.HOST + "/shots/capture.jpg?t=1"));
    }

    @Test public void photoReportsARefusedCamera() throws Exception {
        Page page = new Page();
        page.bridge.takePhoto();
        page.answerPermission(false);
        // A refused camera reports false together with the reason.
        assertTrue(page.awaitJs("window.__shot").contains("__shot(false, 'camera permission refused')"));
    }

    @Test public void screenshotWritesTheNoteAndAThumbnail() throws Exception {
        Page page = new Page();
        // Both names are refused, as the single n_1.jpg in notes and the missing up.jpg show.
        page.bridge.screenshot("../up");
        page.bridge.screenshot("a.b");
        // Robolectric never lays out the WebView; give it the frame a device's layout would.
        ReflectionHelpers.setField(page.webView(), "mRight", 720);
        ReflectionHelpers.setField(page.webView(), "mBottom", 1280);
        page.bridge.screenshot("n_1");
        String js = page.awaitJs("window.__noteShot");
        // The callback carries the note id, true and a JPEG data URL, with the slash of the MIME
        // type escaped as \/ in the script text.
        assertTrue(js, js.startsWith("window.__noteShot && window.__noteShot(\"n_1\",true,\"data:image\\/jpeg;base64,"));
        String b64 = js.substring(js.indexOf("base64,") + 7, js.lastIndexOf('"'));
        byte[] thumb = android.util.Base64.decode(b64, android.util.Base64.DEFAULT);
        Bitmap t = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
        // The 720 by 1280 frame gives a 360 by 640 thumbnail, half each way.
        assertEquals(360, t.getWidth());
        assertEquals(640, t.getHeight());
        File notes = new File(page.activity.getFilesDir(), "field/notes");
        assertArrayEquals(new String[] { "n_1.jpg" }, notes.list());
        assertFalse(new File(page.activity.getFilesDir(), "field/up.jpg").exists());
    }

    @Test public void keepAwakeFollowsThePage() {
        Page page = new Page();
        int flag = android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        page.bridge.keepAwake(true);
        // Masking with the flag isolates FLAG_KEEP_SCREEN_ON from any other window flags.
        assertEquals(flag, page.activity.getWindow().getAttributes().flags & flag);
        page.bridge.keepAwake(false);
        assertEquals(0, page.activity.getWindow().getAttributes().flags & flag);
    }

    @Test public void notificationPermissionIsAskedWhenNotHeld() {
        Page page = new Page();
        // Not held at start, so the page can ask for POST_NOTIFICATIONS and sees true once the
        // request is granted.
        assertFalse(page.bridge.notificationsAllowed());
        page.bridge.requestNotifications();
        assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS },
                shadowOf(page.activity).getLastRequestedPermission().requestedPermissions);
        page.answerPermission(true);
        assertTrue(page.bridge.notificationsAllowed());
    }
}
