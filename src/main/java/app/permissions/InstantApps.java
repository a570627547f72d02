/*
 * Reports whether the running app is an instant app, remembering the answer together with the
 * application context it was computed for.
 */
package app.permissions;

import android.content.Context;

import com.google.android.gms.common.util.PlatformVersion;

public abstract class InstantApps {
  private static Context sAppContext;
  private static Boolean sCachedInstantApp;

  // The result is cached for as long as the application context stays the same.
  public static synchronized boolean isInstantApp2(Context context) {
    Context applicationContext = context.getApplicationContext();

    if (((sAppContext != null) && (sCachedInstantApp != null))
        && (sAppContext == applicationContext)) {
      return sCachedInstantApp.booleanValue();
    }
    // Clearing first means that if the lookup below throws, the next call recomputes instead of
    // trusting a stale answer.
    sCachedInstantApp = null;

    if(PlatformVersion.isAtLeastO()){
      sCachedInstantApp = Boolean.valueOf(applicationContext.getPackageManager().isInstantApp());
    } else {
      // Before Android O, the answer is whether the instant-app runtime class can be loaded
      // through this context's class loader.
      try {
        context.getClassLoader()
            .loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
        sCachedInstantApp = Boolean.TRUE;
      } catch (ClassNotFoundException e) {
        sCachedInstantApp = Boolean.FALSE;
      }
    }

    sAppContext = applicationContext;
    return sCachedInstantApp.booleanValue();
  }
}
