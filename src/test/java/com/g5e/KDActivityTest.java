/*
 * Robolectric tests for KDActivity's window setup, its splash window and how it handles screen
 * orientation. The first test launches the activity and checks that the decor view is black,
 * immersive and drawn into the display cutout. It then finds the splash among the views the
 * shadowed window manager holds and drives its fade by pausing the Choreographer and stepping the
 * main looper. The second test dismisses the splash before the activity is started and expects no
 * splash at all. The third toggles the "accelerometer_rotation" system setting and checks how
 * requested orientations are switched to sensor variants and back.
 */
package com.g5e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class KDActivityTest {

    /**
     * Returns the views added straight to the window manager that are ImageViews, which the tests
     * treat as the splash windows. The decor view is not an ImageView, so it is never counted.
     */
    private static List<View> splashWindows(KDActivity activity) {
        final List<View> splashes = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            if (view instanceof ImageView) {
                splashes.add(view);
            }
        }
        return splashes;
    }

    @Test
    public void launchShowsBlackFullscreenWindowWithSplashThatDismissFadesAndRemoves() {
        final KDActivity activity = Robolectric.buildActivity(KDActivity.class).setup().get();

        final View decor = activity.getWindow().getDecorView();
        assertEquals(Color.BLACK, ((ColorDrawable) decor.getBackground()).getColor());
        // Masking keeps only these three flags, so other system UI bits on the view cannot break
        // the equality check.
        final int immersive = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(immersive, decor.getSystemUiVisibility() & immersive);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);

        final List<View> splashes = splashWindows(activity);
        assertEquals(1, splashes.size());
        final View splash = splashes.get(0);
        assertEquals(immersive, splash.getSystemUiVisibility() & immersive);
        // Only the FLAG_NOT_FOCUSABLE bit is compared, so the splash window must not take input
        // focus whatever other flags it carries.
        assertEquals(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                ((WindowManager.LayoutParams) splash.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // frames follow the clock, so the fade can be seen half way
        ShadowChoreographer.setPaused(true);
        activity.dismissSplash();
        // The second call exercises a repeated dismiss. The checks below still expect one splash
        // that has faded and gone within 650 ms.
        activity.dismissSplash();
        // At 300 ms the splash must still be attached with an alpha strictly between 0 and 1, so
        // the fade lasts longer than 300 ms. At 650 ms in total it must be removed.
        advance(300);
        assertEquals(1, splashWindows(activity).size());
        assertTrue(splash.getAlpha() < 1.f && splash.getAlpha() > 0.f);
        advance(350);
        assertTrue(splashWindows(activity).isEmpty());
    }

    @Test
    public void dismissBeforeAttachShowsNoSplash() {
        // Only create() runs here, so dismissSplash is called before the activity is started,
        // resumed or made visible.
        final ActivityController<KDActivity> controller = Robolectric.buildActivity(KDActivity.class).create();
        controller.get().dismissSplash();
        controller.start().resume().visible();
        assertTrue(splashWindows(controller.get()).isEmpty());
    }

    @Test
    public void orientationFollowsAutoRotateSetting() {
        final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The setting is written before setup(), so start-up already sees auto-rotate on.
        Settings.System.putInt(resolver, "accelerometer_rotation", 1);
        final KDActivity activity = Robolectric.buildActivity(KDActivity.class).setup().get();
        // start-up applies the current value
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());

        // Each row holds a requested orientation and the value expected while auto-rotate is on.
        // With auto-rotate off, the requested value must come back unchanged.
        final int[][] pairs = {
                {ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE},
                {ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT},
                {ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, ActivityInfo.SCREEN_ORIENTATION_SENSOR},
        };
        for (int[] pair : pairs) {
            activity.setRequestedOrientation(pair[0]);
            setAutoRotate(resolver, 1);
            assertEquals(pair[1], activity.getRequestedOrientation());
            setAutoRotate(resolver, 0);
            assertEquals(pair[0], activity.getRequestedOrientation());
        }
        // other orientations are left as they are
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        setAutoRotate(resolver, 1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
    }

    /**
     * Steps the main looper in 10 ms slices so the paused Choreographer sees the frame times in
     * between. The count rounds up: 300 gives 30 steps, and 305 gives 31 steps, which is 310 ms.
     */
    private static void advance(int millis) {
        for (int i = 0; i < millis; i += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /**
     * notifyChange is what reaches observers registered on the setting's URI. The idle() call then
     * runs any callbacks queued on the main looper before the caller asserts.
     */
    private static void setAutoRotate(ContentResolver resolver, int value) {
        Settings.System.putInt(resolver, "accelerometer_rotation", value);
        resolver.notifyChange(Settings.System.getUriFor("accelerometer_rotation"), null);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
