// Stand-in for Capacitor's Bridge: the WebView that hosts the web app, and the app URL that
// capacitor.config.json gives as server.url.
package com.getcapacitor;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.Scanner;

import org.json.JSONObject;

public class Bridge {
  private final WebView webView;
  private final String appUrl;
  private int progress;

  Bridge(Context ctx) {
    // Reports the progress its WebChromeClient last received, as a page load delivers it.
    webView = new WebView(ctx) {
      // Unlike Android's WebView, progress here is only what this chrome client last received, 0
      // before any call.
      @Override public int getProgress() { return progress; }
    };
    webView.setWebChromeClient(new WebChromeClient() {
      @Override public void onProgressChanged(WebView v, int p) { progress = p; }
    });
    String url = null;
    try (Scanner s = new Scanner(ctx.getAssets().open("capacitor.config.json"), "UTF-8")) {
      url = new JSONObject(s.useDelimiter("\\A").next()).getJSONObject("server").getString("url");
    } catch (Exception e) {
      android.util.Log.w("Capacitor", "no server.url: " + e);
    }
    appUrl = url;
  }

  public WebView getWebView() {
    return webView;
  }

  public String getAppUrl() {
    return appUrl;
  }
}
