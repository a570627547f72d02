/*
 * Thin wrapper over a Context and its PackageManager for permission checks, package lookups and
 * caller checks, so they can all be reached through one object. Each method forwards to the
 * platform call, and the NameNotFoundException from the lookups passes straight to the caller.
 */
package app.permissions;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;

import com.google.android.gms.common.util.PlatformVersion;

public class PackageHelper {
  protected final Context context;

  public PackageHelper(Context context) {
    this.context = context;
  }

  public int checkCallingPermission(String permission) {
    return context.checkCallingOrSelfPermission(permission);
  }

  public int checkPackagePermission(String permission, String packageName) {
    return context.getPackageManager().checkPermission(permission, packageName);
  }

  public ApplicationInfo getApplicationInfo2(String packageName, int flags) throws PackageManager.NameNotFoundException {
    return context.getPackageManager().getApplicationInfo(packageName, flags);
  }

  public CharSequence getApplicationLabel2(String packageName) throws PackageManager.NameNotFoundException {
    return context.getPackageManager().getApplicationLabel(
        context.getPackageManager().getApplicationInfo(packageName, 0));
  }

  public PackageInfo getPackageInfo2(String packageName, int flags) throws PackageManager.NameNotFoundException {
    return context.getPackageManager().getPackageInfo(packageName, flags);
  }

  /**
   * A caller running under this app's own uid is answered by the cached InstantApps check. Other
   * callers are looked up by uid only on Android O and later, and every other case yields false.
   */
  public boolean isCallerInstantApp() {
    if (Binder.getCallingUid() == android.os.Process.myUid()) {
      return InstantApps.isInstantApp2(context);
    }
    if (PlatformVersion.isAtLeastO()) {
      String packageName = context.getPackageManager().getNameForUid(Binder.getCallingUid());
      // getNameForUid returns null for an unknown uid, which falls through to false.
      if (packageName != null) {
        return context.getPackageManager().isInstantApp(packageName);
      }
    }
    return false;
  }

  public final boolean checkAppOpPackage(int packageCode, String packageName) {
    try {
      AppOpsManager appOpsManager =
          (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
      if (appOpsManager == null) {
        throw new NullPointerException("context.getSystemService(Context.APP_OPS_SERVICE)"
            + " is null");
      }
      // checkPackage throws SecurityException when the package does not belong to the uid given as
      // packageCode, and that becomes false. A missing service still fails with
      // NullPointerException.
      appOpsManager.checkPackage(packageCode, packageName);
      return true;
    } catch (SecurityException e) {
      return false;
    }
  }
}
