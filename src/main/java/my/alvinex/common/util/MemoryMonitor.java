/*
 * Wraps ActivityManager queries for memory and process data, and reads total memory from
 * /proc/meminfo. Each instance query guards against a missing context or manager and answers 0 or
 * false instead of throwing, while readTotalMemory is static and needs no instance.
 */
package my.alvinex.common.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public final class MemoryMonitor {
    private Context context;
    public ActivityManager activityManager;
    public ActivityManager.MemoryInfo memoryInfo;

    public MemoryMonitor(final Activity activity) {
        this.activityManager = null;
        this.context = activity;
        this.activityManager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
        this.memoryInfo = new ActivityManager.MemoryInfo();
    }

    /**
     * A null context leaves context, activityManager and memoryInfo all null, and each instance
     * method below checks one of the first two before use.
     */
    public MemoryMonitor(final Context context) {
        this.activityManager = null;
        if (context == null) {
            return;
        }
        this.context = context;
        this.activityManager = (ActivityManager)this.context.getSystemService(Context.ACTIVITY_SERVICE);
        this.memoryInfo = new ActivityManager.MemoryInfo();
    }

    /**
     * Returns 1 when some entry's package name equals packageName, else 0; a null list, or a null
     * packageName with a non-empty list, throws inside the try and also yields 0.
     */
    public final int containsPackage(final String packageName, final List<PackageEntry> list) {
        if (this.context == null) {
            return 0;
        }
        try {
            for (int i = 0; i < list.size(); ++i) {
                if (packageName.equals(list.get(i).packageName)) {
                    return 1;
                }
            }
        }
        catch (Exception ex) {
            return 0;
        }
        return 0;
    }

    /**
     * Refreshes the shared memoryInfo and converts availMem from bytes to kilobytes, so 2147483648
     * bytes gives 2097152.
     */
    public final long getAvailableMemory() {
        if (this.activityManager == null) {
            return 0L;
        }
        this.activityManager.getMemoryInfo(this.memoryInfo);
        return this.memoryInfo.availMem / 1024L;
    }

    /**
     * Reads dalvikPrivateDirty for one pid, a value Debug.MemoryInfo reports in kilobytes; any
     * failure gives 0.
     */
    public final long getProcessDalvikDirty(final int pid) {
        if (this.context == null) {
            return 0L;
        }
        try {
            return this.activityManager.getProcessMemoryInfo(new int[] { pid })[0].dalvikPrivateDirty;
        }
        catch (Exception ex) {
            return 0L;
        }
    }

    public final boolean isLowMemory() {
        if (this.activityManager != null) {
            this.activityManager.getMemoryInfo(this.memoryInfo);
            return this.memoryInfo.lowMemory;
        }
        return false;
    }

    /**
     * Returns the pid of the running process whose name equals the package name, or 0 when none
     * matches, the list is null or a query fails.
     */
    public final int getOwnPid() {
        if (this.context == null) {
            return 0;
        }
        try {
            final Iterator<ActivityManager.RunningAppProcessInfo> iterator = this.activityManager.getRunningAppProcesses().iterator();
            while (iterator.hasNext()) {
                final ActivityManager.RunningAppProcessInfo runningAppProcessInfo = iterator.next();
                final String processName = runningAppProcessInfo.processName;
                if (!this.context.getPackageName().equals(processName)) {
                    continue;
                }
                return runningAppProcessInfo.pid;
            }
        }
        catch (Exception ex) {
            return 0;
        }
        return 0;
    }

    /**
     * Reads only the first line of /proc/meminfo and parses the number before its kB unit: for
     * MemTotal: 3891234 kB the text between ':' and the first 'k' trims to 3891234. A missing file
     * or empty first line leaves line null, so the parse throws inside the outer try and the
     * result is 0, as it is for a value too large for an int.
     */
    public static long readTotalMemory() {
        BufferedReader bufferedReader = null;
        long n;
        try {
            String line = null;
            try {
                bufferedReader = new BufferedReader(new FileReader("/proc/meminfo"), 8);
                String line2 = bufferedReader.readLine();
                if (line2 != null) {
                    line = line2;
                }
                bufferedReader.close();
            }
            catch (FileNotFoundException ex) {
                ex.printStackTrace();
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    }
                    catch (IOException ex2) {
                        ex2.printStackTrace();
                    }
                }
            }
            catch (IOException ex3) {
                ex3.printStackTrace();
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    }
                    catch (IOException ex4) {
                        ex4.printStackTrace();
                    }
                }
            }
            // value between ':' and "kB" on the first line
            n = Integer.parseInt(line.substring(line.indexOf(':') + 1, line.indexOf('k')).trim());
        }
        catch (Exception ex5) {
            n = 0L;
        }
        return n;
    }
}
