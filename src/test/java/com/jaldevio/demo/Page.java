/*
 * Wraps a MainActivity launched by Robolectric and plays both the page and the phone around it: it
 * finds the WebView and the object registered as AndroidBridge, asks the activity's WebViewClient
 * what it would serve for a URL, waits for scripts evaluated after background work, and answers
 * permission requests as the system dialog would. The fields are set in declaration order, so the
 * controller's full setup has run before the activity and the bridge are read.
 */
package com.jaldevio.demo;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;

/** Plays the page and the phone around MainActivity as Robolectric launches it. */
class Page {
    static final String ENTRY = "https://" + MainActivity.HOST + "/index.html";
    /**
     * setup() takes the activity through create, start and resume, so the WebView and bridge exist
     * when the fields below are read.
     */
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    /**
     * The cast fails if the object registered under that name is not a Bridge.
     */
    final Bridge bridge = (Bridge) web().getJavascriptInterface("AndroidBridge");

    WebView webView() { return webViewOf(activity); }

    /** The WebView that MainActivity set as its content. */
    static WebView webViewOf(MainActivity a) {
        // The WebView is expected to be the only child of the content frame.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    ShadowWebView web() { return shadowOf(webView()); }

    /** What the activity's own WebViewClient serves for a URL, or null when WebView loads it itself. */
    String serve(String url) throws Exception {
        WebResourceResponse r = web().getWebViewClient().shouldInterceptRequest(webView(), request(url));
        // The response body is read whole and decoded as UTF-8.
        return r == null ? null : new String(Updater.readAll(r.getData()), "UTF-8");
    }

    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Waits for the app's background thread, then gives the script it handed to the WebView. */
    String awaitJs(String start) throws InterruptedException {
        // Up to 1500 polls 20 ms apart, about 30 seconds in total.
        for (int i = 0; i < 1500; i++) {
            // Idling the main looper runs the tasks the background thread posted, among them the
            // evaluateJavascript call.
            shadowOf(Looper.getMainLooper()).idle();
            String js = web().getLastEvaluatedJavascript();
            // Only the last evaluated script is checked, so a later script can hide an earlier
            // match.
            if (js != null && js.startsWith(start)) return js;
            Thread.sleep(20);
        }
        throw new AssertionError("no " + start + " reached the page; last: " + web().getLastEvaluatedJavascript());
    }

    /** Answers the open permission request as the system's dialog does. */
    void answerPermission(boolean grant) {
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        // The permission is recorded as held only on grant; a denial leaves it missing.
        if (grant) shadowOf(activity).grantPermissions(req.requestedPermissions);
        // Clears the activity's pending-request flag so a later permission request is not dropped
        // as a duplicate.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        // One result per requested permission, all granted or all denied.
        int[] res = new int[req.requestedPermissions.length];
        Arrays.fill(res, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, res);
    }
}
