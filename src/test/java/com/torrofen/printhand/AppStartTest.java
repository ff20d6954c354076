/*
 * Drives ActivitySplash under Robolectric until it finishes, then reads the result Intent it set.
 * With the app's own initializer that Intent has no errorType extra. With an AppInitializer whose
 * work returns an error, the extras carry that error's type and message. Both cases finish with
 * RESULT_OK, so an error travels only in the extras.
 */
package com.torrofen.printhand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.torrofen.printhand.ui.ActivitySplash;

import app.printing.EngineTestSupport;
import init.AppInitializer;
import init.InitResult;
import kotlin.LazyKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The splash and its initializer. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splash_returnsInitializerResult() throws Exception {
        Intent result = runSplash();
        assertFalse(result.hasExtra("errorType"));
    }

    @Test
    public void splash_failedInitializerGivesErrorTypeAndMessage() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // Seen from Java, the suspending work takes a continuation as its last parameter; it
        // returns the error result at once and never reports progress.
        AppInitializer failing = new AppInitializer(app.getAppScope(),
                (progress, continuation) -> InitResult.error(AppInitializer.ERROR_PACK, 0, "pack damaged"));
        java.lang.reflect.Field field = App.class.getDeclaredField("initializer$delegate");
        field.setAccessible(true);
        // The field is replaced before the splash is built, so the splash, started next, gets the
        // failing initializer that lazyOf hands back.
        field.set(app, LazyKt.lazyOf(failing));

        Intent result = runSplash();
        assertEquals(AppInitializer.ERROR_PACK, result.getIntExtra("errorType", -1));
        assertEquals("pack damaged", result.getStringExtra("errorMessage"));
    }

    /** Starts the splash and waits until it finishes with its result. */
    private static Intent runSplash() throws InterruptedException {
        Activity splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        EngineTestSupport.waitFor(10_000, splash::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(splash).getResultCode());
        return shadowOf(splash).getResultIntent();
    }
}
