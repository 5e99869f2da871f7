/*
 * State lives in static fields, so one recording runs per process. Calls must come in this order:
 * init stores the projection manager and the real screen size; setService passes that manager to
 * the service; startRecord shows the system capture prompt; the game screen's result for
 * RECORD_REQUEST_CODE goes to handleResult, which starts recording; stopRecord ends it.
 */
package my.alvinex.common.screenRecord;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;

import my.alvinex.common.MainActivityBase;
import my.alvinex.common.util.Logger;

/**
 * Joins the game screen to ScreenRecordService: asks the user for the screen capture (request
 * code MainActivityBase.RECORD_REQUEST_CODE), hands the grant to the service, and reports a stop
 * with a reason to the listener.
 */
public final class ScreenRecordHelper {
    private static MediaProjectionManager projectionManager;
    private static ScreenRecordService service;
    private static RecordListener recordListener;
    private static int screenWidth;
    private static int screenHeight;
    private static int screenDensity;

    /**
     * Receives only stops that carry a reason.
     */
    public interface RecordListener {
        void onError(String errorMeg);
    }

    public static void init(Activity activity) {
        projectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics gives the full display size, system bars included.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        screenDensity = metrics.densityDpi;
    }

    public static void setService(ScreenRecordService recordService) {
        service = recordService;
        // Needs init to have run first, or the service gets a null manager.
        service.projectionManager = projectionManager;
    }

    public static void setRecordListener(RecordListener listener) {
        recordListener = listener;
    }

    public static void startRecord(Activity activity) {
        // The user's answer comes back to the activity's onActivityResult under this request code.
        activity.startActivityForResult(projectionManager.createScreenCaptureIntent(), MainActivityBase.RECORD_REQUEST_CODE);
    }

    public static void stopRecord(Activity activity) {
        if (service != null) {
            // null is the reason passed; a null reason that reaches notifyRecordingStopped is only
            // logged.
            service.stopRecording(null);
        }
    }

    /** Hands the user's grant to the service and starts recording. */
    public static void handleResult(int resultCode, Intent data) {
        service.resultCode = resultCode;
        service.resultData = data;
        service.startRecording();
    }

    public static void notifyRecordingStarted() {
        Logger.info("录屏开始");
    }

    /** A stop with a reason (tips) is reported to the listener. */
    public static void notifyRecordingStopped(String tips) {
        Logger.info("录屏结束 " + tips);
        // A null reason or a missing listener means the stop is only logged.
        if (tips != null && recordListener != null) {
            recordListener.onError(tips);
        }
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    public static int getScreenDensity() {
        return screenDensity;
    }

    /** Free bytes where the recordings are written. */
    public static long getAvailableBytes() {
        // Measured on the external storage root each call, so the value can change between calls.
        return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
    }
}
