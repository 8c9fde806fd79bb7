package com.beldavel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.beldavel.LLActivity.LLActivity;
import com.solmero.jmgm.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts the app as a device does: its launcher first, then each screen it opens, up to the game's activity. */
public class TestApp {
    private static ActivityController<? extends Activity> game;

    public static LLActivity start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The device's Play Store, with its billing service.
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(billing,
            new ComponentName("com.android.vending", InAppBillingService.class.getName()), new InAppBillingService());
        Intent next = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        while (true) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, next).setup();
            Activity activity = screen.get();
            if (activity instanceof LLActivity) {
                game = screen;
                idle();
                return (LLActivity) activity;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            next = shadowOf(activity).getNextStartedActivity();
            shadowOf(activity).clearNextStartedActivities();
        }
    }

    /** The user leaves the game: its screen goes to the background. */
    public static void leaveGame() {
        game.pause().stop();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread and the workers run until the condition holds, for 10 seconds at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
        }
    }

    public static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(message)) return true;
        }
        return false;
    }

    /** A button of the game's screen, by its label or its position. */
    public static Button gameButton(Activity game, String labelOrPosition) {
        GridView grid = game.findViewById(R.mipmap.ic_launcher_round);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Button button = (Button) grid.getAdapter().getView(i, null, grid);
            if (labelOrPosition.equals(String.valueOf(i)) || labelOrPosition.contentEquals(button.getText())) return button;
        }
        return null;
    }

    /** Taps a button of an ad or another window on screen, by its label, and lets the tap take effect. */
    public static void tapWindow(String label) {
        windowButton(label).performClick();
        idle();
    }

    /** A button of a window on screen other than the game's own, such as an ad's, by its label. */
    public static Button windowButton(String label) {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            Button found = root.isShown() ? find(root, Button.class, label) : null;
            if (found != null && !(found.getParent() instanceof GridView)) return found;
        }
        return null;
    }

    /** The first view of the type, and with the text where one is given, in a window on screen. */
    public static <T extends View> T onScreen(Class<T> type) {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            T found = root.isShown() ? find(root, type, null) : null;
            if (found != null) return found;
        }
        return null;
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || ((TextView) view).getText().toString().equalsIgnoreCase(text))) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }
}
