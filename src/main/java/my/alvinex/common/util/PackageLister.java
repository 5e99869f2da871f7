/*
 * Builds a list of installed non-system packages that have a loadable icon, wrapping each package
 * name in a PackageEntry.
 */
package my.alvinex.common.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class PackageLister {
    public List<PackageEntry> packageEntries;

    public PackageLister() {
        this.packageEntries = null;
    }

    /**
     * Passes flag 0, so no extra package details are requested. Each entry is created before its
     * icon check and dropped when loadIcon returns null. If the query or a later step throws, the
     * error is logged and the entries gathered so far are returned.
     */
    public static List<PackageEntry> getInstalledApps(final PackageManager packageManager) {
        List<PackageEntry> list = new ArrayList<PackageEntry>();
        try {
            List<PackageInfo> installedPackages = packageManager.getInstalledPackages(0);
            for (int i = 0; i < installedPackages.size(); ++i) {
                final PackageInfo packageInfo = installedPackages.get(i);
                // skip system apps
                if ((packageInfo.applicationInfo.flags & 0x1) == 0x0) {
                    final PackageEntry entry = new PackageEntry();
                    entry.packageName = packageInfo.packageName;
                    if (packageInfo.applicationInfo.loadIcon(packageManager) == null) {
                        continue;
                    }
                    list.add(entry);
                }
            }
        }
        catch (Exception ex) {
            Log.e("unity", "===============获取应用包信息失败");
        }
        return list;
    }
}
