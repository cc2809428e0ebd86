package app.callelor.hailknock;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Capacitor activity hosting the web app, plus the native tracking and
 * camera bridges (see TrackingBridge below).
 */
public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Stored for the static notifyPhotoUploaded, which has no activity reference of its own.
    INSTANCE = this;
    // capture a launch intent (cold start via push/deep link) into navWhenReady
    captureNavUrl(getIntent());
    // Re-POST the FCM token every 30s, starting 5s after launch.
    final View c = findViewById(android.R.id.content);
    // The runnable reschedules itself on the content view, so it repeats for as long as the
    // activity's view runs its queue.
    c.postDelayed(new Runnable() {
      @Override public void run() {
        registerFcmToken();
        c.postDelayed(this, 30000);
      }
    }, 5000);
    UpdateCheck.checkOnLaunch(this);
    installTrackingBridge();
  }

  private boolean bridgeInstalled = false;

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    Log.i("KNAV", "onNewIntent hasExtra=" + intent.hasExtra("nav_url") + " url=" + intent.getStringExtra("nav_url"));
    captureNavUrl(intent);
    navWhenReady();
  }

  private static MainActivity INSTANCE;

  // URL from a notification intent extra (nav_url) that the WebView should
  // navigate to once it is ready.
  private String pendingNavUrl = null;

  private void captureNavUrl(Intent intent) {
    if (intent != null && intent.hasExtra("nav_url")) {
      pendingNavUrl = intent.getStringExtra("nav_url");
      Log.i("KNAV", "captured " + pendingNavUrl);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    ensurePermissions();
    // Re-register the current FCM token on every foreground.
    registerFcmToken();
    navWhenReady();   // handle a nav_url that has not been processed yet
    UpdateCheck.maybeCheck(this);
  }

  // Inserts a "nav=<timestamp>" query parameter ahead of any fragment so each
  // navigation gets a distinct URL.
  static String cacheBusted(String url) {
    // The timestamp goes before any fragment. For example, "/p?a=1#x" becomes "/p?a=1&nav=123#x"
    // and "/p" becomes "/p?nav=123".
    int h = url.indexOf('#');
    String base = h >= 0 ? url.substring(0, h) : url;
    String frag = h >= 0 ? url.substring(h) : "";
    return base + (base.contains("?") ? "&" : "?") + "nav=" + System.currentTimeMillis() + frag;
  }

  // Polls every 800ms and only calls loadUrl once the WebView's current page
  // has progressed past 95%, so the load isn't aborted by an in-flight one.
  private void navWhenReady() {
    if (pendingNavUrl == null) return;
    final String url = pendingNavUrl;
    findViewById(android.R.id.content).postDelayed(() -> {
      // The chain stops once pendingNavUrl is cleared or replaced. onResume and onNewIntent can
      // both start a chain for the same URL; the first to pass clears it and the others exit here.
      if (!url.equals(pendingNavUrl)) return;  // a newer intent took over
      // Progress runs from 0 to 100, and loading starts only above 95.
      if (getBridge() == null || getBridge().getWebView() == null
          || getBridge().getWebView().getProgress() <= 95) {
        Log.i("KNAV", "retry progress=" + (getBridge() != null && getBridge().getWebView() != null ? getBridge().getWebView().getProgress() : -1));
        navWhenReady();  // not ready yet; try again
        return;
      }
      // Cleared before the origin check, so a rejected URL is dropped rather than polled again.
      pendingNavUrl = null;
      if (!isAppUrl(url)) {
        Log.w("KNAV", "ignoring nav_url outside app origin");
        return;
      }
      final String busted = cacheBusted(url);
      Log.i("KNAV", "loading " + busted);
      getBridge().getWebView().post(() -> getBridge().getWebView().loadUrl(busted));
    }, 800);
  }

  // True when the URL has the same scheme, host and port as the app's own URL.
  private boolean isAppUrl(String url) {
    String app = getBridge().getAppUrl();
    // A null nav URL or a null app URL never matches.
    if (url == null || app == null) return false;
    Uri u = Uri.parse(url);
    Uri a = Uri.parse(app);
    return u.getScheme() != null && u.getScheme().equalsIgnoreCase(a.getScheme())
        && u.getHost() != null && u.getHost().equalsIgnoreCase(a.getHost())
        && u.getPort() == a.getPort();
  }

  private void ensurePermissions() {
    // Only fine location gates the request. The other permissions are asked for together only
    // while fine location is missing.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[]{
          Manifest.permission.ACCESS_FINE_LOCATION,
          Manifest.permission.ACCESS_COARSE_LOCATION,
          Manifest.permission.POST_NOTIFICATIONS,   // Android 13+ runtime perm
          Manifest.permission.RECORD_AUDIO,
          Manifest.permission.CAMERA,               // native camera
      }, 9001);
    }
  }

  @Override
  public void onRequestPermissionsResult(int reqCode, String[] perms, int[] grants) {
    super.onRequestPermissionsResult(reqCode, perms, grants);
    // Denied for good, a request is refused at once with no dialog or rationale: no re-ask then.
    if (reqCode == 9001
        && shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
      // Re-run the permission check after a short delay.
      // Re-checks 600ms after the answer and asks again while fine location is still not granted.
      findViewById(android.R.id.content).postDelayed(this::ensurePermissions, 600);
    }
  }

  // ── Tracking bridge ─────────────────────────────────────────────────────
  // Exposed to the WebView as window.HKNative.
  private void installTrackingBridge() {
    // The interface must be added only once. Injected objects appear in JavaScript only after the
    // page next loads.
    if (bridgeInstalled) return;
    if (getBridge() != null && getBridge().getWebView() != null) {
      getBridge().getWebView().addJavascriptInterface(new TrackingBridge(this), "HKNative");
      bridgeInstalled = true;
      Log.i("HKTRACK", "bridge installed");
      return;
    }
    // WebView not attached yet; retry shortly.
    findViewById(android.R.id.content).postDelayed(this::installTrackingBridge, 300);
  }

  // Below API 29 there is no separate background location permission, so the
  // foreground grant is enough.
  static boolean hasBackgroundLocation(android.content.Context ctx) {
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) return true;
    return ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
  }

  static class TrackingBridge {
    private final MainActivity act;
    TrackingBridge(MainActivity a) { this.act = a; }

    @JavascriptInterface
    public boolean startTracking(String runId, String origin) {
      try {
        // A null or non-numeric runId throws here and is reported to the page as false.
        int rid = Integer.parseInt(runId);
        Intent svc = new Intent(act, TrackingService.class)
            .setAction("app.callelor.hailknock.START_TRACK")
            .putExtra("run_id", rid)
            .putExtra("origin", origin);
        ContextCompat.startForegroundService(act, svc);
        return true;
      } catch (Exception e) {
        Log.w("HKTRACK", "startTracking: " + e);
        return false;
      }
    }

    @JavascriptInterface
    public void stopTracking() {
      try {
        act.startService(new Intent(act, TrackingService.class)
            .setAction("app.callelor.hailknock.STOP_TRACK"));
      } catch (Exception e) {
        Log.w("HKTRACK", "stopTracking: " + e);
      }
    }

    @JavascriptInterface
    public boolean isTracking() {
      return TrackingService.isRunning();
    }

    @JavascriptInterface
    public int trackingRunId() {
      // The run id stored by the tracking service.
      return TrackingService.storedRunId(act);
    }

    @JavascriptInterface
    public boolean hasFineLocation() {
      return ContextCompat.checkSelfPermission(act, Manifest.permission.ACCESS_FINE_LOCATION)
          == PackageManager.PERMISSION_GRANTED;
    }

    @JavascriptInterface
    public boolean hasBackgroundLocation() {
      return MainActivity.hasBackgroundLocation(act);
    }

    @JavascriptInterface
    public void requestBackgroundLocation() {
      // Opens the app's own Settings page so the user can pick
      // "Allow all the time".
      act.runOnUiThread(() -> {
        try {
          Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
              Uri.parse("package:" + act.getPackageName()));
          // NEW_TASK opens the settings screen as its own task.
          i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          act.startActivity(i);
        } catch (Exception e) {
          Log.w("HKTRACK", "requestBgLoc: " + e);
        }
      });
    }

    // Native camera-capture entry point; see MainActivity.launchNativeCamera.
    @JavascriptInterface
    public boolean openCamera(String markerId, String origin, double lat, double lon,
                              double mlat, double mlng, String quality) {
      return act.launchNativeCamera(markerId, origin, lat, lon, mlat, mlng, quality);
    }
  }

  // ── Native camera capture ────────────────────────────────────────────────
  // Hands capture to the system camera app via ACTION_IMAGE_CAPTURE into a
  // FileProvider file, then passes the shot on to EditorActivity.
  private static final int REQ_CAMERA = 7101;
  private String camMarkerId, camOrigin, camQuality, camOutput;
  private double camLat, camLon, camMlat, camMlng;

  boolean launchNativeCamera(String markerId, String origin,
                             double lat, double lon, double mlat, double mlng,
                             String quality) {
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        != PackageManager.PERMISSION_GRANTED) {
      // Request code 9002 triggers nothing in onRequestPermissionsResult. The page gets false and
      // must call openCamera again after the grant.
      requestPermissions(new String[]{Manifest.permission.CAMERA}, 9002);
      return false;
    }
    // The capture context is kept in fields because the result only arrives later in
    // onActivityResult. A second launch before that result overwrites it.
    camMarkerId = markerId;
    camOrigin = origin;
    // A null quality defaults to "normal".
    camQuality = (quality != null) ? quality : "normal";
    camLat = lat; camLon = lon; camMlat = mlat; camMlng = mlng;
    try {
      File dir = new File(getCacheDir(), "camera");
      if (!dir.exists()) dir.mkdirs();
      // The millisecond timestamp gives each shot its own file.
      File out = new File(dir, "shot_" + System.currentTimeMillis() + ".jpg");
      camOutput = out.getAbsolutePath();
      // The authority must match a FileProvider declared as packageName + ".fileprovider". A path
      // it does not cover throws, which is caught and returns false.
      Uri uri = FileProvider.getUriForFile(this,
          getPackageName() + ".fileprovider", out);
      Intent i = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
      i.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, uri);
      // These flags let the camera app write the photo into our provider URI.
      i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
          | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      startActivityForResult(i, REQ_CAMERA);
      return true;
    } catch (Exception e) {
      Log.w("HKCAM", "launchNativeCamera: " + e);
      return false;
    }
  }

  @Override
  protected void onActivityResult(int req, int res, Intent data) {
    super.onActivityResult(req, res, data);
    if (req != REQ_CAMERA) return;
    // A cancelled capture, or a camera app that wrote nothing, ends silently.
    if (res != RESULT_OK || camOutput == null) return;
    File f = new File(camOutput);
    if (!f.exists()) return;
    Intent i = new Intent(this, EditorActivity.class);
    i.putExtra("image", camOutput);
    i.putExtra("marker_id", camMarkerId);
    i.putExtra("origin", camOrigin);
    i.putExtra("quality", camQuality);
    i.putExtra("lat", camLat);
    i.putExtra("lon", camLon);
    i.putExtra("mlat", camMlat);
    i.putExtra("mlng", camMlng);
    startActivity(i);
  }

  // Tells the web page that a photo was uploaded, via
  // window.HKCamera.onUploaded(photoId).
  static void notifyPhotoUploaded(String photoId) {
    // This points to the most recently created activity and is null until onCreate runs.
    MainActivity a = INSTANCE;
    if (a == null || a.getBridge() == null || a.getBridge().getWebView() == null) return;
    // quote() turns the id into a JavaScript string literal, and a null id becomes "". The &&
    // chain makes the call a no-op when the page has no handler.
    String js = "window.HKCamera&&window.HKCamera.onUploaded&&window.HKCamera.onUploaded("
        + JSONObject.quote(photoId == null ? "" : photoId) + ")";
    a.getBridge().getWebView().evaluateJavascript(js, null);
  }

  /**
   * Returns the session cookie value from the WebView's cookie jar,
   * or null if not logged in. Used by the FCM token registration POST.
   */
  public static String getSessionCookie() {
    CookieManager cm = CookieManager.getInstance();
    String all = cm.getCookie("https://canvass-app.example");
    if (all == null) return null;
    for (String part : all.split(";")) {
      String p = part.trim();
      // Given "a=1; sr_session=xyz", this returns "xyz".
      if (p.startsWith("sr_session=")) return p.substring("sr_session=".length());
    }
    return null;
  }

  /**
   * Base URL of the push service that FCM tokens are registered with.
   */
  static final String SIDECAR_BASE = "https://push.canvass-app.example";

  public void registerFcmToken() {
    com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken()
      .addOnCompleteListener(task -> {
        // A failed token fetch posts nothing; the next 30s cycle or the next resume tries again.
        if (!task.isSuccessful()) return;
        String tok = task.getResult();
        postRegistration(tok);
        // Re-POST the same token after 20s and again after 60s.
        View c = findViewById(android.R.id.content);
        c.postDelayed(() -> postRegistration(tok), 20000);
        c.postDelayed(() -> postRegistration(tok), 60000);
      });
  }

  // Opens a POST of the given content type, with the session cookie when there is one.
  // TrackingService and EditorActivity post the same way.
  static HttpURLConnection openPost(String url, String type) throws java.io.IOException {
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    conn.setRequestMethod("POST");
    conn.setDoOutput(true);
    conn.setConnectTimeout(8000);
    conn.setReadTimeout(8000);
    conn.setRequestProperty("Content-Type", type);
    String sess = getSessionCookie();
    if (sess != null) conn.setRequestProperty("Cookie", "sr_session=" + sess);
    return conn;
  }

  // POST the FCM token (with the session cookie, if any) to the push service
  // on a background thread.
  static void postRegistration(String tok) {
    // A null or empty token is never posted.
    if (tok == null || tok.isEmpty()) return;
    // Network I/O cannot run on the main thread, so each post gets its own thread.
    new Thread(() -> {
      try {
        HttpURLConnection conn = openPost(SIDECAR_BASE + "/register", "application/json");
        JSONObject body = new JSONObject();
        body.put("token", tok);
        body.put("ua", android.os.Build.MODEL + " / hailknock-native");
        try (OutputStream os = conn.getOutputStream()) {
          os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code makes the request actually go out. The status and body are
        // ignored, and all errors are swallowed.
        conn.getResponseCode();   // fire-and-forget
        conn.disconnect();
      } catch (Exception ignored) {}
    }).start();
  }
}
