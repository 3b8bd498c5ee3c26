/*
 * Three independent tests: opening the activity must inflate one content view and start
 * BarService, a disable request must return the admin receiver's warning through the ordered
 * broadcast's result extras, and a design width must rewrite the display metrics in place.
 */
package com.talratra.navigations;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The launcher screen, the device admin and AutoSizeUtil. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Test
    public void openingTheAppShowsItsLayoutAndStartsTheService() {
        Activity activity = Robolectric.buildActivity(Main.MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        // Reads the service that setup() started from the application's shadow.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(Main.BarService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void disableRequestReturnsTheWarning() {
        Application app = RuntimeEnvironment.getApplication();
        Intent request = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED)
                .setComponent(new ComponentName(app, Main.MyDeviceAdminReceiver.class));
        CharSequence[] warning = new CharSequence[1];
        // The anonymous receiver is the final result receiver, so it runs after the admin receiver
        // and sees the extras it set; getResultExtras(true) gives an empty bundle rather than
        // null.
        app.sendOrderedBroadcast(request, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                warning[0] = getResultExtras(true).getCharSequence(DeviceAdminReceiver.EXTRA_DISABLE_WARNING);
            }
        }, null, Activity.RESULT_OK, null, null);
        // Delivery runs on the main looper, so the result is read only after idling it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("禁用后将无法解除屏幕固定", warning[0]);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void designWidthSetsTheDensity() {
        Context context = RuntimeEnvironment.getApplication();
        // At 360 dp wide and xxhdpi the screen is 1080 px; 1080 / 540 gives density 2.0,
        // densityDpi 2.0 × 160 = 320, and scaledDensity 2.0.
        Main.AutoSizeUtil.setDesignWidthInDp(context, 540);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        assertEquals(2.0f, metrics.density, 0f);
        assertEquals(320, metrics.densityDpi);
        assertEquals(2.0f, metrics.scaledDensity, 0f);
        assertEquals(2.0f, Main.AutoSizeUtil.getDensity(context), 0f);
    }
}
