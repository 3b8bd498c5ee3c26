/*
 * Drives the accessibility service under Robolectric and checks the two bottom windows it adds: a
 * bar, hidden at first, and a thin strip that a touch move swaps for the bar. Each test starts
 * from connect(), which creates and connects the service and reads back the windows in the order
 * they were added, bar first and strip second. Time moves only through idle(), so the hide delay,
 * slide and button timings are checked at exact milliseconds. Global actions and device-policy
 * state are read from Robolectric shadows.
 */
package com.talratra.navigations;

import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_RECENTS;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class BarServiceTest {
    private Main.BarService service;
    private ShadowWindowManagerImpl windows;
    private View bar;
    private View strip;
    private float density;

    @Before
    public void connect() {
        service = Robolectric.setupService(Main.BarService.class);
        service.onServiceConnected();
        // idle(0) runs what the connection posted, such as the toast, without letting any time
        // pass.
        idle(0);
        windows = Shadow.extract(service.getSystemService(WindowManager.class));
        // Indexes 0 and 1 rely on the service adding the bar before the strip.
        bar = windows.getViews().get(0);
        strip = windows.getViews().get(1);
        density = service.getResources().getDisplayMetrics().density;
    }

    /**
     * Advances the main looper's clock by millis and runs each task due by then; 0 runs only what
     * is already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void move(View view) {
        long now = SystemClock.uptimeMillis();
        // A lone ACTION_MOVE at (1, 1), with no DOWN before it, is enough to reveal the bar from
        // the strip.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, 1, 0));
    }

    private List<Integer> globalActions() {
        return shadowOf(service).getGlobalActionsPerformed();
    }

    @Test
    public void connectingAddsHiddenBarAndVisibleStripAtTheBottom() {
        assertEquals("服务连接", ShadowToast.getTextOfLatestToast());
        WindowManager.LayoutParams barParams = (WindowManager.LayoutParams) bar.getLayoutParams();
        WindowManager.LayoutParams stripParams = (WindowManager.LayoutParams) strip.getLayoutParams();
        // Heights are dp times density cut to int, so at density 1.5 the bar is 72 px and the
        // strip 24 px.
        assertEquals((int) (48 * density), barParams.height);
        assertEquals(Gravity.BOTTOM, barParams.gravity);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals((int) (16 * density), stripParams.height);
        assertEquals(Gravity.BOTTOM, stripParams.gravity);
        assertEquals(View.VISIBLE, strip.getVisibility());
    }

    @Test
    public void moveRevealsBarAndItHidesThreeSecondsLater() {
        move(strip);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.GONE, strip.getVisibility());

        // The move on the bar at 2000 ms does not push the hide back: the strip is expected again
        // 3000 ms after the reveal, and the bar gone 350 ms later, slid down by its own 48 dp.
        idle(2000);
        move(bar);
        idle(1000);
        assertEquals(View.VISIBLE, strip.getVisibility());
        idle(350);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(48 * density, bar.getTranslationY(), 0.01f);
    }

    @Test
    public void buttonsPerformGlobalActionsAndRestartTheHide() {
        move(strip);
        // Clicks come 2000 ms apart, longer in total than the 3000 ms hide delay, so the strip
        // staying gone shows each click restarts the timer.
        for (int id : new int[] {R.id.back, R.id.home, R.id.recent}) {
            idle(2000);
            assertEquals(View.GONE, strip.getVisibility());
            bar.findViewById(id).performClick();
        }
        idle(2000);
        assertEquals(View.GONE, strip.getVisibility());
        assertEquals(Arrays.asList(GLOBAL_ACTION_BACK, GLOBAL_ACTION_HOME, GLOBAL_ACTION_RECENTS), globalActions());

        // A long press on recents adds split-screen toggling as the fourth action, after the three
        // clicks.
        bar.findViewById(R.id.recent).performLongClick();
        assertEquals(GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN, (int) globalActions().get(3));
    }

    @Test
    public void longPressOnBackLeavesScreenPinning() {
        DevicePolicyManager policy = service.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(service, Main.MyDeviceAdminReceiver.class);
        String[] pinnable = {service.getPackageName()};

        // Not device owner: only the broadcast.
        shadowOf(policy).setProfileOwner(admin);
        // As profile owner only, the long press sends the stop-lock-task broadcast but leaves the
        // allowed lock-task packages as set.
        policy.setLockTaskPackages(admin, pinnable);
        bar.findViewById(R.id.back).performLongClick();
        assertEquals("android.intent.action.STOP_LOCK_TASK",
                shadowOf(service.getApplication()).getBroadcastIntents().get(0).getAction());
        assertArrayEquals(pinnable, policy.getLockTaskPackages(admin));

        // As device owner the same long press sends a second broadcast, clears the lock-task
        // packages and the app's persistent preferred activity, and performs no global action.
        shadowOf(policy).setDeviceOwner(admin);
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        policy.addPersistentPreferredActivity(admin, home, new ComponentName(service, Main.MainActivity.class));
        bar.findViewById(R.id.back).performLongClick();
        assertEquals(2, shadowOf(service.getApplication()).getBroadcastIntents().size());
        assertEquals(0, policy.getLockTaskPackages(admin).length);
        assertEquals(0, shadowOf(service.getPackageManager())
                .getPersistentPreferredActivities(new ArrayList<>(), new ArrayList<>(), service.getPackageName()));
        assertTrue(globalActions().isEmpty());
    }

    @Test
    public void destroyingRemovesBothWindows() {
        service.onDestroy();
        // Removal and the toast are checked after idle(0) runs what onDestroy posted.
        idle(0);
        assertEquals("服务摧毁", ShadowToast.getTextOfLatestToast());
        assertTrue(windows.getViews().isEmpty());
    }
}
