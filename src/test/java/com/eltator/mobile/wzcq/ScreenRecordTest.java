/*
 * Tests the game's screen-recording toggle under Robolectric. Each test launches the game, calls
 * StartOrStopScreenRecord and answers the capture request that the call starts for a result. It
 * then checks the calls the app made into the game, through AppRunner.sentToGame, and the latest
 * toast. As the assertions expect, IsCanScreenRecord(1) follows a granted start and
 * IsCanScreenRecord(2) follows a refusal or an automatic stop. Free storage is set through
 * ShadowStatFs, and time is advanced on the main looper, so the low-storage and time-limit stops
 * happen without real waiting.
 */
package com.eltator.mobile.wzcq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.time.Duration;

import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;
import my.alvinex.common.MainActivityBase;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecordTest {
    /**
     * Replaced before every test by launch(), so no recording state carries from one test into the
     * next.
     */
    private MainActivity game;

    @Before
    public void launch() throws Exception {
        game = AppRunner.launchGame();
        // The device's external storage, where recordings go.
        ShadowEnvironment.addExternalDir(java.nio.file.Files.createTempDirectory("sdcard").toString());
        // Cleared after the launch, so only log entries written during the test itself remain.
        ShadowLog.clear();
    }

    @Test
    public void refusedCaptureTellsTheGameAndTheNextCallAsksAgain() {
        game.StartOrStopScreenRecord();
        // The first call must start an activity for a result under RECORD_REQUEST_CODE.
        // receiveResult later routes an answer back to onActivityResult under that code.
        ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(MainActivityBase.RECORD_REQUEST_CODE, request.requestCode);

        // A cancelled result with no data is a refusal: the game is told 2 and is never told 1.
        shadowOf(game).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("IsCanScreenRecord(2)"), AppRunner.sentToGame());

        // The refusal left nothing running, so a second call asks for capture again instead of
        // counting as a stop.
        game.StartOrStopScreenRecord();
        assertEquals(MainActivityBase.RECORD_REQUEST_CODE, shadowOf(game).getNextStartedActivityForResult().requestCode);
    }

    /** The system's answer to the capture request: a grant that carries a media projection. */
    private static Intent captureGrant() {
        Binder binder = new Binder();
        // A dynamic proxy stands in for the system's projection service. asBinder returns the
        // local binder, and every other method answers true, 0 or null according to its return
        // type, so calls the media projection code makes on it do nothing.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (method.getName().equals("asBinder")) {
                        return binder;
                    }
                    return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
                });
        // attachInterface makes queryLocalInterface on this binder return the proxy, so
        // IMediaProjection.Stub.asInterface hands back the proxy in-process instead of a remote
        // stub.
        binder.attachInterface(projection, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        // MediaProjectionManager.getMediaProjection reads the projection binder from this extra of
        // the result intent.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }

    /** Free space of the device's storage, in 4 KB blocks. */
    private static void freeBlocks(int blocks) {
        // This registers 1 << 30 blocks in total, with the given count both free and available.
        // For example, 1000 blocks are 4,096,000 bytes (about 4 MB), and 1 << 20 blocks are 4 GiB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 30, blocks, blocks);
    }

    /**
     * After this, a recording is running and IsCanScreenRecord(1) has been sent. Each test picks
     * its storage with freeBlocks before calling this.
     */
    private void grantCapture() {
        game.StartOrStopScreenRecord();
        ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        shadowOf(game).receiveResult(request.intent, Activity.RESULT_OK, captureGrant());
    }

    @Test
    public void recordingStopsOnLowStorageWithItsText() throws Exception {
        // About 4 MB free: the recording is expected to stop within two seconds of running.
        freeBlocks(1000);
        grantCapture();
        AppRunner.runFor(Duration.ofSeconds(2));
        assertEquals(List.of("IsCanScreenRecord(1)", "IsCanScreenRecord(2)"), AppRunner.sentToGame());
        assertEquals("存储空间不足，录屏已停止", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordingStopsAtTheTimeLimitWithItsText() {
        // 4 GiB free, so storage cannot be what ends this recording.
        freeBlocks(1 << 20);
        grantCapture();
        // Still running after 29 minutes and stopped after 31, so the limit lies between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
        assertEquals(List.of("IsCanScreenRecord(1)"), AppRunner.sentToGame());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(List.of("IsCanScreenRecord(1)", "IsCanScreenRecord(2)"), AppRunner.sentToGame());
        assertEquals("录屏时间已到，录屏已停止", ShadowToast.getTextOfLatestToast());

        // The game's next call starts a recording again.
        game.StartOrStopScreenRecord();
        assertEquals(MainActivityBase.RECORD_REQUEST_CODE, shadowOf(game).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void secondCallStopsTheRecording() {
        freeBlocks(1 << 20);
        grantCapture();
        // A stop asked for by the game sends no 2 and shows no toast. Idling past the limit
        // afterwards adds nothing, which shows the limit's timer no longer fires.
        game.StartOrStopScreenRecord();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        assertEquals(List.of("IsCanScreenRecord(1)"), AppRunner.sentToGame());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingTheScreenStopsTheRecordingAndTheNextCallStartsOne() {
        freeBlocks(1 << 20);
        grantCapture();
        // This runs onUserLeaveHint. The request that follows proves the recording ended, because
        // a running one would have made the next call a stop.
        InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(game);

        game.StartOrStopScreenRecord();
        assertEquals(MainActivityBase.RECORD_REQUEST_CODE, shadowOf(game).getNextStartedActivityForResult().requestCode);
    }
}
