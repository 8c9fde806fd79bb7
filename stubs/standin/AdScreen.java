// Shared by the ad stand-ins (IronSource, Tapdaq, Tapjoy): an ad on screen is a dialog with the
// ad's action button and a close button, and it stays until the user closes it.
package standin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

public class AdScreen {
    public static void show(Activity activity, String title, String action, final Runnable onAction, final Runnable onClose) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle(title)
            .setCancelable(false)
            .setNeutralButton(action, null)
            .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    onClose.run();
                }
            })
            .show();
        // Set after show, so that the action does not close the dialog.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAction.run();
            }
        });
    }
}
