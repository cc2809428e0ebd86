/*
 * Offers an app update when the server lists a newer versionCode than the installed one.
 * checkOnLaunch always checks, while maybeCheck checks only when the last one is over six hours
 * old; both share the static lastCheck for the whole process. The fetch runs on a worker thread
 * and the dialog is posted back to the UI thread, where Download opens the given URL through
 * ACTION_VIEW. Any failure is only logged.
 */
package app.callelor.hailknock;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Asks the app's server for the newest version (app URL + /app/version.json) and offers the
 * download when it is newer than the installed one.
 */
final class UpdateCheck {
  /**
   * 6 h = 21,600,000 ms.
   */
  private static final long MAX_AGE_MS = 6 * 60 * 60 * 1000L;
  /**
   * Starts at 0, so the first maybeCheck in a process checks once the device has been up over six
   * hours.
   */
  private static long lastCheck;

  private UpdateCheck() {}

  static void checkOnLaunch(MainActivity act) {
    check(act);
  }

  // onResume runs right after onCreate, so only a check older than 6 hours is repeated.
  static void maybeCheck(MainActivity act) {
    if (SystemClock.elapsedRealtime() - lastCheck > MAX_AGE_MS) check(act);
  }

  private static void check(MainActivity act) {
    // Stamped before the fetch, so even a failed check holds back maybeCheck for six hours.
    lastCheck = SystemClock.elapsedRealtime();
    final String base = act.getBridge().getAppUrl();
    // Network I/O cannot run on the main thread.
    new Thread(() -> {
      try {
        HttpURLConnection conn = (HttpURLConnection) new URL(base + "/app/version.json").openConnection();
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(8000);
        JSONObject v;
        try (Scanner s = new Scanner(conn.getInputStream(), "UTF-8")) {
          v = new JSONObject(s.useDelimiter("\\A").next());
        }
        int newest = v.getInt("versionCode");
        String url = v.getString("url");
        int installed = act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionCode;
        // An equal or older version shows nothing.
        if (newest <= installed) return;
        act.runOnUiThread(() -> new AlertDialog.Builder(act)
            .setTitle("Update available")
            .setPositiveButton("Download", (d, w) ->
                act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))))
            .setNegativeButton("Later", null)
            .show());
      } catch (Exception e) {
        Log.w("HKUPDATE", "update check: " + e);
      }
    }).start();
  }
}
