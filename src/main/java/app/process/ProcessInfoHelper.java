/*
 * Builds ProcessDetails records for crash reports from the platform's running-process list.
 * getRunningProcesses keeps only the processes that share this app's uid, and marks the one named
 * like the app's declared process as default. getCurrentProcess picks this pid from that list, and
 * falls back to details built from the current process name when the pid is absent.
 */
package app.process;

import collections.CollectionUtils;

import report.CrashReport.Session.Event.App.ProcessDetails;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public final class ProcessInfoHelper {
    public static final ProcessInfoHelper instance = new ProcessInfoHelper();

    private ProcessInfoHelper() {
    }

    private String getProcessName() {
        // From API 34 the Process call is used; older devices use Application.getProcessName, with
        // null mapped to an empty string.
        if (Build.VERSION.SDK_INT > 33) {
            return android.os.Process.myProcessName();
        }
        String processName = Application.getProcessName();
        if (processName == null) {
            processName = "";
        }
        return processName;
    }

    public final ProcessDetails createProcessInfo(String processName, int pid, int importance) {
        // Records built this way are never marked as the default process.
        return buildProcessInfo(processName, pid, importance, false);
    }

    public final ProcessDetails buildProcessInfo(String processName, int pid, int importance, boolean isCurrentProcess) {
        ProcessDetails details = ProcessDetails.builder().setProcessName(processName).setPid(pid).setImportance(importance).setDefaultProcess(isCurrentProcess).build();
        return details;
    }

    public final List getRunningProcesses(Context context) {
        int uid = context.getApplicationInfo().uid;
        String processName = context.getApplicationInfo().processName;
        // A missing or unexpected activity service is treated like an empty process list rather
        // than as an error.
        Object systemService = context.getSystemService("activity");
        if (!(systemService instanceof ActivityManager)) {
            systemService = null;
        }
        ActivityManager activityManager = (ActivityManager) systemService;
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager != null ? activityManager.getRunningAppProcesses() : null;
        if (runningAppProcesses == null) {
            runningAppProcesses = CollectionUtils.emptyList();
        }

        // Keep only the processes that run under this app's uid.
        Iterable processes = CollectionUtils.filterNotNull(runningAppProcesses);
        ArrayList ownProcesses = new ArrayList();
        for (Object obj : processes) {
            if (((ActivityManager.RunningAppProcessInfo) obj).uid == uid) {
                ownProcesses.add(obj);
            }
        }

        ArrayList result = new ArrayList(CollectionUtils.collectionSizeOrDefault(ownProcesses, 10));
        for (Object obj : ownProcesses) {
            ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) obj;
            String str = info.processName;
            // A process is marked default when its name equals the application's declared process
            // name, so the main process qualifies but one named with a suffix such as :sync does
            // not.
            result.add(ProcessDetails.builder().setProcessName(str).setPid(info.pid).setImportance(info.importance).setDefaultProcess(Objects.equals(str, processName)).build());
        }
        return result;
    }

    public final ProcessDetails getCurrentProcess(Context context) {
        int myPid = android.os.Process.myPid();
        Iterator it = getRunningProcesses(context).iterator();
        Object next;
        do {
            if (!it.hasNext()) {
                next = null;
                break;
            }
            // Linear search: the loop stops at the first entry whose pid equals this pid, or
            // leaves next null when the list runs out.
            next = it.next();
        } while (((ProcessDetails) next).getPid() != myPid);
        ProcessDetails info = (ProcessDetails) next;
        // Fall back to details built from this process when it is not listed.
        return info == null ? buildProcessInfo(getProcessName(), myPid, 0, false) : info;
    }
}
