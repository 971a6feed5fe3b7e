package de.ralvavo.pilotwatch;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.wearable.watchface.BitmapSurfaceHolder;
import android.support.wearable.watchface.CanvasWatchFaceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;

/** Example start of the watch face as the Wear OS host loads it, paired with the phone; writes a picture of each
 *  screen and the log under target/watch-start/. Asserts nothing. Run: mvn -B test -Dtest=WatchFaceStart */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchFaceStart {
    private final File out = new File("target/watch-start");
    private final BitmapSurfaceHolder holder = new BitmapSurfaceHolder(454, 454);
    private CanvasWatchFaceService.Engine engine;

    @Test
    public void start() throws Exception {
        Harness.newProcess(); // starts the stand-in servers
        out.mkdirs();
        // The paired phone, its API key saved: it answers the face's getconfig.
        PreferenceManager.getDefaultSharedPreferences(Harness.app()).edit()
                .putString("OPENWEATHERMAP_APIKEY", Harness.KNOWN_KEY).commit();
        Harness.phoneService();
        engine = Harness.watchFace(holder, Harness.location(52.52, 13.40, 34));
        AlarmManager am = Harness.app().getSystemService(AlarmManager.class);
        Harness.waitUntil(() -> {
            for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) { // AlarmManager fires what is due
                if (a.triggerAtTime <= System.currentTimeMillis()) {
                    shadowOf(am).fireAlarm(a);
                }
            }
            return field("weatherData") != null;
        });
        picture("main");
        tap("weatherRect");
        picture("weather");
        tap("dwdRect");
        Harness.waitUntil(() -> (Boolean) field("endOfDWDWork"));
        picture("dwd");
        tap("mainMenuRect");
        tap("srRect");
        picture("srss");
        tap("mainMenuRect");
        tap("elevRect");
        picture("coord");
        try (PrintWriter log = new PrintWriter(new File(out, "log.txt"), "UTF-8")) {
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                log.println("??VDIWEA".charAt(item.type) + "/" + item.tag + ": " + item.msg + (item.throwable == null ? "" : " " + item.throwable));
            }
        }
    }

    private Object field(String name) {
        try {
            return Harness.field(engine, name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A tap inside the click rectangle the last frame computed, just inside its bottom edge, where the tall text
     *  rectangles don't overlap. */
    private void tap(String rect) {
        Rect r = (Rect) field(rect);
        engine.onTapCommand(CanvasWatchFaceService.Engine.TAP_TYPE_TAP, r.centerX(), r.bottom - 1, System.currentTimeMillis());
        Harness.idle();
    }

    /** The next frame of the engine's one-second timer, as the host shows it. */
    private void picture(String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Bitmap frame = holder.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        try (FileOutputStream png = new FileOutputStream(new File(out, name + ".png"))) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }
}
