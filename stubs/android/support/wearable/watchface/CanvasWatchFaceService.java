// Stand-in for the Wear OS watch-face host library (android.support.wearable.watchface):
// a watch face service whose engine draws frames on the SurfaceHolder it was created with.
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public abstract class CanvasWatchFaceService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    public class Engine extends WallpaperService.Engine {
        public static final int TAP_TYPE_TAP = 2;

        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable drawFrame = this::drawFrame;
        private SurfaceHolder holder;
        private boolean visible = false;
        private boolean framePending = false;
        private WatchFaceStyle watchFaceStyle;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            this.holder = holder;
        }

        @Override
        public void onDestroy() {
            handler.removeCallbacks(drawFrame);
            framePending = false;
            super.onDestroy();
        }

        @Override
        public SurfaceHolder getSurfaceHolder() {
            return holder;
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            this.visible = visible;
        }

        @Override
        public boolean isVisible() {
            return visible;
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        /**
         * onTimeTick and the three callbacks after it are never called by this stub; the real host
         * calls them as time passes, modes change and the user taps.
         */
        public void onTimeTick() {
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
        }

        public void onInterruptionFilterChanged(int interruptionFilter) {
        }

        public void onTapCommand(int tapType, int x, int y, long eventTime) {
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }

        /**
         * The style is only stored here; the real engine passes it to the system, which uses it,
         * for example, to decide whether taps are delivered.
         */
        public void setWatchFaceStyle(WatchFaceStyle watchFaceStyle) {
            this.watchFaceStyle = watchFaceStyle;
        }

        /** Posts one frame on the main looper, unless one is already pending. */
        public void invalidate() {
            if (!framePending) {
                framePending = true;
                handler.post(drawFrame);
            }
        }

        private void drawFrame() {
            framePending = false;
            if (holder == null) {
                return;
            }
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                try {
                    onDraw(canvas, holder.getSurfaceFrame());
                } finally {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }
}
