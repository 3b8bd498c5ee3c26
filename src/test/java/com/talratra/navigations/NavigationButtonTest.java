package com.talratra.navigations;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Press feedback of the home button in the bar that BarService shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NavigationButtonTest {
    private static final int WHITE_AT_63 = 0x3FFFFFFF;
    private Main.NavigationButton button;

    @Before
    public void showBar() {
        // Frames then wait on the main looper, so time passes only as the test says.
        ShadowChoreographer.setPaused(true);
        Main.BarService service = Robolectric.setupService(Main.BarService.class);
        service.onServiceConnected();
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(WindowManager.class));
        button = windows.getViews().get(0).findViewById(R.id.home);
        // Reveals the bar; it is laid out on the next frame.
        touch(MotionEvent.ACTION_MOVE, 1);
        idle(350);
    }

    /** Lets time pass in 5 ms steps, so each frame runs at its own time, as on a device. */
    private static void idle(long millis) {
        for (long step = 0; step < millis; step += 5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
    }

    private void touch(int action, float x) {
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 1, 0));
    }

    /** The colour drawn at a quarter of the button's width, clear of the icon in its middle. */
    private int pill() {
        Bitmap bitmap = Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888);
        button.draw(new Canvas(bitmap));
        return bitmap.getPixel(button.getWidth() / 4, button.getHeight() / 2);
    }

    @Test
    public void pressDrawsThePillAndLiftFadesIt() {
        touch(MotionEvent.ACTION_DOWN, 1);
        idle(350);
        assertEquals(WHITE_AT_63, pill());
        touch(MotionEvent.ACTION_UP, 1);
        idle(350);
        assertEquals(0, pill());
    }

    @Test
    public void earlyLiftFadesOnlyOnceTheExpandHasRun() {
        touch(MotionEvent.ACTION_DOWN, 1);
        idle(100);
        touch(MotionEvent.ACTION_UP, 1);
        idle(200);
        assertEquals(WHITE_AT_63, pill());
        idle(400);
        assertEquals(0, pill());
    }

    @Test
    public void secondPressWaitsForItsOwnExpand() {
        touch(MotionEvent.ACTION_DOWN, 1);
        idle(50);
        touch(MotionEvent.ACTION_UP, 1);
        idle(150);
        touch(MotionEvent.ACTION_DOWN, 1);
        idle(200);
        touch(MotionEvent.ACTION_UP, 1);
        idle(100);
        assertEquals(WHITE_AT_63, pill());
        idle(400);
        assertEquals(0, pill());
    }

    @Test
    public void moveOffTheButtonFadesThePill() {
        touch(MotionEvent.ACTION_DOWN, 1);
        idle(350);
        touch(MotionEvent.ACTION_MOVE, -10);
        idle(350);
        assertEquals(0, pill());
    }
}
