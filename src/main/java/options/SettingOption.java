/*
 * Holds one preview-screen setting whose choices are int keys mapped to labels in a SparseArray.
 * The current choice starts at the first key and can later be set to any int.
 */
package options;

import android.util.SparseArray;

/**
 * An option a preview screen offers for its own drawing (scale, margins shown): an id, a title,
 * the choices by number with their labels, and the number chosen (the first choice until set).
 */
public class SettingOption {
    private final String id;
    private final String title;
    private final SparseArray<String> values;
    private int value;

    public SettingOption(String id, String title, SparseArray<String> values) {
        this.id = id;
        this.title = title;
        this.values = values;
        // SparseArray keeps its keys sorted, so keyAt(0) is the smallest key. An empty array
        // starts the value at 0.
        this.value = values.size() > 0 ? values.keyAt(0) : 0;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public SparseArray<String> getValues() {
        return values;
    }

    public int getValue() {
        return value;
    }

    /**
     * The new value is not checked against the choices, so an unknown number leaves getValueLabel
     * with nothing to find.
     */
    public void setValue(int value) {
        this.value = value;
    }

    /** The label of the chosen value, or null when the value is not one of the choices. */
    public String getValueLabel() {
        return values.get(value);
    }
}
