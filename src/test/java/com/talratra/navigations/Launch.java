package com.talratra.navigations;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Starts the app on its host, Robolectric, doing what a phone does: the launcher opens
 * MainActivity, and the accessibility manager creates BarService and connects it. Prints what a
 * person would see. Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() {
        Main.MainActivity activity = Robolectric.buildActivity(Main.MainActivity.class).setup().get();
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        Main.BarService service = Robolectric.buildService(Main.BarService.class, started).create().get();
        service.onServiceConnected();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(WindowManager.class));
        for (View window : windows.getViews()) {
            if (window == activity.getWindow().getDecorView()) {
                continue;
            }
            System.out.println("window: " + window.getLayoutParams().height + " px high, "
                    + (window.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        }
    }
}
