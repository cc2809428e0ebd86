// Stand-in for Capacitor's BridgeActivity: the real runtime is served only as Gradle-built source
// that needs the Android Gradle plugin. It makes the Bridge, shows its WebView and loads the app URL.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

public class BridgeActivity extends Activity {
  private Bridge bridge;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    bridge = new Bridge(this);
    setContentView(bridge.getWebView());
    bridge.getWebView().loadUrl(bridge.getAppUrl());
  }

  public Bridge getBridge() {
    return bridge;
  }
}
