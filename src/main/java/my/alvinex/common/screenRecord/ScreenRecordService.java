/*
 * Records the device screen to an MP4 file by linking a MediaProjection, a VirtualDisplay and a
 * MediaRecorder, and runs as a bound service. A client binds, gets the instance through
 * LocalBinder, sets projectionManager, resultCode and resultData, then calls startRecording. Later
 * it calls stopRecording, which tears the three objects down. While recording, a message with what
 * 110 is posted to the main-looper handler every checkIntervalMillis. Each one counts
 * elapsedSeconds and stops the recording on low free space or at maxDurationMinutes.
 */
package my.alvinex.common.screenRecord;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import my.alvinex.common.R;
import my.alvinex.common.util.file.AssetCopier;

public class ScreenRecordService extends Service implements Handler.Callback {
    /**
     * These four must be set by the client before startRecording, because getMediaProjection is
     * called with resultCode and resultData.
     */
    MediaProjectionManager projectionManager;
    MediaProjection mediaProjection;
    String outputPath;
    int resultCode;
    Intent resultData;
    /**
     * Guards both startRecording and stopRecording, so that repeated calls return false instead of
     * reconfiguring or tearing down twice.
     */
    boolean recording;
    private Handler handler;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    private int screenWidth = ScreenRecordHelper.getScreenWidth();
    private int screenHeight = ScreenRecordHelper.getScreenHeight();
    private int screenDensity = ScreenRecordHelper.getScreenDensity();
    /**
     * Counts timer ticks, so it only approximates seconds.
     */
    private int elapsedSeconds = 0;
    /**
     * At 30 minutes the limit is 30 * 60 = 1800 ticks.
     */
    private int maxDurationMinutes = 30;
    private int checkIntervalMillis = 1000;
    private int minFreeSpaceMb = 500;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public final boolean startRecording() {
        // A second start while recording would reconfigure the live recorder, so it is refused.
        if (recording) {
            return false;
        }

        // stopRecording nulls the projection, so each new session builds a fresh one from the same
        // resultCode and resultData.
        if (mediaProjection == null) {
            mediaProjection = projectionManager.getMediaProjection(resultCode, resultData);
            // From Android 14 createVirtualDisplay throws unless a callback is registered.
            mediaProjection.registerCallback(new MediaProjection.Callback() {
            }, handler);
        }
        // The file name is the current time in this pattern, with hours on a 12-hour clock.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddhhmmss", Locale.getDefault());
        this.outputPath = (Build.VERSION.SDK_INT >= 21 ? getExternalMediaDirs()[0].getAbsolutePath() :
                Environment.getExternalStorageState().equals("mounted") ? Environment.getExternalStorageDirectory().getAbsolutePath() : null) + File.separator + simpleDateFormat.format(new Date()) + ".mp4";
        File file = new File(this.outputPath);
        if (!file.exists()) {
            // Creates the parent directories so that the recorder's output file can be written.
            file.getParentFile().mkdirs();
        }
        // stopRecording releases the recorder and nulls it, so it is recreated here for the next
        // session.
        if (mediaRecorder == null) {
            mediaRecorder = new MediaRecorder();
        }

        // MediaRecorder needs this order: the source before the output format, and the format
        // before the file, size and encoder settings. Otherwise it throws IllegalStateException.
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(outputPath);
        mediaRecorder.setVideoSize(screenWidth, screenHeight);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        // Uses 3.6 bits per pixel; for example, a 1080x1920 screen gives 2,073,600 * 3.6 =
        // 7,464,960 bps.
        mediaRecorder.setVideoEncodingBitRate((int) ((screenWidth * screenHeight) * 3.6));
        mediaRecorder.setVideoFrameRate(20);

        try {
            mediaRecorder.prepare();
        } catch (IOException e) {
            Log.e("ScreenRecordService", e.getMessage());
            e.printStackTrace();
            // Back to its first state, so the next start can prepare it again.
            mediaRecorder.reset();
            return false;
        }

        // This has to come after prepare, because the recorder's input surface exists only once it
        // is prepared; the display mirrors the screen onto that surface.
        virtualDisplay = mediaProjection.createVirtualDisplay("MainScreen", screenWidth, screenHeight, screenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mediaRecorder.getSurface(), null, null);
        mediaRecorder.start();
        ScreenRecordHelper.notifyRecordingStarted();
        // The first tick comes one interval after recording begins.
        handler.sendEmptyMessageDelayed(110, checkIntervalMillis);

        recording = true;
        return true;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public final boolean stopRecording(String tips) {
        if (!recording) {
            return false;
        }
        // The flag is cleared before teardown, so a call made during or after it returns false.
        recording = false;
        try {
            mediaRecorder.stop();
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            virtualDisplay.release();
            mediaProjection.stop();
        } catch (Exception e) {
            Log.e("ScreenRecordService", e.getMessage());
            e.printStackTrace();
            mediaRecorder.release();
            mediaRecorder = null;
            virtualDisplay.release();
            mediaProjection.stop();
        }

        mediaProjection = null;
        // Drops the pending tick so that counting stops.
        handler.removeMessages(110);

        ScreenRecordHelper.notifyRecordingStopped(tips);

        // Because each tick adds one, at least four ticks must have passed for the file to be
        // kept.
        if (elapsedSeconds > 3) {
            String filePath = outputPath;
            // On API 29 and lower, the file path is inserted into MediaStore so that gallery apps
            // list the video.
            if (Build.VERSION.SDK_INT <= 29) {
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.Video.Media.DATA, filePath);
                contentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
            }
        } else {
            // Recordings of three seconds or less are discarded
            File rmFile = new File(outputPath);
            if (rmFile.exists()) {
                AssetCopier.deleteRecursively(rmFile, true);
            }
        }

        // Reset so that the next session counts from zero.
        elapsedSeconds = 0;
        return true;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean handleMessage(Message msg) {

        // Once per second: stop on low storage or when the maximum duration is reached
        if (msg.what == 110) {
            long availableSpace = ScreenRecordHelper.getAvailableBytes();
            long freeSpaceMb = availableSpace / 1024 / 1024;
            boolean isLowStorage = freeSpaceMb < minFreeSpaceMb;
            if (isLowStorage) {
                String message = getString(R.string.record_space_tip);
                stopRecording(message);
                elapsedSeconds = 0;
            } else {
                elapsedSeconds = elapsedSeconds + 1;
                // With the 1800-tick limit, ticks 1 to 1799 reschedule themselves and tick 1800
                // stops the recording without rescheduling.
                if (elapsedSeconds < maxDurationMinutes * 60) {
                    handler.sendEmptyMessageDelayed(110, checkIntervalMillis);
                } else if (elapsedSeconds == maxDurationMinutes * 60) {
                    String message = getString(R.string.record_time_end_tip);
                    stopRecording(message);
                    elapsedSeconds = 0;
                }
            }
        }

        // Every message is reported as handled, including other what values.
        return true;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent arg0) {
        // getService hands back this instance directly, so the binder is only usable by clients in
        // the same process.
        return new LocalBinder();
    }

    public final class LocalBinder extends Binder {
        public ScreenRecordService getService() {
            return ScreenRecordService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        recording = false;
        mediaRecorder = new MediaRecorder();
        // Ticks and the projection callback run on the main thread.
        handler = new Handler(Looper.getMainLooper(), this);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onDestroy() {
        // Pending ticks are cancelled first, so none fires after the recorder is released.
        handler.removeMessages(110);
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }

        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }

        resultData = null;
        recording = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY makes the system recreate the service after it is killed; the intent is
        // ignored here anyway.
        return START_STICKY;
    }
}
