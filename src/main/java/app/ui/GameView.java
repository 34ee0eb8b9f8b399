/*
 * Holds one screen and drives it: touches set flags on the screen, a self-posting runnable
 * advances it about every 16 ms while running, and onDraw paints it when a redraw was asked for.
 * The screen must be set before the first size change, touch or frame, because these use it
 * without a null check. The first size change calls onInit and later ones call onResize. Before
 * that, frames and draws skip the screen.
 */
package app.ui;

import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import ads.AdSize;

import app.screens.BaseScreen;

import com.karmangames.spider.MainActivity;
import com.karmangames.spider.utils.GameCanvas;

/**
 * Hosts the current screen: hands it the touches, runs its frame loop while resumed and draws it.
 */
public class GameView extends View {
    private static final int FRAME_MS = 16;

    private final MainActivity activity;
    private BaseScreen screen;
    private boolean initialized;
    private boolean running;
    private long lastFrame;
    public boolean levelStarted;
    public boolean needsRedraw;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            // stop() clears running, so a tick that still runs afterwards returns here without
            // posting itself again, which ends the loop.
            if (!running) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            if (initialized) {
                // The delta is the time since the previous tick, e.g. about 16 when ticks are on
                // time and more after a slow frame; the first one counts from start().
                screen.update((int) (now - lastFrame));
                // The one-shot flags are cleared after the update that consumed them, so each
                // press, release or back press is seen by a single update. touchMoved stays set
                // until the finger lifts.
                screen.touchDown = screen.touchUp = screen.backPressed = false;
                if (needsRedraw || screen.needsRedraw) {
                    needsRedraw = false;
                    invalidate();
                }
            }
            // Set even before initialization, so the first real update does not get a delta
            // spanning the whole wait for a size.
            lastFrame = now;
            // The delay counts from the end of the tick, so a period is 16 ms plus the tick's own
            // time.
            postDelayed(this, FRAME_MS);
        }
    };

    public GameView(MainActivity activity) {
        super(activity);
        this.activity = activity;
    }

    public void setScreen(BaseScreen screen) {
        screen.activity = activity;
        this.screen = screen;
    }

    public static String replaceToken(String text, String token, String value) {
        return text.replace(token, value);
    }

    public boolean isPortrait() {
        return getHeight() > getWidth();
    }

    /** The banner's size for a width in pixels. */
    public AdSize getAdSize(int width) {
        return AdSize.forWidth(activity, width);
    }

    public void resume() {
        activity.banner.resume();
    }

    public void pause() {
        activity.banner.pause();
    }

    /** Lays the cards out anew, e.g. after a game was loaded. */
    public void refresh() {
        if (initialized) {
            screen.onResize();
        }
    }

    /** Starts the frame loop. */
    public void start() {
        // Without this guard a second start() would post the runnable again and run two loops at
        // once.
        if (!running) {
            running = true;
            lastFrame = SystemClock.uptimeMillis();
            post(frame);
        }
    }

    public void stop() {
        running = false;
        removeCallbacks(frame);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The static metrics are set first, so onInit and onResize already lay out for the new
        // size.
        screen.resize(w, h);
        if (!initialized) {
            screen.onInit();
            initialized = true;
        } else {
            screen.onResize();
        }
    }

    /**
     * touchDown and touchUp hold for the update after the press and the release; touchMoved holds
     * while the finger is down.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        screen.touchX = (int) event.getX();
        screen.touchY = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                screen.touchDown = true;
                screen.touchMoved = true;
                break;
            case MotionEvent.ACTION_MOVE:
                screen.touchMoved = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                screen.touchUp = true;
                // ACTION_CANCEL counts as a release, so a screen waiting for touchUp is not left
                // with a finger that never lifts.
                screen.touchMoved = false;
                break;
        }
        // Returning true keeps the move and up events of the gesture coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (initialized) {
            // Cleared before drawing, so a draw that sets it again gets one more frame.
            screen.needsRedraw = false;
            screen.onDraw(new GameCanvas(canvas));
        }
    }
}
