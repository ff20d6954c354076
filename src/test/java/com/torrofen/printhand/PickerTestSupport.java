package com.torrofen.printhand;

import android.app.Activity;
import android.widget.ListView;

import androidx.lifecycle.ViewModelProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.printing.EngineTestSupport;
import model.DriveItem;

/** For tests of the pickers, whose state lives in AndroidViewModels, and of the older account screens' lists. */
public final class PickerTestSupport {
    private PickerTestSupport() {
    }

    /**
     * AndroidX keeps one view model factory per process, made with the first Application it was
     * given; each Robolectric test has its own Application, so the factory is dropped before each.
     */
    public static void freshViewModelFactory() throws Exception {
        Field instance = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The names of the rows of an older account screen's list (its DriveItems, or the cloud screen's util.DriveItems). */
    public static List<String> listRows(Activity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            names.add(item instanceof DriveItem ? ((DriveItem) item).name : ((util.DriveItem) item).name);
        }
        return names;
    }

    public static void waitForListRows(Activity activity, String... names) throws InterruptedException {
        EngineTestSupport.waitFor(10_000, () -> listRows(activity).equals(List.of(names)));
    }

    /** Taps the row with this name. */
    public static void tapListRow(Activity activity, String name) {
        ListView list = activity.findViewById(android.R.id.list);
        int position = listRows(activity).indexOf(name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }
}
