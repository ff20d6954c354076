package com.torrofen.printhand;

import androidx.lifecycle.ViewModelProvider;

import java.lang.reflect.Field;

/** For tests of the pickers, whose state lives in AndroidViewModels. */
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
}
