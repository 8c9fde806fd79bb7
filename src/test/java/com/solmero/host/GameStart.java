/*
 * Starts the app through TestApp, prints the version text and the label of each item in the
 * launcher grid, then handles each comma-separated entry of the tap property in turn. For each
 * entry it looks for a button among the windows first and then on the game screen, clicks it and
 * lets the main looper run 20 simulated seconds. New log lines are printed after startup and after
 * each tap, using the printed field as a cursor into Robolectric's log list, so each line appears
 * once. It then draws every shown window into one bitmap the size of the display and saves it as a
 * PNG.
 */
package com.solmero.host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.beldavel.TestApp;
import com.solmero.jmgm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Set;

/**
 * The start: runs the app as a device would, launcher first, then taps the buttons given in
 * -Dtap (labels, or positions on the game screen; a label may also be a button of an ad on
 * screen), printing what the managers and stand-ins log, and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStart {
    /**
     * Log tags whose lines printLogs skips. The tag must match exactly, and the message is never
     * checked.
     */
    private static final Set<String> NOISE = Set.of("SystemFonts", "OverlayConfig", "LifecycleMonitor", "WindowOnBackDispatcher");
    /**
     * Index of the first log item not yet printed. It is kept across printLogs calls so each item
     * prints once, in order.
     */
    private int printed;

    @Test
    public void start() throws Exception {
        // The cast assumes TestApp.start returns a testGameActivity. Any other activity throws
        // ClassCastException here.
        testGameActivity game = (testGameActivity) TestApp.start();
        GridView grid = game.findViewById(R.mipmap.ic_launcher_round);
        ListAdapter buttons = grid.getAdapter();
        System.out.println("version: " + ((TextView) game.findViewById(R.mipmap.ic_launcher)).getText());
        for (int i = 0; i < buttons.getCount(); i++) {
            // Every adapter item is cast to testGameActivity.AdItem. The printed index is the
            // item's grid position.
            System.out.println("button " + i + ": " + ((testGameActivity.AdItem) buttons.getItem(i)).getLabel());
        }
        // Prints what startup logged before any tap, so those lines don't get mixed in with the
        // first tap's output.
        printLogs();
        String taps = System.getProperty("tap", "");
        // An empty property would split into one empty entry, so it is mapped to no taps. For
        // example, "Close, 3" gives "Close" and " 3", and the trim turns the second into "3".
        for (String tap : taps.isEmpty() ? new String[0] : taps.split(",")) {
            System.out.println("> tap " + tap);
            Button button = TestApp.windowButton(tap.trim());
            // Window buttons are tried first, so a label shown both on a window and on the game
            // screen clicks the window's button.
            if (button == null) button = TestApp.gameButton(game, tap.trim());
            if (button == null) {
                System.out.println("no button " + tap);
                continue;
            }
            button.performClick();
            // Advances the paused main looper's clock by 20 seconds and runs every task due in
            // that time, so delayed posts started by the click run before the logs are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
            printLogs();
        }
        writeScreen("target/screen.png");
    }

    private void printLogs() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; printed < logs.size(); printed++) {
            ShadowLog.LogItem item = logs.get(printed);
            if (!NOISE.contains(item.tag)) System.out.println("  " + item.tag + ": " + item.msg);
        }
    }

    /** Every window on screen, drawn where its gravity puts it. */
    private static void writeScreen(String path) throws Exception {
        // The system resources' display metrics give the screen size used for the bitmap and for
        // placing the windows.
        DisplayMetrics screen = android.content.res.Resources.getSystem().getDisplayMetrics();
        Bitmap shot = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        canvas.drawColor(Color.BLACK);
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            // A window whose root is not shown is left out of the picture.
            if (!root.isShown()) continue;
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
            Rect where = new Rect();
            // A gravity of 0 is treated as top-left. For example, BOTTOM|CENTER_HORIZONTAL with a
            // 320×50 root on a 320×480 screen and x = y = 0 gives the rect (0, 430, 320, 480).
            Gravity.apply(params.gravity == 0 ? Gravity.TOP | Gravity.LEFT : params.gravity, root.getWidth(), root.getHeight(),
                new Rect(0, 0, screen.widthPixels, screen.heightPixels), params.x, params.y, where);
            // Saving and restoring around each window keeps one window's translation from shifting
            // the next. Windows are painted in getWindowViews order, so later ones cover earlier
            // ones.
            canvas.save();
            canvas.translate(where.left, where.top);
            root.draw(canvas);
            canvas.restore();
        }
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + path);
    }
}
