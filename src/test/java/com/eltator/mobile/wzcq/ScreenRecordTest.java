package com.eltator.mobile.wzcq;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import my.alvinex.common.MainActivityBase;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecordTest {
    private MainActivity game;

    @Before
    public void launch() throws Exception {
        game = AppRunner.launchGame();
        ShadowLog.clear();
    }

    private static List<String> sentToGame() {
        List<String> sent = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            sent.add(item.msg.substring(item.msg.indexOf('.') + 1));
        }
        return sent;
    }

    @Test
    public void refusedCaptureTellsTheGameAndTheNextCallAsksAgain() {
        game.StartOrStopScreenRecord();
        ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(MainActivityBase.RECORD_REQUEST_CODE, request.requestCode);

        shadowOf(game).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("IsCanScreenRecord(2)"), sentToGame());

        game.StartOrStopScreenRecord();
        assertEquals(MainActivityBase.RECORD_REQUEST_CODE, shadowOf(game).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void acceptedCaptureTellsTheGameItCanRecord() throws Exception {
        // The device's external storage, where the recording goes.
        ShadowEnvironment.addExternalDir(java.nio.file.Files.createTempDirectory("sdcard").toString());
        game.StartOrStopScreenRecord();
        ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        shadowOf(game).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        assertEquals("IsCanScreenRecord(1)", sentToGame().get(0));
    }
}
