/*
 * Foreground service that posts GPS fixes of one run to the page's origin. A START intent stores
 * run_id and origin in the "tracking" preferences, shows the ongoing notification and asks for GPS
 * updates; a STOP intent clears the preferences, drops the foreground state and stops the service.
 * Each fix rereads the preferences and posts a JSON point on its own thread. The static running
 * flag and storedRunId let other code ask about the run without binding to the service.
 */
package app.callelor.hailknock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Foreground service of a tracking run: posts each location fix to the page's origin. The run
 * (run_id, origin) is kept in SharedPreferences, where trackingRunId reads it.
 */
public class TrackingService extends Service implements LocationListener {
  private static final String CHANNEL = "tracking";
  /**
   * Volatile as it is set here and read elsewhere; it is process-wide, so it reads false in a new
   * process even while the preferences still hold a run.
   */
  private static volatile boolean running = false;

  static boolean isRunning() {
    return running;
  }

  // -1 when no run is kept.
  static int storedRunId(Context ctx) {
    return prefs(ctx).getInt("run_id", -1);
  }

  private static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences("tracking", MODE_PRIVATE);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
    // Removing first means a STOP ends the updates and a new START begins from one fresh
    // registration.
    lm.removeUpdates(this);
    if ("app.callelor.hailknock.STOP_TRACK".equals(intent.getAction())) {
      // Forget the run and end the service.
      prefs(this).edit().clear().apply();
      running = false;
      stopForeground(true);
      stopSelf();
      return START_NOT_STICKY;
    }
    // A START while tracking switches to the new run.
    int runId = intent.getIntExtra("run_id", -1);
    prefs(this).edit().putInt("run_id", runId)
        .putString("origin", intent.getStringExtra("origin")).apply();
    // startForegroundService requires startForeground at once.
    startForeground(1, notification(runId));
    running = true;
    // The page has checked fine location through hasFineLocation before it starts a run.
    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 5f, this);
    return START_NOT_STICKY;
  }

  private Notification notification(int runId) {
    Notification.Builder b;
    // Channels exist only from Android 8.0; creating the same channel on every START is allowed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      getSystemService(NotificationManager.class).createNotificationChannel(
          new NotificationChannel(CHANNEL, "Run tracking", NotificationManager.IMPORTANCE_LOW));
      b = new Notification.Builder(this, CHANNEL);
    } else {
      b = new Notification.Builder(this);
    }
    // setOngoing keeps the user from swiping the notification away while the run lasts.
    return b.setSmallIcon(R.drawable.ic_stat_hailknock)
        .setContentTitle("Tracking run " + runId)
        .setOngoing(true)
        .build();
  }

  @Override
  public void onLocationChanged(Location loc) {
    SharedPreferences p = prefs(this);
    // Reading the preferences per fix lets a switched run take effect from the next fix.
    final int runId = p.getInt("run_id", -1);
    final String origin = p.getString("origin", null);
    // Network I/O cannot run on the main thread; a failed post is logged and the next fix tries again.
    new Thread(() -> {
      try {
        HttpURLConnection conn = MainActivity.openPost(
            origin + "/api/runs/" + runId + "/points", "application/json");
        JSONObject body = new JSONObject();
        body.put("run_id", runId);
        body.put("lat", loc.getLatitude());
        body.put("lon", loc.getLongitude());
        // Accuracy is in metres and getTime is milliseconds since the epoch.
        body.put("acc", loc.getAccuracy());
        body.put("ts", loc.getTime());
        try (OutputStream os = conn.getOutputStream()) {
          os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode completes the exchange; its status is not checked, and an error status
        // does not throw here.
        conn.getResponseCode();
        conn.disconnect();
      } catch (Exception e) {
        Log.w("HKTRACK", "point post: " + e);
      }
    }).start();
  }

  // Older Android versions call these; they are abstract there.
  @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
  @Override public void onProviderEnabled(String provider) {}
  @Override public void onProviderDisabled(String provider) {}

  @Override
  public void onDestroy() {
    ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
    running = false;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Started only through intents; binding is not supported.
    return null;
  }
}
