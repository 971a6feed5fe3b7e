/*
 * Launches the phone app once as a device would and writes what it shows to target/phone-start. If
 * an update dialog is showing, it is saved as update-dialog.png and then dismissed. The settings
 * screen is saved as settings.png, and the app's own log lines go to log.txt. Native graphics mode
 * makes the drawing produce real pixels.
 */
package de.ralvavo.pilotwatch;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/** Starts the phone app as Android does (MainActivity launched, PilotWatchService bound) and writes what it shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneStart {

    private static final File OUT = new File("target/phone-start");

    @Test
    public void start() throws Exception {
        Harness.newProcess();
        Harness.phoneService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs posted work, so a dialog raised after setup is already showing when it is checked
        // below.
        Harness.idle();
        OUT.mkdirs();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            picture(dialog.getWindow().getDecorView(), 440, "update-dialog.png");
            dialog.dismiss();
            Harness.idle();
        }
        picture(activity.getWindow().getDecorView(), 480, "settings.png");
        try (PrintWriter log = new PrintWriter(new File(OUT, "log.txt"), "UTF-8")) {
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                // Keeps only the entries tagged with MainActivity.PROGRAM.
                if (item.tag.equals(MainActivity.PROGRAM)) {
                    log.println(item.tag + ": " + item.msg);
                }
            }
        }
        System.out.println("Wrote " + OUT.getAbsolutePath());
    }

    /** Lays the view out at the given width (at most 800 high) and draws it into a PNG. */
    private static void picture(View view, int width, String name) throws Exception {
        // The width is exact and the height is at most 800. The bitmap takes the measured height,
        // so a taller view is cut off at 800.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, width, view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(OUT, name))) {
            // PNG is lossless, so the quality argument 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
