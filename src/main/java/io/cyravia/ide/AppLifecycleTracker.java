package io.cyravia.ide;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

import androidx.annotation.Nullable;

import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks the native lifecycle of the application, so that it can be reported
 * after the application was closed unexpectedly.
 *
 * There are three levels:
 * - the process: identified when this object is first used.
 * - the WebView load: counted each time a session is started in the process.
 * - the session: switched each time the JavaScript side calls
 *   {@link #startSession(String)}.
 *
 * The current session is persisted in the app preferences after each update,
 * so that the next session can report what the state of the app was just
 * before.
 *
 * Methods labeled as "native only" below are called from native code rather
 * than from the JavaScript side of the application.
 */
public class AppLifecycleTracker {
  /**
   * Called after the tracker's lock is released, on the thread that reported the trim memory
   * event.
   */
  public interface MemoryWarningListener {
    /**
     * Called when the system warns the app about memory pressure. The warning
     * is also reported in the session details.
     *
     * @param warning the JSON details of the warning (memory warning count,
     *                and memory values).
     */
    void onMemoryWarning(JSONObject warning);
  }

  private static final String TAG = AppLifecycleTracker.class.getSimpleName();
  private static final String PREFERENCES_NAME = "CyraVia.AppLifecycle";
  private static final String SESSION_KEY = "lastSession";

  /**
   * Only the application context is kept, so this static reference does not hold on to an
   * activity.
   */
  @SuppressLint("StaticFieldLeak")
  private static AppLifecycleTracker instance = null;

  private final Context context;
  private final SharedPreferences preferences;
  /**
   * Fixed once per instance, so every session started in this process reports the same process id
   * and start time.
   */
  private final String processId = UUID.randomUUID().toString();
  private final double processStartedAt = nowInSeconds();
  private JSONObject session = null;
  private int webViewLoadCountInProcess = 0;
  private int memoryWarningCountInProcess = 0;
  // Reported in the session details.
  private boolean isInBackground = false;
  private MemoryWarningListener memoryWarningListener = null;

  private AppLifecycleTracker(Context context) {
    this.context = context.getApplicationContext();
    this.preferences = this.context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
  }

  /**
   * The context of the first call is used; the contexts of later calls are ignored.
   */
  public static synchronized AppLifecycleTracker getInstance(Context context) {
    if (instance == null) {
      instance = new AppLifecycleTracker(context);
    }

    return instance;
  }

  /**
   * Called when a new session is started. Returns the reports to be sent to
   * the JavaScript side: the current process, device and session reports,
   * as well as the previously stored session (if any).
   *
   * @param context A description of the current context, stored in the session.
   * @return the lifecycle reports.
   * @throws JSONException whenever one of the reports cannot be created.
   */
  public synchronized JSONObject startSession(@Nullable String context) throws JSONException {
    // Must be read before persistSession below, which overwrites the stored key with the new
    // session.
    JSONObject previousSession = readStoredSession();
    // The first load of the process is counted as 1.
    webViewLoadCountInProcess++;
    double now = nowInSeconds();
    session = new JSONObject();
    session.put("sessionId", UUID.randomUUID().toString());
    session.put("processId", processId);
    session.put("processStartedAt", processStartedAt);
    session.put("webViewLoadCountInProcess", webViewLoadCountInProcess);
    session.put("startedAt", now);
    session.put("updatedAt", now);
    session.put("isInBackground", isInBackground);
    // Reset per session, while the process counter is not: after 2 warnings in an earlier session,
    // the next warning here writes 3.
    session.put("memoryWarningCount", 0);
    // Replaced by an empty string so that the key is always present.
    session.put("context", context == null ? "" : context);
    session.put("memory", memoryInfo());
    persistSession();

    JSONObject process = new JSONObject();
    process.put("processId", processId);
    process.put("processStartedAt", processStartedAt);
    process.put("webViewLoadCountInProcess", webViewLoadCountInProcess);

    JSONObject report = new JSONObject();
    report.put("currentSession", session);
    report.put("process", process);
    report.put("device", deviceInfo());
    if (previousSession != null) {
      report.put("previousSession", previousSession);
    }
    return report;
  }

  /**
   * Called when the JavaScript side wants to refresh the current session
   * details.
   *
   * @param context A description of the current context, or null to keep it.
   * @throws JSONException whenever the details cannot be recorded.
   */
  public synchronized void updateSession(@Nullable String context) throws JSONException {
    // Updates before the first startSession are dropped.
    if (session == null) {
      return;
    }

    if (context != null) {
      session.put("context", context);
    }
    session.put("updatedAt", nowInSeconds());
    session.put("memory", memoryInfo());
    session.put("isInBackground", isInBackground);
    persistSession();
  }

  /**
   * Native only. Records the end of the session as the app is about to
   * terminate.
   */
  public void noteAppWillTerminate() {
    endSession("app-will-terminate", null);
  }

  /**
   * Native only. Called when the rendering process of the WebView is gone.
   *
   * @param didCrash whether the WebView renderer crashed.
   * @param rendererPriorityAtExit the priority of the renderer when it exited.
   */
  public void noteRenderProcessGone(boolean didCrash, int rendererPriorityAtExit) {
    Log.w(TAG, "The WebView renderer process is gone (didCrash: " + didCrash + ").");
    JSONObject sessionChanges = new JSONObject();
    try {
      sessionChanges.put("didCrash", didCrash);
      sessionChanges.put("rendererPriorityAtExit", rendererPriorityAtExit);
    } catch (JSONException e) {
      Log.e(TAG, "Unable to record the renderer process details.", e);
    }
    // The changes are merged after the standard end fields, so a key with the same name replaces
    // them.
    endSession("render-process-gone", sessionChanges);
  }

  /**
   * Native only. Called when the system asks for memory.
   *
   * Only the running low, running critical and complete levels are recorded
   * as memory warnings: other trim memory events (UI being hidden, etc.) are
   * ignored.
   *
   * @param level the {@code ComponentCallbacks2.TRIM_MEMORY_*} value.
   */
  public void noteTrimMemory(int level) {
    // Other levels return before anything is counted, logged or sent to the listener.
    if (level != ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
      && level != ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
      && level != ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
      return;
    }

    JSONObject warning = new JSONObject();
    // Only the state changes hold the lock; the listener is called after it is released.
    synchronized (this) {
      memoryWarningCountInProcess++;
      try {
        if (session != null) {
          session.put("memoryWarningCount", memoryWarningCountInProcess);
          session.put("lastMemoryWarningAt", nowInSeconds());
          session.put("memoryAtLastMemoryWarning", memoryInfo());
          persistSession();
        }
        // Filled even without a session. If a put fails, the listener still receives the partially
        // filled object.
        warning.put("memoryWarningCount", memoryWarningCountInProcess);
        warning.put("memory", memoryInfo());
      } catch (JSONException e) {
        Log.e(TAG, "Unable to record the memory warning.", e);
      }
    }
    Log.w(TAG, "Memory warning received (" + memoryWarningCountInProcess + " in this process).");

    // Read once so that the null check and the call use the same listener.
    MemoryWarningListener listener = memoryWarningListener;
    if (listener != null) {
      listener.onMemoryWarning(warning);
    }
  }

  /**
   * Native only. Registers a listener that is notified of the memory
   * warnings received by the app.
   *
   * @param listener the listener to notify, or null to stop the notifications.
   */
  public void setMemoryWarningListener(@Nullable MemoryWarningListener listener) {
    this.memoryWarningListener = listener;
  }

  /**
   * Native only. Called when the app moves to the background or comes back
   * to the foreground, so that the state of the app can be reported.
   *
   * @param inBackground whether the app is in the background.
   */
  public synchronized void setInBackground(boolean inBackground) {
    // Stored even without a session, so that the next startSession reports it.
    isInBackground = inBackground;
    if (session == null) {
      return;
    }

    try {
      session.put("isInBackground", inBackground);
      persistSession();
    } catch (JSONException e) {
      Log.e(TAG, "Unable to record the background state.", e);
    }
  }

  /**
   * Fields are left out when the ActivityManager is unavailable; on a JSON error, what was filled
   * so far is returned.
   */
  public JSONObject deviceInfo() {
    JSONObject info = new JSONObject();
    try {
      info.put("model", Build.MANUFACTURER + " " + Build.MODEL);
      info.put("systemVersion", Build.VERSION.RELEASE);
      info.put("processorCount", Runtime.getRuntime().availableProcessors());
      ActivityManager activityManager = (ActivityManager) context
        .getSystemService(Context.ACTIVITY_SERVICE);
      if (activityManager != null) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        info.put("physicalMemoryBytes", memoryInfo.totalMem);
      }
    } catch (JSONException e) {
      Log.e(TAG, "Unable to read the device information.", e);
    }
    return info;
  }

  public JSONObject memoryInfo() {
    JSONObject info = new JSONObject();
    try {
      ActivityManager activityManager = (ActivityManager) context
        .getSystemService(Context.ACTIVITY_SERVICE);
      if (activityManager != null) {
        ActivityManager.MemoryInfo systemMemoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(systemMemoryInfo);
        info.put("physicalMemoryBytes", systemMemoryInfo.totalMem);
        info.put("availableMemoryBytes", systemMemoryInfo.availMem);
        info.put("isLowMemory", systemMemoryInfo.lowMemory);
      }

      // Total PSS of the app process, converted from kilobytes to bytes.
      Debug.MemoryInfo appMemoryInfo = new Debug.MemoryInfo();
      Debug.getMemoryInfo(appMemoryInfo);
      // The long multiplier avoids int overflow: 2048 kB gives 2,097,152 bytes.
      info.put("appMemoryFootprintBytes", appMemoryInfo.getTotalPss() * 1024L);
    } catch (JSONException e) {
      Log.e(TAG, "Unable to read the memory information.", e);
    }
    return info;
  }

  /**
   * The session is not cleared, so a second end overwrites endedAt and endReason.
   */
  private synchronized void endSession(
    String endReason,
    @Nullable JSONObject sessionChanges
  ) {
    if (session == null) {
      return;
    }

    try {
      session.put("endedAt", nowInSeconds());
      session.put("endReason", endReason);
      session.put("memoryAtEnd", memoryInfo());
      session.put("isInBackgroundAtEnd", isInBackground);
      if (sessionChanges != null) {
        Iterator<String> keys = sessionChanges.keys();
        while (keys.hasNext()) {
          String key = keys.next();
          session.put(key, sessionChanges.get(key));
        }
      }
      persistSession();
    } catch (JSONException e) {
      Log.e(TAG, "Unable to record the end of the session.", e);
    }
  }

  /**
   * @return the current time of the device, in seconds since the
   * beginning of the Unix epoch.
   */
  private static double nowInSeconds() {
    // Keeps milliseconds as a fraction: 1,500 ms gives 1.5.
    return System.currentTimeMillis() / 1000.0;
  }

  /**
   * commit writes synchronously, so the session is on disk before the method returns, even if the
   * process ends right after. Callers must ensure the session is not null.
   */
  private void persistSession() {
    preferences.edit().putString(SESSION_KEY, session.toString()).commit();
  }

  @Nullable
  private JSONObject readStoredSession() {
    // Null on the first run or when the stored value cannot be parsed; in both cases no
    // previousSession is reported.
    String storedSession = preferences.getString(SESSION_KEY, null);
    if (storedSession == null) {
      return null;
    }

    try {
      return new JSONObject(storedSession);
    } catch (JSONException e) {
      Log.e(TAG, "Unable to read the previously stored session.", e);
      return null;
    }
  }
}
