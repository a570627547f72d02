/*
 * Sends app events and user identity to both Flurry and Firebase Analytics. Events arrive either
 * bare or as key:value strings, which logEventWithParams turns into a map. logEventInternal passes
 * the raw map to Flurry, and sends sanitized names and keys to Firebase only when the current
 * BaseActivity holds an analytics instance.
 */
package app.util;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.jalralio.accountbook.BaseActivity;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryPerformance;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;

public abstract class Analytics {

  public static String usageTypeKey = "usage_type";
  public static String subsTypeKey = "subs_type";

  /**
   * Whitespace becomes underscores, the text is lower-cased, and then every remaining
   * non-alphanumeric character becomes an underscore; for example, Sub Type-A gives sub_type_a.
   * Null is returned unchanged.
   */
  private static String sanitizeKey(String key)
  {
    if (key == null) return key;
    return key.replaceAll("\\s", "_").toLowerCase().replaceAll("[^A-Za-z0-9]","_");
  }

  public static void initFlurry(Application application){
    // Sessions resume if the app returns within 60 * 1000 ms, which is one minute. Uncaught
    // exceptions are not captured, and background sessions count in the metrics.
    new FlurryAgent.Builder()
            .withDataSaleOptOut(false)
            .withCaptureUncaughtExceptions(false)
            .withIncludeBackgroundSessionsInMetrics(true)
            .withPerformanceMetrics(FlurryPerformance.ALL)
            .withContinueSessionMillis(60 * 1000)
            .build(application, "YOUR_FLURRY_API_KEY");
  }

  public static void logEventWithParams(String event, String... params){
    if (params == null || params.length == 0) {
      logEvent(event);
    } else {
      HashMap map = new HashMap();
      for (String parm : params) {
        if (AppUtils.isEmpty(parm)) continue;
        // Splitting plan:pro gives a key and a value. Both plan and plan: give a single part and
        // an empty value. A string with two or more colons, such as a:b:c, is dropped.
        var ary = parm.split(":");
        if (ary.length == 2) map.put(ary[0], ary[1]);
        else if (ary.length == 1) map.put(ary[0], "");
      }
      logEventInternal(event, map);
    }
  }

  public static void logEvent(String event, String... params){
    logEventWithParams(event, params);
  }

  public static void logEvent(String event){
    if (AppUtils.isEmpty(event)) return;
    logEventInternal(event, null);
  }

  public static void logEventInternal(String event, HashMap params){
    if (!AppUtils.isEmpty(event)) {
      var fbParams = new Bundle();
      var msg = new StringBuilder("");
      msg.append(event).append(":\t");
      String delim = "";
      if (params != null) {
        for (var key : params.keySet()) {
          var ky = key.toString();
          var vl = params.get(key).toString();
          msg.append(delim).append(" ").append(ky).append(": ").append(vl);
          // Only the key is sanitized for Firebase; values go through as they are.
          fbParams.putString(sanitizeKey(ky), vl);
          delim = ",";
        }
      }

      if (params == null) {
        FlurryAgent.logEvent(event);
      } else {
        FlurryAgent.logEvent(event, params);
      }

      if (BaseActivity.current != null && BaseActivity.current.analytics != null) {
        BaseActivity.current.analytics.logEvent(sanitizeKey(event), fbParams);
      }
    }
  }

  public static void endSession(Context context){
    FlurryAgent.onEndSession(context);
  }
  public static void startSession(Context context){
    FlurryAgent.onStartSession(context);
  }

  public static void setUserId(int userId){
    FlurryAgent.setUserId("" + userId);
    if (BaseActivity.current != null && BaseActivity.current.analytics != null) {
      BaseActivity.current.analytics.setUserId("" + userId);
    }
  }

  /**
   * Unlike event parameters, the value here is sanitized as well as the key.
   */
  public static void setUserProperty(String key, String value){
    if (BaseActivity.current != null && BaseActivity.current.analytics != null)
      BaseActivity.current.analytics.setUserProperty(sanitizeKey(key), sanitizeKey(value));
  }
}
