package io.cyravia.ide;

import android.content.Context;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges the {@link AppLifecycleTracker} with JavaScript: provides the
 * {@code startSession}, {@code updateSession} and {@code setBackgroundWork}
 * methods of the {@code AppLifecycle} Capacitor plugin.
 *
 * Also forwards the tracker's memory warnings to JavaScript as events of the
 * same plugin.
 */
@CapacitorPlugin(name = "AppLifecycle")
public class AppLifecyclePlugin extends Plugin {
  private static final String TAG = AppLifecyclePlugin.class.getSimpleName();
  private static final String EVENT_MEMORY_WARNING = "memoryWarning";

  @Override
  public void load() {
    super.load();
    // Forward native memory warnings to JavaScript, as events of this plugin.
    AppLifecycleTracker.getInstance(getContext())
      .setMemoryWarningListener(this::emitMemoryWarning);
  }

  @PluginMethod
  public void setBackgroundWork(PluginCall call) {
    // Comparing against Boolean.TRUE turns a null result into false instead of failing on
    // unboxing.
    boolean active = Boolean.TRUE.equals(call.getBoolean("active", false));
    Context context = getContext().getApplicationContext();
    if (active) {
      // The boolean result of start is not checked: the call resolves even when the service could
      // not be started.
      BackgroundWorkService.start(context);
    } else {
      BackgroundWorkService.stop(context);
    }
    call.resolve();
  }

  @PluginMethod
  public void startSession(PluginCall call) {
    try {
      JSONObject report = AppLifecycleTracker.getInstance(getContext())
          .startSession(call.getString("context"));
      JSObject data = new JSObject();
      // The report is sent as a JSON string, so the JavaScript side has to parse it.
      data.put("report", report.toString());
      call.resolve(data);
    } catch (JSONException e) {
      Log.e(TAG, "Unable to start the session.", e);
      call.reject("Unable to start the session: " + e.getMessage());
    }
  }

  @PluginMethod
  public void updateSession(PluginCall call) {
    try {
      AppLifecycleTracker.getInstance(getContext())
          .updateSession(call.getString("context"));
      call.resolve();
    } catch (JSONException e) {
      Log.e(TAG, "Unable to update the session.", e);
      call.reject("Unable to update the session: " + e.getMessage());
    }
  }

  private void emitMemoryWarning(JSONObject warning) {
    JSObject data = new JSObject();
    data.put("warning", warning.toString());
    notifyListeners(EVENT_MEMORY_WARNING, data);
  }
}
