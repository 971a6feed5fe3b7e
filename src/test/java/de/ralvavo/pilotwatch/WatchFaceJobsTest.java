package de.ralvavo.pilotwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.wearable.watchface.BitmapSurfaceHolder;
import android.support.wearable.watchface.CanvasWatchFaceService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The watch face's jobs, from PilotWatch and its Engine driven as the host drives them. */
@RunWith(RobolectricTestRunner.class)
public class WatchFaceJobsTest {

    private Harness.Messages messages;
    private final BitmapSurfaceHolder holder = new BitmapSurfaceHolder(454, 454);

    @Before
    public void setUp() throws Exception {
        Harness.newProcess();
        messages = new Harness.Messages();
    }

    private String draw(CanvasWatchFaceService.Engine engine) {
        Canvas canvas = new Canvas(holder.getBitmap());
        engine.onDraw(canvas, holder.getSurfaceFrame());
        return shadowOf(canvas).getDescription();
    }

    @Test
    public void mainScreenDrawsErrorIconBeforeWeather() throws Exception {
        CanvasWatchFaceService.Engine engine = Harness.watchFace(holder, Harness.location(52.52, 13.40, 34));
        String drawn = draw(engine);
        System.out.println(drawn);
    }
}
