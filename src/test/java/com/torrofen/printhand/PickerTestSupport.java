/*
 * Shared helpers for the picker and details-screen tests. Host is an activity that creates the
 * fragment named in its intent's fragment extra and puts it in a details_pane frame, passing the
 * remaining extras as arguments. host() builds that intent and runs the activity through set-up.
 * listRows(), waitForListRows() and tapListRow() work by row name on a screen's android.R.id.list.
 * freshViewModelFactory() resets AndroidX's cached factory between tests.
 */
package com.torrofen.printhand;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.torrofen.printhand.ui.DetailsHost;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.printing.EngineTestSupport;
import model.DriveItem;

/** For tests of the pickers, whose state lives in AndroidViewModels, and of the older details and account screens. */
public final class PickerTestSupport {
    private PickerTestSupport() {
    }

    /** Hosts the details fragment the intent names in the details pane, as the older dashboard did; the other extras are its arguments. */
    public static class Host extends DetailsHost {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout pane = new FrameLayout(this);
            // The fragment is added into R.id.details_pane, so the frame must carry that id.
            pane.setId(R.id.details_pane);
            setContentView(pane);
            try {
                // The named class needs a public no-argument constructor. If creating it fails,
                // the activity start fails with IllegalStateException.
                Fragment details = (Fragment) Class.forName(getIntent().getStringExtra("fragment")).newInstance();
                // The arguments are a copy of the extras, so removing fragment leaves the intent
                // unchanged.
                Bundle args = new Bundle(getIntent().getExtras());
                args.remove("fragment");
                details.setArguments(args);
                // commitNow adds the fragment before onCreate returns, so its views exist once
                // setup() is done.
                getSupportFragmentManager().beginTransaction().add(R.id.details_pane, details).commitNow();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The older details screen, with its type and further arguments (name, value, ...), hosted as a details pane. */
    public static Host host(Class<? extends Fragment> details, String type, String... arguments) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Host.class).putExtra("fragment", details.getName()).putExtra("type", type);
        // Arguments come in name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        // For example, host(F.class, "t", "name", "x") puts type t and name x.
        for (int i = 0; i < arguments.length; i += 2) {
            intent.putExtra(arguments[i], arguments[i + 1]);
        }
        return Robolectric.buildActivity(Host.class, intent).setup().get();
    }

    /**
     * AndroidX keeps one view model factory per process, made with the first Application it was
     * given; each Robolectric test has its own Application, so the factory is dropped before each.
     */
    public static void freshViewModelFactory() throws Exception {
        // The field is reached by its private name; if the field is absent, getDeclaredField
        // throws NoSuchFieldException.
        Field instance = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The names of the rows of an older account screen's list (its DriveItems, or the cloud screen's util.DriveItems). */
    public static List<String> listRows(Activity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        List<String> names = new ArrayList<>();
        // With no list or no adapter yet, the result is an empty list, which is what the error
        // tests expect.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Any item that is not a model.DriveItem is cast to util.DriveItem, so other item
            // types throw ClassCastException.
            names.add(item instanceof DriveItem ? ((DriveItem) item).name : ((util.DriveItem) item).name);
        }
        return names;
    }

    public static void waitForListRows(Activity activity, String... names) throws InterruptedException {
        // The whole list is compared in order, so an extra or reordered row keeps it waiting for
        // up to 10_000 ms.
        EngineTestSupport.waitFor(10_000, () -> listRows(activity).equals(List.of(names)));
    }

    /** Taps the row with this name. */
    public static void tapListRow(Activity activity, String name) {
        ListView list = activity.findViewById(android.R.id.list);
        // A name missing from the list gives -1, which fails in getView. With duplicate names, the
        // first row is tapped.
        int position = listRows(activity).indexOf(name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }
}
