/*
 * Hosts the app's single full-screen WebView, whose pages load from a virtual HTTPS host through a
 * WebViewAssetLoader. The root handler asks the Updater for an installed update under files/www
 * and otherwise serves the packaged asset, while /shots/ serves the latest camera capture. Camera
 * capture, screen capture, update picking and screen keep-awake run as native flows. Each flow
 * reports back by evaluating a window.__ callback through toJs. Activity and permission results
 * are routed by request code, and the update, screenshot and page-callback work hops between a
 * worker thread and the UI thread.
 */
package com.jaldevio.demo;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.PixelCopy;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;
import androidx.webkit.WebViewAssetLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

public class MainActivity extends Activity {

    /**
     * Virtual domain for packaged and updated pages; only navigations to this host stay inside the
     * WebView.
     */
    static final String HOST = "appassets.androidplatform.net";
    private WebView web;
    private ValueCallback<Uri[]> chooser;
    /**
     * Request codes route results: REQ_PERM answers a page's camera PermissionRequest,
     * REQ_SHOT_PERM resumes takePhoto, and the rest go to onActivityResult.
     */
    private static final int REQ_CHOOSE = 11, REQ_PERM = 12, REQ_UPDATE = 13, REQ_SHOT = 14, REQ_SHOT_PERM = 15;
    Updater updater;
    boolean revertedUpdate;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Window win = getWindow();
        win.setStatusBarColor(Color.parseColor("#0A1226"));
        win.setNavigationBarColor(Color.parseColor("#0A1226"));

