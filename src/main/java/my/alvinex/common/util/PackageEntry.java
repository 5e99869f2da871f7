/*
 * Carries one package name, set by PackageLister and matched by MemoryMonitor.containsPackage.
 */
package my.alvinex.common.util;

public final class PackageEntry {
    String packageName;
}
