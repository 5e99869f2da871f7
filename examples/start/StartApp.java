package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.eltator.game.sdk.verify.TwUser;
import com.eltator.gamesdk.TwAPI;
import com.eltator.mobile.wzcq.FirstActivity;
import com.eltator.mobile.wzcq.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import my.alvinex.common.ui.ErrorOverlay;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import stubserver.FileServer;

/**
 * Starts the app as a device would, on Robolectric: the stand-in config server serves the sample
 * config of examples/served, the launcher checks it and runs the update pipeline into the game
 * screen, and a stand-in user signs in. It prints what the screens show and what the game was
 * sent, and saves the launcher screen as target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // A fresh temporary folder per run, so files written by an earlier run are never served.
        File served = Files.createTempDirectory("served").toFile();
        String config = new String(Files.readAllBytes(Paths.get("examples/served/config/android_config.json")), StandardCharsets.UTF_8);
        new File(served, "config").mkdirs();
        // NO_WRAP gives one Base64 line with no breaks; Decoder trims it and decodes it back to
        // the same UTF-8 text.
        Files.write(new File(served, "config/android_encrypt.json").toPath(),
                Base64.encode(config.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        FileServer server = new FileServer(served);
        server.useAsProxy();
        System.out.println("config server on 127.0.0.1:" + server.getPort() + ", app " + RuntimeEnvironment.getApplication().getClass().getName());

        // setup() runs create, start, resume and visible, so the launcher's views exist before the
        // screen is drawn.
        Activity launcher = Robolectric.buildActivity(FirstActivity.class).setup().get();
        saveScreen(launcher, new File("target/launcher.png"));
        System.out.println("launcher: logo " + visible(ErrorOverlay.getInstance().loadingImageView));

        Intent next = null;
        // At most 200 rounds of 100 ms looper time, about 20 s in all; each round also sleeps 2 ×
        // 20 ms of real time, so at most about 8 s. getNextStartedActivity removes the intent it
        // returns, so the intent is kept in next.
        for (int i = 0; i < 200 && next == null; i++) {
            runFor(Duration.ofMillis(100));
            next = shadowOf(launcher).getNextStartedActivity();
        }
        // Read after the wait, so it shows the last progress text or error the launcher reached.
        ErrorOverlay overlay = ErrorOverlay.getInstance();
        System.out.println("launcher: progress " + text(overlay.percentText) + " " + text(overlay.messageText)
                + ", error panel " + visible(overlay.errorLayout) + " " + text(overlay.errorCodeText) + " " + text(overlay.errorMessageText));
        // Any other result, including no started screen, ends the run here after stopping the
        // server.
        if (next == null || !MainActivity.class.getName().equals(next.getComponent().getClassName())) {
            System.out.println("the launcher did not open the game screen");
            server.stop();
            return;
        }
        System.out.println("launcher finished: " + launcher.isFinishing() + ", opens " + next.getComponent().getShortClassName());

        // The captured intent is passed on, so the game screen gets whatever extras the launcher
        // set.
        MainActivity game = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        runFor(Duration.ofMillis(500));
        TwAPI.getInstance().signedInUser = new TwUser(10001, "sample-token");
        game.login();
        runFor(Duration.ofMillis(100));
        System.out.println("game screen: ABI " + game.getCurABI() + ", version " + game.getVersionCode());
        // ShadowLog keeps every log call of the run; only the tags Unity and TwAPI are printed.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("Unity") || item.tag.equals("TwAPI")) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
        server.stop();
    }

    /** Runs the main looper through the given time, in steps that let the app's threads work. */
    private static void runFor(Duration duration) throws InterruptedException {
        // Whole 50 ms steps, rounded up: 120 ms runs steps at 0, 50 and 100, so 150 ms of looper
        // time.
        for (long ms = 0; ms < duration.toMillis(); ms += 50) {
            // idleFor only moves the simulated clock and runs due main-thread tasks; the real
            // sleep gives background threads time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private static void saveScreen(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A view not yet laid out has size 0, and createBitmap rejects a zero size, so each side
        // is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    private static String visible(View view) {
        // Null counts as hidden, and so do INVISIBLE and GONE.
        return view != null && view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }

    private static String text(TextView view) {
        // Quoted so an empty text still shows in the output; a null view gives nothing at all.
        return view == null ? "" : "\"" + view.getText() + "\"";
    }
}
