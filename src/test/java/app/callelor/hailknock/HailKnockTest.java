/*
 * Robolectric tests that drive MainActivity the way the host does. A static block starts a local
 * HTTP server on a free port that records every request and answers per path, and it routes every
 * https URL there by keeping only the path and query. Each test calls start, which clears the
 * record, builds the activity and takes the HKNative object from its WebView. until and await poll
 * by idling the main looper, so posts from worker threads run while the test waits. Background
 * threads deliver the requests, hence the concurrent collections.
 */
package app.callelor.hailknock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** Each job of the app, started through MainActivity as the host starts it. */
@RunWith(RobolectricTestRunner.class)
public class HailKnockTest {
  // Stands for the app's servers: records each request (path, cookie, body as ISO-8859-1, so a
  // JPEG stays byte for byte) and answers "status body" as set for its path, else "200 {}".
  // https URLs, which here are those of canvass-app.example and push.canvass-app.example, go to it.
  record Hit(String path, String cookie, String body) {}
  /**
   * Written by server threads and read by the test thread; start clears it, but answers lasts
   * until a test clears it.
   */
  static final List<Hit> hits = new CopyOnWriteArrayList<>();
  static final Map<String, String> answers = new ConcurrentHashMap<>();
  static final String ORIGIN;

  static {
    try {
      // Port 0 lets the system pick a free port; backlog 0 takes the default.
      HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      s.createContext("/", ex -> {
        // An answer is "status body": "500 {}" gives status "500" from the first three characters
        // and body "{}" from the fifth on.
        String path = ex.getRequestURI().getPath(), a = answers.getOrDefault(path, "200 {}");
        // The hit is recorded before the reply is sent, so the request appears to await even when
        // the answer is an error.
        hits.add(new Hit(path, ex.getRequestHeaders().getFirst("Cookie"),
            new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)));
        byte[] out = a.substring(4).getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(Integer.parseInt(a.substring(0, 3)), out.length);
        ex.getResponseBody().write(out);
        ex.close();
      });
      s.start();
      ORIGIN = "http://127.0.0.1:" + s.getAddress().getPort();
    } catch (IOException e) {
      throw new ExceptionInInitializerError(e);
    }
    // A JVM accepts this factory only once, so it is set here; null for other protocols keeps the
    // default handlers.
    URL.setURLStreamHandlerFactory(p -> !p.equals("https") ? null : new URLStreamHandler() {
      @Override protected URLConnection openConnection(URL u) throws IOException {
        return new URL(ORIGIN + u.getFile()).openConnection();
      }
    });
  }

  // Runs the main looper until cond holds, for at most 5 s.
  static void until(BooleanSupplier cond) throws InterruptedException {
    // 250 rounds of 20 ms is the 5 s limit; each round idles the main looper so runOnUiThread
    // posts run.
    for (int i = 0; i < 250 && !cond.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    assertTrue("timed out", cond.getAsBoolean());
  }

  // The first request that matches, once it arrives; it is taken off the record.
  static Hit await(Predicate<Hit> match) throws InterruptedException {
    until(() -> hits.stream().anyMatch(match));
    // Removing the hit lets a later await on the same path wait for a new request, as the failed
    // and then successful upload need.
    Hit h = hits.stream().filter(match).findFirst().get();
    hits.remove(h);
    return h;
  }

  static Hit await(String path) throws InterruptedException {
    return await(h -> h.path.equals(path));
  }

  static void idle(long ms) {
    // Advances the looper's clock by ms and runs posts that fall due, without real sleeping.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
  private ActivityController<MainActivity> ctl;
  private MainActivity act;
  private MainActivity.TrackingBridge page;

  private void start(Intent i) {
    hits.clear();
    ctl = Robolectric.buildActivity(MainActivity.class, i).setup();
    act = ctl.get();
    // The page reaches the app through the JavaScript interface named "HKNative".
    page = (MainActivity.TrackingBridge) shadowOf(web()).getJavascriptInterface("HKNative");
  }

  private WebView web() {
    return act.getBridge().getWebView();
  }

  @Test
  public void startLoadsAppUrlAndInstallsHKNative() {
    start(null);
    assertEquals("https://canvass-app.example", shadowOf(web()).getLastLoadedUrl());
    assertNotNull(page);
  }

  @Test
  public void registersPushTokenWithSessionCookie() throws Exception {
    CookieManager.getInstance().setCookie("https://canvass-app.example", "sr_session=s3cret");
    start(null);
    // Only this test's registration carries its cookie.
    Hit h = await(x -> x.path.equals("/register") && "sr_session=s3cret".equals(x.cookie));
    JSONObject body = new JSONObject(h.body);
    // The stub token is fixed for the process, so the registration body can be compared with it.
    assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), body.getString("token"));
    assertTrue(body.getString("ua").endsWith(" / hailknock-native"));
  }

  @Test
  public void deepLinkLoadsOnceThePageIsReadyAndOnlyOnTheAppOrigin() {
    start(new Intent().putExtra("nav_url", "https://canvass-app.example/p?a=1#x"));
    // Before the page reports progress 100, the deep link is held back.
    idle(2000);
    assertEquals("https://canvass-app.example", shadowOf(web()).getLastLoadedUrl());
    shadowOf(web()).getWebChromeClient().onProgressChanged(web(), 100);  // the page has loaded
    idle(800);
    String loaded = shadowOf(web()).getLastLoadedUrl();
    // The query a=1 stays, nav with a number is appended to it, and the fragment #x stays last.
    assertTrue(loaded, loaded.matches("https://canvass-app\\.example/p\\?a=1&nav=\\d+#x"));
    // A link to another origin is dropped: the last loaded URL stays the same.
    ctl.newIntent(new Intent().putExtra("nav_url", "https://other.example/p"));
    idle(2000);
    assertEquals(loaded, shadowOf(web()).getLastLoadedUrl());
  }

  @Test
  public void asksForPermissionsUntilFineLocationIsGranted() {
    start(null);
    ShadowActivity.PermissionsRequest r = shadowOf(act).getLastRequestedPermission();
    // Location, notifications, audio and camera are asked for together under request code 9001.
    assertEquals(9001, r.requestCode);
    assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
        Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA),
        Arrays.asList(r.requestedPermissions));
    // After a first denial the system can still show its dialog.
    shadowOf(act.getPackageManager())
        .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
    // new int[5] holds zeros, which is PERMISSION_GRANTED, yet a new request is expected; the
    // outcome follows the grant state and rationale set on the shadows, not this array.
    act.onRequestPermissionsResult(9001, r.requestedPermissions, new int[5]);
    // The repeat request is delayed; 600 ms of looper time lets it run.
    idle(600);
    ShadowActivity.PermissionsRequest again = shadowOf(act).getLastRequestedPermission();
    assertNotSame(r, again);
    app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    act.onRequestPermissionsResult(9001, r.requestedPermissions, new int[5]);
    idle(600);
    // Fine location granted: no new request, so the last one is still the same object.
    assertSame(again, shadowOf(act).getLastRequestedPermission());
    // Denied for good: asking again would loop.
    app.denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    shadowOf(act.getPackageManager())
        .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
    act.onRequestPermissionsResult(9001, r.requestedPermissions, new int[5]);
    idle(600);
    assertSame(again, shadowOf(act).getLastRequestedPermission());
  }

  @Test
  public void trackingRunPostsEachFixUntilStopped() throws Exception {
    start(null);
    // The location questions follow the grants; the page asks them before it starts a run.
    assertFalse(page.hasFineLocation() || page.hasBackgroundLocation());
    app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    assertTrue(page.hasFineLocation() && page.hasBackgroundLocation());
    // Background location is sent to the app's details screen in the system settings, not to a
    // permission dialog.
    page.requestBackgroundLocation();
    Intent settings = shadowOf(act).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    assertEquals("package:app.callelor.hailknock", settings.getDataString());
    CookieManager.getInstance().setCookie("https://canvass-app.example", "sr_session=run");
    // A run id that is not a number is refused and no service is started.
    assertFalse(page.startTracking("abc", ORIGIN));
    assertNull(app.getNextStartedService());
    assertTrue(page.startTracking("42", ORIGIN));
    // Android runs the service that the bridge started.
    ServiceController<TrackingService> svc = Robolectric.buildService(TrackingService.class,
        app.getNextStartedService()).create().startCommand(0, 1);
    assertTrue(page.isTracking());
    assertEquals(42, page.trackingRunId());
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(52.5);
    fix.setLongitude(13.25);
    // simulateLocation hands the fix to the listener that the service registered.
    shadowOf((LocationManager) act.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    Hit h = await("/api/runs/42/points");
    JSONObject p = new JSONObject(h.body);
    assertEquals(52.5, p.getDouble("lat"), 0);
    assertEquals(13.25, p.getDouble("lon"), 0);
    // The point goes to ORIGIN over http yet carries the cookie set for the app's https address.
    assertEquals("sr_session=run", h.cookie);
    page.stopTracking();
    // stopTracking starts the service again with its stop intent, which the same controller then
    // runs.
    svc.withIntent(app.getNextStartedService()).startCommand(0, 2);
    assertFalse(page.isTracking());
    assertEquals(-1, page.trackingRunId());
  }

  @Test
  public void cameraShotIsEditedUploadedAndReportedToThePage() throws Exception {
    start(null);
    // Without CAMERA the call returns false and asks for it under request code 9002.
    assertFalse(page.openCamera("m7", ORIGIN, 1.5, 2.5, 3.5, 4.5, null));
    assertEquals(9002, shadowOf(act).getLastRequestedPermission().requestCode);
    app.grantPermissions(Manifest.permission.CAMERA);
    assertTrue(page.openCamera("m7", ORIGIN, 1.5, 2.5, 3.5, 4.5, null));
    Intent capture = shadowOf(act).getNextStartedActivityForResult().intent;
    Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
    assertEquals("app.callelor.hailknock.fileprovider", out.getAuthority());
    // The camera app writes its JPEG through the provider, into the app's cache.
    File shot = new File(act.getCacheDir(), "camera/" + out.getLastPathSegment());
    // At 64x48 the upload scale is 1600 / 64 = 25, above 1, so the shot is sent at full size.
    ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", shot);
    shadowOf(act).receiveResult(capture, Activity.RESULT_OK, null);
    Intent edit = shadowOf(act).getNextStartedActivity();
    assertEquals(EditorActivity.class.getName(), edit.getComponent().getClassName());
    EditorActivity ed = Robolectric.buildActivity(EditorActivity.class, edit).setup().get();
    ArrayList<View> found = new ArrayList<>();
    ed.getWindow().getDecorView().findViewsWithText(found, "Upload", View.FIND_VIEWS_WITH_TEXT);
    View upload = found.get(0);

    // A failed upload keeps the editor and the shot, so the user can try again.
    answers.put("/api/markers/m7/photos", "500 {}");
    upload.performClick();
    await("/api/markers/m7/photos");
    // The toast is posted from the worker thread and appears once until idles the looper.
    until(() -> ShadowToast.getTextOfLatestToast() != null);
    assertFalse(ed.isFinishing());
    assertTrue(shot.exists());

    answers.put("/api/markers/m7/photos", "200 {\"id\":\"p99\"}");
    upload.performClick();
    String body = await("/api/markers/m7/photos").body;
    // Each field part ends its headers with a blank line, then holds the value and CRLF.
    assertTrue(body.contains("name=\"lat\"\r\n\r\n1.5\r\n"));
    assertTrue(body.contains("name=\"mlng\"\r\n\r\n4.5\r\n"));
    // A JPEG begins with bytes FF D8; read as ISO-8859-1 they follow the part header with nothing
    // between.
    assertTrue(body.contains("Content-Type: image/jpeg\r\n\r\n\u00ff\u00d8"));
    until(ed::isFinishing);
    // The upload id reaches the page as a JavaScript call that ends with onUploaded("p99").
    assertTrue(shadowOf(web()).getLastEvaluatedJavascript().endsWith("onUploaded(\"p99\")"));
    assertFalse(shot.exists());
  }

  @Test
  public void updateIsOfferedOnlyForANewerVersionAndCheckedOncePerLaunch() throws Exception {
    // With fine location granted, the download is the only activity started.
    app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    answers.put("/app/version.json", "200 {\"versionCode\":1,\"url\":\"https://dl.example/a.apk\"}");
    start(null);
    await("/app/version.json");
    // The request can arrive before the worker thread has compared versions; the sleep lets it
    // finish, then idle runs what it posted.
    Thread.sleep(300);
    idle(0);  // runs what the check posted
    // versionCode 1 is not newer than the installed one, so no dialog is shown.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    // onResume did not check again.
    assertFalse(hits.stream().anyMatch(h -> h.path.equals("/app/version.json")));

    answers.put("/app/version.json", "200 {\"versionCode\":2,\"url\":\"https://dl.example/a.apk\"}");
    // A new activity's launch check runs however recent lastCheck is.
    start(null);
    until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    await("/app/version.json");
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle(0);
    Intent view = shadowOf(act).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://dl.example/a.apk", view.getDataString());
    // Clearing keeps these canned answers from reaching tests that run later.
    answers.clear();
  }
}
