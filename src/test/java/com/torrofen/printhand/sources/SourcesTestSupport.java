/*
 * Static helpers shared by the source picker tests, all built on Robolectric shadows. idle runs
 * the main looper against the wall clock so background work can post back. grant sets permissions
 * for the whole application. row lays out a RecyclerView at phone size so its holders exist, and
 * text reads a TextView by id. previewTitle pops the next started intent, builds that activity
 * from its explicit component and reads the loaded document's name.
 */
package com.torrofen.printhand.sources;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torrofen.printhand.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the source picker tests share: waiting on the main looper, list rows, and the preview a result opens. */
final class SourcesTestSupport {
    private SourcesTestSupport() {
    }

    /**
     * Grants on the shadow application, so every activity and fragment in the test sees the
     * permission.
     */
    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Runs the main looper for [millis], so coroutines on IO and their results on main finish. */
    static void idle(long millis) throws InterruptedException {
        // Keeps running for the full time even when nothing is queued. Each pass drains the main
        // looper, then sleeps 20 ms so background threads can post more work. The cost is always
        // at least millis of real time.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The list's rows as laid out, measured to a phone screen. */
    static View row(RecyclerView list, int position) {
        // An exact 1080 by 1920 measure and layout makes the RecyclerView bind holders. Positions
        // that do not fit on that screen have no holder and give null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The result the picker finished with. */
    static Intent result(Activity picker) {
        // Null when the picker never set a result, which is how the bad-address test tells that
        // nothing was saved.
        return shadowOf(picker).getResultIntent();
    }

    /** Starts the preview the caller sent on its way and returns its title once the document is loaded. */
    static String previewTitle(Activity caller) throws InterruptedException {
        // Pops the started intent, so one call consumes it. The intent must name an explicit
        // component, or intentClass fails.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        Activity preview = Robolectric.buildActivity(intentClass(intent), intent).setup().get();
        // Building and setting up the preview starts its document load; two seconds are allowed
        // before the name is read.
        idle(2000);
        return ((TextView) preview.findViewById(R.id.document_name_text)).getText().toString();
    }

    /**
     * A bare activity used only to start previews from, so previewTitle has a caller whose started
     * intent it can pop.
     */
    static Activity caller() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> intentClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // An unknown class name becomes an unchecked error, failing the test at once.
            throw new IllegalStateException(e);
        }
    }

    static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        // False both when the view is absent and when it is hidden or gone.
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    static ViewGroup group(Activity activity, int id) {
        return activity.findViewById(id);
    }
}
