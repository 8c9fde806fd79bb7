// Stand-in for the game shell's assist SDK (a host program that wraps the game): the game asks it
// to show the shell's own banner; with no shell around, the request is only logged.
package com.kuaiyouxi.gamepad.sdk.shell.assist;

import android.util.Log;

public class SDKAssist {
    public static void showBanner() {
        Log.i("SDKAssist", "showBanner: no game shell, no shell banner");
    }
}
