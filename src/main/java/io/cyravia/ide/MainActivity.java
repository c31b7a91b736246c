package io.cyravia.ide;

import android.os.Bundle;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

/**
 * The app's activity: Capacitor's bridge with the {@link AppLifecyclePlugin}, and the source of the
 * tracker's "native only" events (memory trims, background state, termination, renderer gone).
 */
public class MainActivity extends BridgeActivity {
  private AppLifecycleTracker tracker;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    tracker = AppLifecycleTracker.getInstance(this);
    registerPlugin(AppLifecyclePlugin.class);
    bridgeBuilder.addWebViewListener(new WebViewListener() {
      @Override
      public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
        tracker.noteRenderProcessGone(detail.didCrash(), detail.rendererPriorityAtExit());
        // Not handled here: the system ends the app, and the next session reports this one.
        return false;
      }
    });
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onStart() {
    super.onStart();
    tracker.setInBackground(false);
  }

  @Override
  public void onStop() {
    super.onStop();
    tracker.setInBackground(true);
  }

  @Override
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);
    tracker.noteTrimMemory(level);
  }

  @Override
  public void onDestroy() {
    // A configuration change also destroys the activity; only a finishing one ends the app.
    if (isFinishing()) {
      tracker.noteAppWillTerminate();
    }
    super.onDestroy();
  }
}
