/*
 * Bridges the launcher to the game and to the next screen. send forwards a callback name and text
 * to UnityPlayer, one report method ends the launcher by opening its target screen, and the other
 * only logs an event.
 */
package my.alvinex.common.event;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import my.alvinex.common.util.Logger;

/**
 * Messages to the game, each sent to the game object UNITY_OBJECT with the callback name as the
 * method, and the opening of the game screen.
 */
public final class EventReporter {
    public static final String UNITY_OBJECT = "SDKCallback";
    /** The game's method for the result of copyFile. */
    public static final String UNITY_METHOD = "OnCopyFileResult";
    public static final String INIT_CALLBACK = "OnInitSuc";
    public static final String LOGIN_CALLBACK = "OnLoginSuc";
    public static final String LOGOUT_CALLBACK = "OnLogoutSuc";
    public static final String EXIT_CALLBACK = "OnExitSuc";
    public static final String QUIT_WINDOW_CALLBACK = "OnOpenQuitWnd";
    public static final String PAY_CALLBACK = "OnPaySuc";
    public static final String PERCENT_CALLBACK = "OnPercent";
    public static final String DOWNLOADING_APK_CALLBACK = "OnDownloadingApk";
    public static final String BATTERY_CALLBACK = "OnBatteryChanged";

    public static void send(String type, String message) {
        // A null message goes out as an empty string.
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, type, message == null ? "" : message);
    }

    /** Opens the target screen from context. */
    public static void openActivity(Context context, Class<?> target) {
        Intent intent = new Intent(context, target);
        // Starting a screen from a context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK,
        // or Android throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The end of the launcher: opens the target screen and closes the launcher. */
    public static void report(Context context, Class<?> target) {
        // The target is started before the launcher finishes, so a screen is always on top.
        openActivity(context, target);
        // A context that is not an Activity has nothing to finish.
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    /** Records an event of the launcher with its value. */
    public static void report(String event, String value) {
        // Only logged, never sent to the game.
        Logger.logEvent(event + " " + value);
    }
}
