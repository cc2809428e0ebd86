/*
 * Lets the user draw red marks on a camera shot and upload the result as a JPEG. The shot's path
 * comes in the "image" extra and is decoded once into photo. MarkupView draws that bitmap fitted
 * to the screen and maps each touch back into photo pixels, adding it to strokes. Upload burns the
 * strokes into a copy, shrinks it unless quality is "high" and posts it on a worker thread. On
 * success it hands the returned id to MainActivity.notifyPhotoUploaded, deletes the shot and
 * finishes; Cancel only deletes the shot and finishes.
 */
package app.callelor.hailknock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Shows a camera shot, lets the user draw red marks on it and uploads it to the page's origin.
 * The UI is built in code: the app has no layout for it.
 */
public class EditorActivity extends Activity {
  /**
   * The camera file; it is deleted on Cancel or after a successful upload, and kept after a failed
   * one so the user can retry.
   */
  private File shot;
  private Bitmap photo;
  // Strokes in the photo's own pixels, so they land in the same place at any scale.
  private final Path strokes = new Path();
  /**
   * The same paint draws the marks on screen and burns them into the upload, so both look alike.
   */
  private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    shot = new File(getIntent().getStringExtra("image"));
    photo = BitmapFactory.decodeFile(shot.getPath());
    ink.setColor(Color.RED);
    ink.setStyle(Paint.Style.STROKE);
    ink.setStrokeCap(Paint.Cap.ROUND);
    // Width is set in photo pixels, one 120th of the longest side: a 4000x3000 photo gets 33.3 px,
    // which the view's scaling then shrinks along with the photo.
    ink.setStrokeWidth(Math.max(photo.getWidth(), photo.getHeight()) / 120f);

    LinearLayout bar = new LinearLayout(this);
    // No result is reported to the caller on Cancel.
    bar.addView(button("Cancel", v -> { shot.delete(); finish(); }));
    bar.addView(button("Upload", v -> upload()));
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    // Height 0 with weight 1 gives the drawing view all the height the button bar leaves.
    root.addView(new MarkupView(this), new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
    root.addView(bar);
    setContentView(root);
  }

  private Button button(String text, View.OnClickListener click) {
    Button b = new Button(this);
    b.setText(text);
    b.setOnClickListener(click);
    // Width 0 and weight 1 split the bar evenly between the buttons.
    b.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
    return b;
  }

  // The photo fitted to the view, with the strokes drawn over it.
  private class MarkupView extends View {
    /**
     * Maps photo pixels to view pixels; it stays the identity until onSizeChanged runs, and
     * toPhoto is its inverse.
     */
    private final Matrix toView = new Matrix();
    private final Matrix toPhoto = new Matrix();

    MarkupView(Context ctx) { super(ctx); }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
      // CENTER keeps the aspect ratio, fits the whole photo and centres it: a 4000x3000 photo in a
      // 1000x1000 view scales by 0.25 to 1000x750, shifted down by 125.
      toView.setRectToRect(new RectF(0, 0, photo.getWidth(), photo.getHeight()),
          new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
      toView.invert(toPhoto);
    }

    @Override
    protected void onDraw(Canvas c) {
      // After concat the bitmap and path are drawn in photo coordinates, so the strokes keep their
      // place on the photo.
      c.concat(toView);
      c.drawBitmap(photo, 0, 0, null);
      c.drawPath(strokes, ink);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
      float[] p = {e.getX(), e.getY()};
      // With the example above, a touch at (500, 625) maps to photo pixel (2000, 2000): x 500 /
      // 0.25, y (625 - 125) / 0.25.
      toPhoto.mapPoints(p);
      // Only ACTION_DOWN starts a new subpath; every other action, including UP, extends the
      // current line to the point.
      if (e.getAction() == MotionEvent.ACTION_DOWN) strokes.moveTo(p[0], p[1]);
      else strokes.lineTo(p[0], p[1]);
      invalidate();
      // Returning true keeps the move events of the gesture coming to this view.
      return true;
    }
  }

  private void upload() {
    // A mutable copy takes the strokes, so the displayed photo stays unmarked if the upload fails.
    Bitmap out = photo.copy(Bitmap.Config.ARGB_8888, true);
    new Canvas(out).drawPath(strokes, ink);
    // "high" goes at full size; any other quality at most 1600 px on its longest side.
    float scale = 1600f / Math.max(out.getWidth(), out.getHeight());
    if (!"high".equals(getIntent().getStringExtra("quality")) && scale < 1) {
      out = Bitmap.createScaledBitmap(out, Math.round(out.getWidth() * scale),
          Math.round(out.getHeight() * scale), true);
    }
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    out.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
    // Network I/O cannot run on the main thread. On failure the editor stays for another try.
    new Thread(() -> {
      try {
        // The JPEG bytes are ready before the thread starts; only the network call runs off the
        // main thread.
        String id = post(jpeg.toByteArray());
        runOnUiThread(() -> {
          // The id goes to MainActivity first, then the shot is deleted and the editor closes.
          MainActivity.notifyPhotoUploaded(id);
          shot.delete();
          finish();
        });
      } catch (Exception e) {
        Log.w("HKCAM", "upload: " + e);
        runOnUiThread(() -> Toast.makeText(this, "Upload failed, please try again",
            Toast.LENGTH_LONG).show());
      }
    }).start();
  }

  // POSTs the photo as multipart/form-data and returns the "id" that the server answers.
  private String post(byte[] jpeg) throws Exception {
    Intent in = getIntent();
    // The boundary starts every part and, with a trailing "--", closes the body.
    String boundary = "hk" + System.currentTimeMillis();
    // The URL is origin + "/api/markers/" + marker_id + "/photos"; the boundary must also be in
    // the content type so the server can split the parts.
    HttpURLConnection conn = MainActivity.openPost(in.getStringExtra("origin") + "/api/markers/"
        + in.getStringExtra("marker_id") + "/photos", "multipart/form-data; boundary=" + boundary);
    conn.setReadTimeout(30000);  // the server may take a while over a photo
    StringBuilder head = new StringBuilder();
    // Each field comes from a double extra, 0 when missing, written in Double.toString form such
    // as "1.5".
    for (String k : new String[]{"lat", "lon", "mlat", "mlng"}) {
      head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
          .append(k).append("\"\r\n\r\n").append(in.getDoubleExtra(k, 0)).append("\r\n");
    }
    // The photo part's headers end with a blank line, so the raw JPEG bytes follow directly.
    head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"photo\";"
        + " filename=\"photo.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n");
    try (OutputStream os = conn.getOutputStream()) {
      os.write(head.toString().getBytes(StandardCharsets.UTF_8));
      os.write(jpeg);
      os.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    }
    // An error status throws here, and the upload counts as failed.
    try (Scanner s = new Scanner(conn.getInputStream(), "UTF-8")) {
      // The "\\A" delimiter reads the whole body as one token; a body without "id" throws, and
      // upload treats that as a failure.
      return new JSONObject(s.useDelimiter("\\A").next()).getString("id");
    }
  }
}
