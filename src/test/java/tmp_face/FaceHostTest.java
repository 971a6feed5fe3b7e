package tmp_face;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.support.wearable.watchface.BitmapSurfaceHolder;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceHostTest {
    public static class Face extends CanvasWatchFaceService {
        int draws;
        Rect lastBounds;
        boolean round;
        @Override
        public Engine onCreateEngine() {
            return new Engine() {
                @Override
                public void onApplyWindowInsets(WindowInsets insets) {
                    super.onApplyWindowInsets(insets);
                    round = insets.isRound();
                }
                @Override
                public void onDraw(Canvas canvas, Rect bounds) {
                    draws++;
                    lastBounds = bounds;
                    canvas.drawColor(Color.RED);
                }
            };
        }
    }

    @Test
    public void drawsOnHolder() {
        Face svc = Robolectric.buildService(Face.class).create().get();
        CanvasWatchFaceService.Engine engine = svc.onCreateEngine();
        BitmapSurfaceHolder holder = new BitmapSurfaceHolder(454, 454);
        engine.onCreate(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 454, 454);
        engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(true).build());
        assertTrue(svc.round);
        assertFalse(engine.isVisible());
        engine.onVisibilityChanged(true);
        assertTrue(engine.isVisible());
        engine.invalidate();
        engine.invalidate();
        assertEquals(0, svc.draws);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, svc.draws);
        assertEquals(new Rect(0, 0, 454, 454), svc.lastBounds);
        assertEquals(Color.RED, holder.getBitmap().getPixel(227, 227));
        assertSame(holder, engine.getSurfaceHolder());
        assertEquals(2, CanvasWatchFaceService.Engine.TAP_TYPE_TAP);
        engine.onDestroy();
    }

    @Test
    public void pilotWatchDraws() throws Exception {
        de.ralvavo.pilotwatch.PilotWatch svc = Robolectric.buildService(de.ralvavo.pilotwatch.PilotWatch.class).create().get();
        CanvasWatchFaceService.Engine engine = svc.onCreateEngine();
        BitmapSurfaceHolder holder = new BitmapSurfaceHolder(454, 454);
        engine.onCreate(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 454, 454);
        engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(true).build());
        engine.onVisibilityChanged(true);
        shadowOf(getMainLooper()).idle();
        Bitmap bmp = holder.getBitmap();
        try (FileOutputStream out = new FileOutputStream("/tmp/tmp_face.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        int lit = 0;
        for (int y = 0; y < 454; y += 4) {
            for (int x = 0; x < 454; x += 4) {
                if (bmp.getPixel(x, y) != Color.BLACK) {
                    lit++;
                }
            }
        }
        assertTrue("pixels drawn: " + lit, lit > 100);
        engine.onTapCommand(CanvasWatchFaceService.Engine.TAP_TYPE_TAP, 227, 227, 0L);
        shadowOf(getMainLooper()).idle();
    }
}