        Bridge.ensureChannel(this);
        // The Updater is created before the loader because the root path handler wraps
        // updater.handler; revertIfUnconfirmed deletes files/www when the last install left its
        // pending flag set, so the packaged page is served instead.
        updater = new Updater(this);
        // true when the previous update never confirmed its boot and was reverted to stock
        revertedUpdate = updater.revertIfUnconfirmed();
        // DevTools/inspectable in debug builds only
        boolean debuggable = (getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (debuggable) WebView.setWebContentsDebuggingEnabled(true);
        web = new WebView(this);
        setContentView(web);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        // Never load mixed (cleartext) content.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        final WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
                .setDomain(HOST)
                .addPathHandler("/shots/", p -> {
                    try {
                        // Every path under /shots/ returns the same capture file, e.g.
                        // /shots/a.jpg and /shots/b.jpg give identical bytes; null is returned if
                        // the file cannot be opened.
                        return new WebResourceResponse("image/jpeg", null, new java.io.FileInputStream(shotFile()));
                    } catch (Exception e) { return null; }
                })
                .addPathHandler("/", updater.handler(new WebViewAssetLoader.AssetsPathHandler(this)))
                .build();

        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // The loader returns null for URLs outside HOST or its registered paths, leaving
                // those requests to the WebView's normal loading.
                return loader.shouldInterceptRequest(request.getUrl());
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                // Returning true cancels the in-WebView navigation after handing the URL to
                // another app; a failed launch is dropped silently.
                if (HOST.equals(req.getUrl().getHost())) return false;
                // external links → open in the real browser, never inside the app
                try { startActivity(new Intent(Intent.ACTION_VIEW, req.getUrl())); } catch (Exception ignored) {}
                return true;
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onConsoleMessage(ConsoleMessage m) {
                android.util.Log.i("CMJS", m.messageLevel() + ": " + m.message() + " @" + m.sourceId() + ":" + m.lineNumber());
                // Returning true marks the message handled after logging it under the CMJS tag.
                return true;
            }
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Auto-grant camera only if the Android runtime permission is
                // already held; otherwise request it first and resolve later.
                runOnUiThread(() -> {
                    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        request.grant(request.getResources());
                    } else {
                        // Only one page request is held at a time; it is granted or denied in
                        // onRequestPermissionsResult under REQ_PERM.
                        grantCam = request;
                        requestPermissions(new String[]{ Manifest.permission.CAMERA }, REQ_PERM);
                    }
                });
            }
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // A waiting callback must be answered, so it is resolved with null (cancelled)
                // before the new one replaces it.
                if (chooser != null) chooser.onReceiveValue(null);
                chooser = cb;
                try { startActivityForResult(p.createIntent(), REQ_CHOOSE); return true; }
                catch (Exception e) { chooser = null; return false; }
            }
        });

        web.addJavascriptInterface(new Bridge(this), "AndroidBridge");

        // A fresh start loads index.html through HOST so the updater's handler decides between
        // update and packaged page; a recreated activity restores its saved history instead.
        if (b == null) web.loadUrl("https://" + HOST + "/index.html");
        else web.restoreState(b);
    }

    @Override protected void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); web.saveState(out); }

    private PermissionRequest grantCam;

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        if (code == REQ_SHOT_PERM) {
            if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) takePhoto();
            else toJs("window.__shot && window.__shot(false, 'camera permission refused')");
            return;
        }
        // Clearing grantCam after answering keeps a later result from granting or denying the same
        // request twice.
        if (code != REQ_PERM || grantCam == null) return;
        if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) grantCam.grant(grantCam.getResources());
        else grantCam.deny();
        grantCam = null;
    }

    // ── capture: launch the device camera into a cache file, once permission is held
    private File shotFile() {
        // One fixed path, cache/shots/capture.jpg, so each capture overwrites the last and the
        // /shots/ handler always finds it.
        File d = new File(getCacheDir(), "shots"); d.mkdirs(); return new File(d, "capture.jpg");
    }

    void takePhoto() {
        // Without permission this returns early; onRequestPermissionsResult calls takePhoto again
        // on grant, which then passes this check.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{ Manifest.permission.CAMERA }, REQ_SHOT_PERM); return;
        }
        try {
            // Deleting first means onActivityResult's length() > 0 test succeeds only if the
            // camera wrote a new image.
            File f = shotFile(); f.delete();
            Uri uri = FileProvider.getUriForFile(this, "com.jaldevio.demo.fp", f);
            Intent in = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(in, REQ_SHOT);
        } catch (Exception e) {
            // JSONObject.quote turns the exception text into a valid JavaScript string literal.
            toJs("window.__shot && window.__shot(false, " + org.json.JSONObject.quote(String.valueOf(e)) + ")");
        }
    }

    // ── OTA updates (Updater class holds all the logic + tamper checks)
    void pickUpdate() {
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQ_UPDATE);
    }

    void keepAwake(boolean on) {
        runOnUiThread(() -> {
            // Posted to the UI thread so it can be called from any thread.
            if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
    }

    // screen-capture fallback (PixelCopy / View.draw) lives on the MAIN thread because it
    // reads View state. Encode + write + base64 happen on a background thread; the result
    // comes back over the same window.__noteShot channel as a downscaled data: URL.
    void captureScreen(final String name) {
        final int w = web.getWidth(), h = web.getHeight();
        // Before layout the WebView size is zero, so failure is reported at once with an empty
        // data URL.
        if (w <= 0 || h <= 0) { toJs("window.__noteShot && window.__noteShot(" + org.json.JSONObject.quote(name) + ",false,'')"); return; }
        final Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int[] loc = new int[2]; web.getLocationInWindow(loc);
            // Source rect is the WebView's position in the window, e.g. loc (0,80) with 1080x2000
            // gives Rect(0,80,1080,2080); if PixelCopy throws, control falls through to View.draw.
            Rect src = new Rect(loc[0], loc[1], loc[0] + w, loc[1] + h);
            try {
                PixelCopy.request(getWindow(), src, bmp, r -> saveShot(name, bmp, r == PixelCopy.SUCCESS),
                        new Handler(Looper.getMainLooper()));
                return;
            } catch (Exception ignored) {}
        }
        boolean ok;
        try { web.draw(new Canvas(bmp)); ok = true; } catch (Exception e) { ok = false; }
        saveShot(name, bmp, ok);
    }

    private void saveShot(final String name, final Bitmap bmp, final boolean ok) {
        new Thread(() -> {
            boolean good = ok;
            String dataUrl = "";
            if (good) {
                try {
                    // The full image is stored at files/field/notes/<name>.jpg at quality 85; the
                    // same name overwrites the earlier file.
                    File f = new File(new File(getFilesDir(), "field/notes"), name + ".jpg");
                    f.getParentFile().mkdirs();
                    try (java.io.FileOutputStream fo = new java.io.FileOutputStream(f)) {
                        bmp.compress(Bitmap.CompressFormat.JPEG, 85, fo);
                    }
                    // Width is fixed at 360 and height keeps the aspect ratio with integer
                    // division, e.g. 1080x2000 gives 2000*360/1080 = 666; Math.max keeps a very
                    // wide image at height 1 or more.
                    int tw = 360, th = Math.max(1, bmp.getHeight() * tw / bmp.getWidth());
                    Bitmap thumb = Bitmap.createScaledBitmap(bmp, tw, th, true);
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    thumb.compress(Bitmap.CompressFormat.JPEG, 70, bo); thumb.recycle();
                    dataUrl = "data:image/jpeg;base64," + android.util.Base64.encodeToString(bo.toByteArray(), android.util.Base64.NO_WRAP);
                } catch (Exception e) { good = false; }
            }
            // The bitmap is recycled on both success and failure, so nothing may touch it after
            // this point.
            bmp.recycle();
            // __noteShot is always called; on failure good is false and the data URL is empty.
            toJs("window.__noteShot && window.__noteShot(" + org.json.JSONObject.quote(name) + "," + good + "," + org.json.JSONObject.quote(dataUrl) + ")");
        }, "shot").start();
    }

    /**
     * evaluateJavascript must run on the UI thread, which lets worker threads such as saveShot and
     * the update installer call toJs directly.
     */
    void toJs(final String js) { runOnUiThread(() -> web.evaluateJavascript(js, null)); }

    // reload the active (over-the-air or packaged) game after an update lands
    void reloadGame() { runOnUiThread(() -> web.loadUrl("https://" + HOST + "/index.html")); }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        if (req == REQ_SHOT) {
            // Success needs both RESULT_OK and a non-empty capture file.
            boolean ok = (res == RESULT_OK) && shotFile().length() > 0;
            toJs("window.__shot && window.__shot(" + ok + ")");
            return;
        }
        if (req == REQ_UPDATE) {
            if (res == RESULT_OK && data != null && data.getData() != null) {
                Uri u = data.getData();
                // Reading and verification run off the UI thread; install returns "ok:<build>" or
                // "error: …" and sets the pending flag, which the next onCreate reverts unless
                // confirmBoot clears it first.
                new Thread(() -> {
                    String msg;
                    try (InputStream is = getContentResolver().openInputStream(u)) {
                        msg = updater.install(Updater.readAll(is));
                    } catch (Exception e) { msg = "error: " + e.getMessage(); }
                    toJs("window.__updateResult && window.__updateResult(" + org.json.JSONObject.quote(msg) + ")");
                    // Reloading makes the root handler serve the newly written
                    // files/www/index.html.
                    if (msg.startsWith("ok:")) reloadGame();
                }).start();
            }
            return;
        }
        if (req == REQ_CHOOSE && chooser != null) {
            // parseResult yields null on cancel, which the page sees as no file chosen.
            chooser.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res, data));
            chooser = null;
            return;
        }
        super.onActivityResult(req, res, data);
    }

    @Override
    public void onBackPressed() {
        // The page's window.__back decides; only the result string "true" keeps the activity, so a
        // missing handler, a thrown error or false all finish it.
        web.evaluateJavascript("(function(){try{return window.__back?window.__back():false}catch(e){return false}})()",
                v -> { if (!"true".equals(v)) finish(); });
    }

    @Override protected void onResume() {
        super.onResume();
        Bridge.clearShown(this);
    }
}
