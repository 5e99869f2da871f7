package com.eltator.mobile.wzcq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;
import android.view.WindowManager;

import com.eltator.game.sdk.TWPayParams;
import com.eltator.game.sdk.TWUserExtraData;
import com.eltator.game.sdk.verify.TwUser;
import com.eltator.gamesdk.TwAPI;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    private MainActivity game;

    @Before
    public void launch() throws Exception {
        game = AppRunner.launchGame();
        ShadowLog.clear();
    }

    /** What the game was sent, as "method(message)". */
    private static List<String> sentToGame() {
        List<String> sent = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            sent.add(item.msg.substring(item.msg.indexOf('.') + 1));
        }
        return sent;
    }

    @Test
    public void startKeepsScreenOnAndReportsBattery() throws Exception {
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        game.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        AppRunner.runFor(Duration.ofMillis(100));
        assertEquals(42, game.getBattery());
        assertTrue(sentToGame().contains("OnBatteryChanged({\"intLevel\":42,\"intScale\":100})"));
    }

    @Test
    public void loginSendsTheSignedInUserAndAccountCallsReachTheGame() {
        TwAPI.getInstance().signedInUser = new TwUser(7, "t0k");
        game.login();
        game.logoutAccount();
        game.deleteAccount();
        game.logout();
        assertEquals(List.of("OnEltaTorLoginSuc({\"userid\":7,\"Token\":\"t0k\"})", "OnLogoutSuc()",
                "ResetAgreeProtocol()", "OnLogoutSuc()", "OnExitSuc()"), sentToGame());
    }

    @Test
    public void payHandsTheOrderToTheSdkWhichAnswersUnpaid() {
        game.pay("{\"price\":\"6\",\"productId\":\"gem6\",\"productName\":\"60 gems\",\"roleId\":\"r1\","
                + "\"roleLevel\":\"12\",\"roleName\":\"hero\",\"serverId\":\"s1\",\"serverName\":\"one\",\"vip\":\"3\",\"extension\":\"x\"}");
        TWPayParams params = TwAPI.getInstance().lastPayParams;
        assertEquals(6, params.price);
        assertEquals(12, params.roleLevel);
        assertEquals("gem6", params.productId);
        assertEquals("60 gems", params.productDesc);
        assertEquals(1, params.buyNum);
        assertTrue(ShadowLog.getLogsForTag("TwAPI").get(0).msg.endsWith("unpaid"));
    }

    @Test
    public void roleDataSkipsTypesOneAndSixAndSendsSevenAsOne() {
        TwAPI.getInstance().lastExtraData = null;
        game.submitExtendData("{\"type\":1}");
        game.submitExtendData("{\"type\":6}");
        assertNull(TwAPI.getInstance().lastExtraData);
        game.submitExtendData("{\"type\":7,\"serverId\":\"9\",\"roleName\":\"hero\"}");
        TWUserExtraData data = TwAPI.getInstance().lastExtraData;
        assertEquals(1, data.dataType);
        assertEquals("9", data.serverID);
        assertEquals(0, data.professionroleid);
        game.submitExtendData("{\"type\":3,\"professionRoleId\":\"5\"}");
        assertEquals(5, TwAPI.getInstance().lastExtraData.professionroleid);
    }

    @Test
    public void copyFileSendsTheCopiedSizeOrZero() throws Exception {
        File source = File.createTempFile("source", ".bin");
        Files.write(source.toPath(), new byte[1234]);
        File target = new File(source.getParentFile(), "copied/target.bin");
        game.copyFile("{\"SourcePath\":\"" + source + "\",\"TargetPath\":\"" + target + "\"}");
        Thread.sleep(500);
        game.copyFile("{\"SourcePath\":\"" + source + ".missing\",\"TargetPath\":\"" + target + "2\"}");
        Thread.sleep(500);
        game.copyFile("not json");
        assertEquals(List.of("OnCopyFileResult(1234)", "OnCopyFileResult(0)"), sentToGame());
        assertFalse(new File(target + "2").exists());
    }

    @Test
    public void deviceQueriesAnswerFromTheDevice() {
        assertEquals(35, game.getSelfAPI());
        assertEquals(1, game.CheckProgress("com.eltator.mobile.wzcq"));
        assertEquals(0, game.CheckProgress("no.such.app"));
        assertTrue(game.getAndroidID().matches("[0-9A-F]{32}"));
        assertTrue(game.IsContainsMethod("login"));
        assertFalse(game.IsContainsMethod("Share"));
        assertTrue(game.GetMobileConfig().contains("\"notchHeight\":0"));
        assertEquals("com.eltator.mobile.wzcq", game.getApplicationName());
    }
}
