/*
 * Holds one process-wide static error code, starting at zero.
 */
package my.alvinex.common.config;

public final class SharedFlag {

    public static int pendingErrorCode;
}
